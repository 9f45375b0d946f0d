/*
 * Drives whole games through Phone, which runs the MIDlet in the emulator, presses keys and reads
 * or writes the game's statics, and checks what follows a cleared board, a lost game, a pause, a
 * host shutdown and the load menu. Each test starts from Phone.game or Phone.menu and makes its
 * changes inside Phone.hold so that the game loop sees them whole. It then waits with Phone.until
 * for the state numbers the game reaches before it asserts. Saves and the records table are
 * checked in memory and again in the record store, read back through Phone.stored.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Levels, game over and records, pause and continue, and the load menu. */
public class GameTest {
    /**
     * CENTRE is cell (3, 3) of the 8-wide board, index 3 + 3 * 8 = 27, in the x + y * 8 layout
     * that Phone.board uses.
     */
    static final int RED_1 = 0x11, RED_2 = 0x12, CENTRE = 3 + 3 * 8;

    static void clearBoard() {
        // All 64 cells get one value while the loop is held, so no frame sees a half-filled board;
        // the wait then needs state 6 at phase 1, which it names level done.
        Phone.hold(() -> Arrays.fill(GameScreen.cells, 0x1200));
        Phone.until("level done", () -> GameScreen.state == 6 && (int) Phone.get(GameScreen.class, "phase") == 1);
    }

    /** From the main menu: Continue in the load menu, then the level message, to the board. */
    static void continueSaved() {
        // Row 0 of the main menu leads to the load menu, screen 4, whose first row the first FIVE
        // picks; the second FIVE dismisses the level message (state 13, phase 1) and reaches the
        // board at state 3.
        Phone.open(0);
        Phone.until("load menu", () -> Phone.screen() == 4);
        Phone.press(Phone.FIVE);
        Phone.until("level message", () -> GameScreen.state == 13 && (int) Phone.get(GameScreen.class, "phase") == 1);
        Phone.press(Phone.FIVE);
        Phone.until("board", () -> GameScreen.state == 3);
    }

    @Test
    public void clearedBoardGoesToTheNextLevel() {
        Phone.game(RED_1, 0, 0);
        // Phone.game leaves level 0 with maxLevel 0; raising maxLevel to 5 means the cleared level
        // is not the highest open one, so bonusMode stays false and maxLevel is left at 5.
        MainCanvas.maxLevel = 5;
        clearBoard();
        assertEquals(1, GameScreen.level);
        assertFalse(GameScreen.bonusMode);
        Phone.press(Phone.FIVE);
        Phone.until("level message", () -> GameScreen.state == 13 && (int) Phone.get(GameScreen.class, "phase") == 1);
        Phone.press(Phone.FIVE);
        Phone.until("board", () -> GameScreen.state == 3);
        // After the level message, level 1's board holds piece 0x22 at the centre; PlayTest's
        // first move lands beside it.
        assertEquals(0x22, GameScreen.cells[CENTRE] & 0x3ff);
        assertEquals(5, MainCanvas.maxLevel);
    }

    @Test
    public void highestOpenLevelOpensANewOneWithThePrize() {
        Phone.game(RED_1, 0, 0);
        clearBoard();
        // Level 0 cleared at maxLevel 0 is the highest open level, so maxLevel rises to 1 and
        // bonusMode is set.
        assertEquals(1, MainCanvas.maxLevel);
        assertTrue(GameScreen.bonusMode);
        Phone.press(Phone.FIVE);
        // The first FIVE goes to state 11 with right hint text 76; the second waits for state 12
        // at phase 1, with message text 56 and the colour (40, 120, 200) at (88, 102), the colour
        // MenuTest finds in the first stage's picture.
        assertEquals(11, GameScreen.state);
        assertEquals(StringTable.strings[76], Phone.get(MainCanvas.class, "rightHint"));
        Phone.press(Phone.FIVE);
        Phone.until("prize opened", () -> GameScreen.state == 12 && (int) Phone.get(GameScreen.class, "phase") == 1);
        assertEquals(StringTable.strings[56], Phone.get(GameScreen.class, "message").toString());
        assertEquals(40 << 16 | 120 << 8 | 200, Phone.pixel(88, 102));
    }

    @Test
    public void lastLevelEndsInTheRecordPanel() {
        Phone.game(RED_1, 0, 0);
        // Clearing level 19 at maxLevel 19 sets highScore, the next FIVE moves to state 9 and
        // raises maxLevel to 20, and the last FIVE returns to the menu with the save dropped.
        GameScreen.level = 19;
        MainCanvas.maxLevel = 19;
        clearBoard();
        assertTrue(GameScreen.highScore);
        Phone.press(Phone.FIVE);
        assertEquals(9, GameScreen.state);
        assertEquals(20, MainCanvas.maxLevel);
        Phone.press(Phone.FIVE);
        Phone.until("menu", () -> Phone.screen() == 3);
        assertFalse(MainCanvas.hasSave);
    }

    @Test
    public void gameOverEntersTheScoreAtItsRankAndKeepsTheTable() throws Exception {
        // The piece at the centre keeps the board from being empty; timeLeft 1 runs out on the
        // next tick, so the game ends with the score of 300 set here.
        Phone.game(RED_1, 0, 0, CENTRE, RED_1);
        Phone.hold(() -> {
            System.arraycopy(new int[] {500, 400, 300, 200, 100, 90, 80, 70, 60, 50}, 0, MainCanvas.scores, 0, 10);
            for (int i = 0; i < 10; i++) {
                MainCanvas.playerNames[i] = "n" + i;
            }
            GameScreen.score = 300;
            GameScreen.timeLeft = 1;
        });
        Phone.until("game over", () -> GameScreen.state == 7 && GameScreen.lastScore == 300);
        // 300 ties with the third entry and goes in ahead of it at index 2, reported as rank 3, so
        // the old 300 and everything after it move down one place and the last entry, 50, drops
        // out.
        assertEquals(3, GameScreen.rank);
        assertEquals(300, GameScreen.lastScore);
        assertArrayEquals(new int[] {500, 400, 300, 300, 200, 100, 90, 80, 70, 60}, MainCanvas.scores);
        // The new entry's name matches a clock time followed by three dot-separated digit pairs,
        // and the old names shift with their scores: n2 moves to index 3 and n8 to index 9.
        assertTrue(MainCanvas.playerNames[2], MainCanvas.playerNames[2].matches("\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d"));
        assertEquals("n2", MainCanvas.playerNames[3]);
        assertEquals("n8", MainCanvas.playerNames[9]);

        Phone.press(Phone.BACK);
        Phone.until("menu", () -> Phone.screen() == 3);
        // destroyApp writes the record; after its sound flag come the ten score and name pairs in
        // table order, which must equal the table in memory.
        GMidlet.instance.destroyApp(true);
        DataInputStream stored = Phone.stored();
        for (int i = 0; i < 10; i++) {
            assertEquals(MainCanvas.scores[i], stored.readInt());
            assertEquals(MainCanvas.playerNames[i], stored.readUTF());
        }
    }

    @Test
    public void pauseSavesTheBoardAndContinueBringsItBack() {
        // RED_2 at (4, 3) is placed beside RED_1 at the centre for 10 points; BACK then pauses at
        // state 2 and FIVE resumes at state 3.
        Phone.game(RED_2, 4, 3, CENTRE, RED_1);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.BACK);
        assertEquals(2, GameScreen.state);
        Phone.press(Phone.FIVE);
        assertEquals(3, GameScreen.state);
        int[] board = GameScreen.cells.clone();
        // BACK, DOWN and FIVE take the pause menu's second row, which returns to the main menu and
        // leaves hasSave set.
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.until("menu", () -> Phone.screen() == 3);
        assertTrue(MainCanvas.hasSave);

        continueSaved();
        assertEquals(10, GameScreen.score);
        // Each cell is compared only on its low ten bits, in the board as it was before pausing
        // and as Continue brought it back.
        for (int i = 0; i < 64; i++) {
            assertEquals("cell " + i, board[i] & 0x3ff, GameScreen.cells[i] & 0x3ff);
        }
    }

    @Test
    public void hostEndingAGameKeepsItForContinue() throws Exception {
        Phone.game(RED_2, 4, 3, CENTRE, RED_1);
        Phone.hold(() -> {
            GameScreen.level = 3;
            GameScreen.timeLeft = 345;
        });
        Phone.press(Phone.FIVE);
        int[] board = GameScreen.cells.clone();
        // The host ends the MIDlet in mid-game; timeLeft is read after destroyApp so that it is
        // the value that was saved.
        GMidlet.instance.destroyApp(true);
        int time = GameScreen.timeLeft;
        // only the stored record can bring the game back
        Arrays.fill(MainCanvas.savedData, 0);
        MainCanvas.hasSave = false;
        // The game is restarted with the stored record handed back, as the phone keeps it over a
        // restart.
        Phone.menu(false, Phone.record());
        continueSaved();
        assertEquals(3, GameScreen.level);
        assertEquals(10, GameScreen.score);
        // A difference of 1 is allowed for a timer tick between the save and the restored board.
        assertEquals(time, GameScreen.timeLeft, 1);
        for (int i = 0; i < 64; i++) {
            assertEquals("cell " + i, board[i] & 0x3ff, GameScreen.cells[i] & 0x3ff);
        }
    }

    @Test
    public void minimizingPausesAndRestoringRunsOn() throws Exception {
        Phone.game(RED_1, 0, 0, CENTRE, RED_1);
        // pauseApp is called as the host calls it: the canvas pauses, the game goes to state 2 and
        // the board is copied into savedData, where cell i sits at index 9 + i.
        MIDletAccess window = MIDletBridge.getMIDletAccess(GMidlet.instance);
        window.pauseApp();
        assertTrue(GMidlet.canvas.paused);
        assertEquals(2, GameScreen.state);
        assertEquals(RED_1, MainCanvas.savedData[9 + CENTRE] & 0x3ff);
        // startApp resumes the loop; served waits for the host's queued events, and moving the
        // cursor right proves that the loop takes keys again.
        window.startApp();
        Phone.served();
        assertFalse(GMidlet.canvas.paused);
        assertEquals(3, GameScreen.state);
        Phone.press(Phone.RIGHT);
        Phone.until("cursor moved", () -> GameScreen.cursorX == 1);
        // Showing another displayable hides the canvas, which pauses the game in the same way
        // pauseApp does.
        Display.getDisplay(GMidlet.instance).setCurrent(new Form("other"));
        Phone.served();
        assertTrue(GMidlet.canvas.paused);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void newGameOverASaveAsksFirstThenDropsIt() {
        Phone.game(RED_2, 4, 3, CENTRE, RED_1);
        Phone.press(Phone.FIVE);
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        Phone.until("menu", () -> Phone.screen() == 3);
        Phone.open(0);
        Phone.until("load menu", () -> Phone.screen() == 4);
        // With a save kept, DOWN and FIVE in the load menu open the question screen 11 and hasSave
        // stays set; FIVE confirms, and the new game starts with score 0 and cell (4, 3) empty.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIVE);
        assertEquals(11, Phone.screen());
        assertTrue(MainCanvas.hasSave);
        Phone.press(Phone.FIVE);
        Phone.until("board", () -> Phone.screen() == 10 && GameScreen.state == 3);
        assertEquals(0, GameScreen.score);
        assertEquals(0, GameScreen.cells[4 + 3 * 8] & 0xff);
    }

    @Test
    public void loadMenuRunsOverOpenLevelsAndStartsAtThePickedOne() {
        Phone.menu(false);
        Phone.hold(() -> {
            MainCanvas.hasSave = false;
            MainCanvas.maxLevel = 2;
            MainCanvas.cursor = 0;
        });
        Phone.open(0);
        Phone.until("load menu", () -> Phone.screen() == 4 && (int) Phone.get(MainCanvas.class, "stepIndex") == 1);
        // With levels 0 to 2 open, LEFT from 0 wraps to 2 and RIGHT from 2 wraps to 0, so the last
        // RIGHT picks level 1.
        Phone.press(Phone.LEFT);
        assertEquals(2, MainCanvas.cursor);
        Phone.press(Phone.RIGHT);
        assertEquals(0, MainCanvas.cursor);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIVE);
        Phone.until("board", () -> Phone.screen() == 10 && GameScreen.state == 3);
        assertEquals(1, GameScreen.level);
    }
}
