/*
 * Opens each entry of the main menu and checks the canvas's fields or painted pixels, then the
 * settings record and the sound players. open goes to a menu row and waits for the wanted screen
 * number with stepIndex 1 before any press, and back returns with BACK to the menu, screen 3.
 * Records are read back through Phone.stored, which skips the sound flag. After the flag come ten
 * score and name pairs, then the difficulty, as storedDifficulty reads them.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import javax.microedition.media.Player;

import org.junit.Test;

/** The menu's screens: rules, about, settings, records, stages, exit, and the sound. */
public class MenuTest {
    /**
     * TILE is the colour of a queue slot that is not shown, and TEXT is the colour found at (88,
     * 105) on the third stage.
     */
    static final int TILE = 230 << 16 | 200 << 8 | 120, TEXT = 60 << 16 | 40 << 8 | 20;

    static void open(int row, int screen) {
        Phone.menu(false);
        Phone.open(row);
        // A screen is only pressed once stepIndex is 1, the same step that Phone.menu waits for
        // before leaving the logo.
        Phone.until("screen " + screen, () -> Phone.screen() == screen && (int) Phone.get(MainCanvas.class, "stepIndex") == 1);
    }

    static void back() {
        Phone.press(Phone.BACK);
        Phone.until("menu", () -> Phone.screen() == 3);
    }

    @Test
    public void rulesPagesSplitAroundThePicturesAndTurn() {
        open(1, 5);
        String[] lines = MainCanvas.pageLines;
        int[] starts = MainCanvas.pageStarts;
        int perPage = (int) Phone.get(MainCanvas.class, "linesPerPage");
        // The last page start equals the line count, so the pages cover every line and the last
        // one ends at the end.
        assertEquals(lines.length, starts[starts.length - 1]);
        assertTrue(starts.length > 2);
        for (int p = 0; p + 1 < starts.length; p++) {
            int used = 0;
            for (int i = starts[p]; i < starts[p + 1]; i++) {
                used += lines[i].startsWith("#") ? 2 : 1;   // a 20 px picture takes two 11 px lines
            }
            assertTrue("page " + p, used <= perPage);
        }
        // scrollPos counts pages: one DOWN goes to page 1, and more DOWNs stop at starts.length -
        // 2, the last page, because starts holds one entry more than there are pages.
        Phone.press(Phone.DOWN);
        assertEquals(1, MainCanvas.scrollPos);
        for (int p = 0; p < starts.length; p++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(starts.length - 2, MainCanvas.scrollPos);
        Phone.press(Phone.UP);
        assertEquals(starts.length - 3, MainCanvas.scrollPos);
        back();
    }

    @Test
    public void creditsEndTheirSecondLineWithTheVersion() throws Exception {
        open(5, 6);
        // MIDlet-Version is read from the built manifest and must equal appVersion and end the
        // second credit line after a space.
        String version = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF"))
                .getMainAttributes().getValue("MIDlet-Version");
        assertEquals(version, GMidlet.appVersion);
        assertTrue(MainCanvas.creditLines[1], MainCanvas.creditLines[1].endsWith(" " + version));
        back();
    }

    @Test
    public void settingsChangeAndAreReadBack() throws Exception {
        Phone.menu(true);
        Phone.hold(() -> {
            MainCanvas.difficulty = 0;
            MainCanvas.hintsOn = true;
        });
        Phone.open(2);
        Phone.until("settings", () -> Phone.screen() == 7);
        // FIVE on row 0 turns sound off; on row 1 each FIVE steps difficulty 0, 1, 2 and back to
        // 0, so four presses leave 1; on row 2 FIVE turns hints off.
        Phone.press(Phone.FIVE);
        assertFalse(SoundManager.isEnabled());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.FIVE);
        assertEquals(2, MainCanvas.difficulty);
        Phone.press(Phone.FIVE);
        assertEquals(0, MainCanvas.difficulty);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        assertFalse(MainCanvas.hintsOn);
        back();

        // saveSettings and loadSettings are private and static, so they are invoked by reflection
        // on null; the fields are reset between them so that only the record can bring back
        // difficulty 1, hints off and sound off.
        Phone.hold(() -> {
            try {
                java.lang.reflect.Method save = MainCanvas.class.getDeclaredMethod("saveSettings");
                java.lang.reflect.Method load = MainCanvas.class.getDeclaredMethod("loadSettings");
                save.setAccessible(true);
                load.setAccessible(true);
                save.invoke(null);
                MainCanvas.difficulty = 0;
                MainCanvas.hintsOn = true;
                SoundManager.enable();
                load.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, MainCanvas.difficulty);
        assertFalse(MainCanvas.hintsOn);
        assertFalse(SoundManager.isEnabled());
    }

    @Test
    public void difficultySetsTheTimeAndTheQueueShown() {
        // Difficulty d sets timeLeft to 60 * (13 - d), that is 780, 720 or 660, less up to 2
        // already counted down; it shows three queue slots at 0, two at 1 and none at 2, at x =
        // 126 + 20 * slot, y = 194.
        for (int d = 0; d < 3; d++) {
            Phone.newGame(false, d);
            assertTrue(GameScreen.timeLeft <= 60 * (13 - d) && GameScreen.timeLeft >= 60 * (13 - d) - 2);
            for (int slot = 0; slot < 3; slot++) {
                boolean shown = d < 2 && slot < 3 - d;
                assertEquals("difficulty " + d + " slot " + slot, !shown, Phone.pixel(126 + 20 * slot, 194) == TILE);
            }
        }
    }

    @Test
    public void recordsShowTheTableAndResetAsksThenClearsAll() throws Exception {
        Phone.menu(false);
        Phone.hold(() -> {
            System.arraycopy(new int[] {120, 9, 0, 0, 0, 0, 0, 0, 0, 0}, 0, MainCanvas.scores, 0, 10);
            MainCanvas.playerNames[0] = "n0";
            MainCanvas.maxLevel = 4;
            MainCanvas.hasSave = true;
        });
        Phone.open(3);
        Phone.until("records", () -> Phone.screen() == 8 && (int) Phone.get(MainCanvas.class, "stepIndex") == 1);
        assertEquals(StringTable.strings[8], Phone.get(MainCanvas.class, "rightHint"));
        // The first entry, 120, shows as is, but the second, 9, shows as -----; ranks are numbered
        // from 1, so the tenth row reads 10.
        assertEquals("120", MainCanvas.scoreColumn[0]);
        assertEquals("-----", MainCanvas.scoreColumn[1]);
        assertEquals("10.", MainCanvas.rankColumn[9]);
        assertEquals("n0", MainCanvas.playerNames[0]);

        // FIVE asks on screen 13 and BACK returns to screen 8 with the table kept; FIVE twice
        // confirms, which zeroes the scores, maxLevel and hasSave and stores text 40 as every
        // name.
        Phone.press(Phone.FIVE);
        assertEquals(13, Phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(8, Phone.screen());
        assertEquals(120, MainCanvas.scores[0]);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.FIVE);
        assertEquals(8, Phone.screen());
        assertArrayEquals(new int[10], MainCanvas.scores);
        assertEquals(0, MainCanvas.maxLevel);
        assertFalse(MainCanvas.hasSave);
        DataInputStream stored = Phone.stored();
        for (int i = 0; i < 10; i++) {
            assertEquals(0, stored.readInt());
            assertEquals(StringTable.strings[40], stored.readUTF());
        }
    }

    @Test
    public void stagesShowOpenLevelsPictureAndOthersTheClosedText() {
        Phone.menu(false);
        // With maxLevel 2, the pixel at (88, 105) shows one colour on the first stage, another on
        // the second and TEXT on the third.
        MainCanvas.maxLevel = 2;
        Phone.open(4);
        Phone.until("stages", () -> Phone.screen() == 12 && (int) Phone.get(MainCanvas.class, "stepIndex") == 1);
        assertEquals(40 << 16 | 120 << 8 | 200, Phone.pixel(88, 105));
        Phone.press(Phone.DOWN);
        assertEquals(60 << 16 | 120 << 8 | 185, Phone.pixel(88, 105));
        Phone.press(Phone.DOWN);
        assertEquals(TEXT, Phone.pixel(88, 105));
        back();
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        open(6, 9);
        back();
        // Difficulty is set to 2 only after the first exit question was cancelled, so a stored 2
        // proves that confirming exit saved the settings.
        MainCanvas.difficulty = 2;
        Phone.open(6);
        Phone.until("exit question", () -> Phone.screen() == 9);
        Phone.press(Phone.FIVE);
        Phone.until("destroyed", () -> GMidlet.instance == null);
        assertNull(SoundManager.instance);
        assertEquals(2, storedDifficulty());
    }

    @Test
    public void hostEndingTheMidletStopsTheLoopAndSaves() throws Exception {
        // Exceptions thrown on any thread, such as the game loop's, are collected, so that the
        // test fails if stopping the loop throws one.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            Phone.menu(true);
            MainCanvas.difficulty = 1;
            GMidlet.instance.destroyApp(true);
            // After 300 ms screen is -1, both instances are null and the difficulty was saved; the
            // handler is reset in finally so other tests are not affected.
            Phone.sleep(300);
            assertEquals(-1, Phone.screen());
            assertNull(GMidlet.instance);
            assertNull(SoundManager.instance);
            assertEquals(1, storedDifficulty());
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /**
     * This skips the ten score and name pairs so the next int read is the stored difficulty.
     */
    static int storedDifficulty() throws Exception {
        DataInputStream stored = Phone.stored();
        for (int i = 0; i < 10; i++) {
            stored.readInt();
            stored.readUTF();
        }
        return stored.readInt();
    }

    static int state(int track) {
        // Reads SoundManager's private players array and returns the Player state of one track.
        return ((Player[]) Phone.get(SoundManager.instance, "players"))[track].getState();
    }

    @Test
    public void menuTrackPlaysAndAMoveReplacesIt() {
        Phone.menu(true);
        Phone.until("menu track", () -> state(0) == Player.STARTED);
        Phone.hold(() -> {
            MainCanvas.hasSave = false;
            MainCanvas.maxLevel = 0;
            MainCanvas.cursor = 0;
        });
        // Starting play stops the menu track; the placing is the same one GameTest uses, 0x12
        // beside 0x11, and it switches currentTrack to 2 and starts that player.
        Phone.play();
        assertNotEquals(Player.STARTED, state(0));
        Phone.board(0x12, 4, 3, 3 + 3 * 8, 0x11);
        Phone.press(Phone.FIVE);
        assertEquals(2, Phone.get(SoundManager.instance, "currentTrack"));
        assertEquals(Player.STARTED, state(2));
    }

    @Test
    public void withSoundOffNothingStarts() {
        Phone.menu(false);
        // With sound off, after 300 ms currentTrack is still 0 and none of the seven players is
        // started.
        Phone.sleep(300);
        assertEquals(0, Phone.get(SoundManager.instance, "currentTrack"));
        for (int track = 0; track < 7; track++) {
            assertNotEquals(Player.STARTED, state(track));
        }
    }
}
