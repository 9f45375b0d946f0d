import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs GMidlet as its host does: MicroEmulator's Headless in this JVM, on the system class loader
 * so that the tests see the game's statics, with the handset stand-in and the JAR's manifest.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, BACK = -21, OK = -22;
    static final int FIVE = '5', STAR = '*';

    /** Seconds to wait for a step that waits on the host: its first paint, its sound players. */
    static final int HOST = 60;

    /**
     * Ends a running game, starts GMidlet afresh and waits for the title's sound question. The host
     * shows the canvas and queues its first paint on its own thread, late on a cold machine, and a
     * paint between two frames takes a press's edge, so the first press waits until that paint is done.
     */
    static void start() {
        if (GMidlet.instance != null) {
            // The sleep lets the old loop thread stop before a new MIDlet starts.
            GMidlet.instance.destroyApp(true);
            sleep(300);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--device", "handset/device.xml",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GMidlet"});
        until("title", HOST, () -> screen() == 0 && (int) get(MainCanvas.class, "stepIndex") == 1
                && GMidlet.canvas.isShown());
        served();
        // The first paint is done here, so the first press cannot lose its edge to it.
        GMidlet.canvas.serviceRepaints();
    }

    /**
     * Waits until the host's event thread has handled what was queued so far, and what that queued
     * in turn (showing a screen queues the hiding of the one before).
     */
    static void served() {
        // callSerially runs after everything queued before it. The second round catches what the
        // first round's events queued in turn.
        for (int round = 0; round < 2; round++) {
            AtomicBoolean done = new AtomicBoolean();
            Display.getDisplay(GMidlet.instance).callSerially(() -> done.set(true));
            until("the host's queued events", HOST, done::get);
        }
    }

    /**
     * Starts the game with sound on or off and goes through the splash and the logo to the menu. A
     * settings record given is stored before the game reads it, as the phone keeps it over a restart.
     */
    static void menu(boolean sound, byte... kept) {
        start();
        if (kept.length > 0) {
            try {
                // The record store is created if it does not exist. record() reads record 1 of it.
                RecordStore store = RecordStore.openRecordStore("pj31", true);
                store.addRecord(kept, 0, kept.length);
                store.closeRecordStore();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // OK answers the sound question with yes and BACK with no.
        press(sound ? OK : BACK);
        until("splash", HOST, () -> screen() == 1 && get(MainCanvas.class, "splashImage") != null);
        set(MainCanvas.class, "splashTimer", 0);
        until("logo", () -> screen() == 2 && (int) get(MainCanvas.class, "stepIndex") == 0
                && get(MainCanvas.class, "logoImage") != null);
        set(MainCanvas.class, "splashTimer", 0);
        until("logo done", () -> (int) get(MainCanvas.class, "stepIndex") == 1);
        press(FIVE);
        until("main menu", () -> screen() == 3);
    }

    /** Moves the main-menu cursor to row and opens it. */
    static void open(int row) {
        int[] at = {0};
        // Each failed poll steps the cursor one row toward row, for up to 10 s.
        until("menu at row " + row, 10, () -> {
            at[0] = (int) get(GMidlet.canvas, "menuSelection");
            return at[0] == row;
        }, () -> press(at[0] < row ? DOWN : UP));
        press(FIVE);
    }

    /** Starts a game from the main menu and waits until the board takes moves. */
    static void play() {
        open(0);
        until("board", () -> screen() == 10 && GameScreen.state == 3);
    }

    /** From a fresh start, a new game at level 0 with hints on. */
    static void newGame(boolean sound, int difficulty) {
        menu(sound);
        hold(() -> {
            MainCanvas.hasSave = false;
            MainCanvas.maxLevel = 0;
            MainCanvas.cursor = 0;
            MainCanvas.hintsOn = true;
            MainCanvas.difficulty = difficulty;
        });
        play();
    }

    /** A new game with sound off on an empty board but for cells. */
    static void game(int piece, int x, int y, int... cells) {
        newGame(false, 0);
        board(piece, x, y, cells);
    }

    /** Lays the board: cells holds index, value pairs; the current piece stands at x, y. */
    static void board(int piece, int x, int y, int... cells) {
        hold(() -> {
            // Every cell is set to 0x1000 before the given index and value pairs are laid.
            java.util.Arrays.fill(GameScreen.cells, 0x1000);
            for (int i = 0; i < cells.length; i += 2) {
                GameScreen.cells[cells[i]] = cells[i + 1];
            }
            GameScreen.currentPiece = piece;
            GameScreen.cursorX = x;
            GameScreen.cursorY = y;
            GameScreen.score = 0;
            GameScreen.missCount = 0;
            set(GameScreen.class, "animTime", 0);
        });
    }

    /** The colour at x, y of the screen the game paints now. */
    static int pixel(int x, int y) {
        // The image is the game's screen size, 176 by 204. The mask drops the alpha byte.
        Image image = Image.createImage(176, 204);
        GMidlet.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The settings record as the game stored it. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("pj31", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** The settings record, read past the sound flag. */
    static DataInputStream stored() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record()));
        // The first field of the record is the sound flag.
        in.readBoolean();
        return in;
    }

    static Object engine() {
        return get(MainCanvas.class, "battleEngine");
    }

    /**
     * Presses and releases a key, after the host has painted what the last frame asked for. The
     * loop reads keyState more than once when it looks for new presses, so a press that lands in
     * between is lost; the press goes down while the loop is held.
     */
    static void press(int keyCode) {
        MainCanvas canvas = GMidlet.canvas;
        // 60 ms lets the last frame be painted. The key goes down under hold, stays down 20 ms,
        // and the loop then gets 60 ms to act on it.
        sleep(60);
        hold(() -> canvas.keyPressed(keyCode));
        sleep(20);
        canvas.keyReleased(keyCode);
        sleep(60);
    }

    /** Runs change with the game loop held, so that it sees the change whole. */
    static void hold(Runnable change) {
        // paused stops the loop. The 40 ms lets a frame already running finish before change runs,
        // and lets the loop resume after.
        GMidlet.canvas.paused = true;
        sleep(40);
        change.run();
        GMidlet.canvas.paused = false;
        sleep(40);
    }

    static int screen() {
        return (int) get(MainCanvas.class, "screenState");
    }

    static void until(String what, BooleanSupplier done) {
        until(what, 10, done);
    }

    static void until(String what, int seconds, BooleanSupplier done) {
        until(what, seconds, done, () -> { });
    }

    static void until(String what, int seconds, BooleanSupplier done, Runnable step) {
        // done is polled every 20 ms and step runs only after a poll that failed. When seconds run
        // out the test fails with what.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; sleep(20)) {
            if (done.getAsBoolean()) {
                return;
            }
            step.run();
        }
        fail("timed out waiting for " + what);
    }

    static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null receiver.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
