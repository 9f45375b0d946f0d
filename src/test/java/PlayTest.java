/*
 * Plays single moves on boards laid by Phone.game and Phone.board, with the piece to place and the
 * cursor already set, and checks the cell, score, error code, sound track or state that follows.
 * FIVE places the current piece and STAR skips it. at reads a cell of the 8-wide board masked to
 * its low ten bits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Play a level: the placing rules, wrong moves, lines, skips and the timer. */
public class PlayTest {
    /**
     * By their names, the high hex digit is the colour and the low one the number; RulesTest shows
     * that two pieces match when either digit agrees and that a low digit of f matches all.
     */
    static final int RED_1 = 0x11, RED_2 = 0x12, GREEN_2 = 0x22, BLUE_3 = 0x33, JOKER = 15, ERASER = 0x100;

    static int at(int x, int y) {
        return GameScreen.cells[x + y * 8] & 0x3ff;
    }

    @Test
    public void matchingPieceScoresAndTheQueueMovesOn() {
        // a new game's own first piece, beside the piece that level 1 starts with
        Phone.newGame(false, 0);
        int first = GameScreen.currentPiece & 0x1ff;
        // Placing moves the queue along: queue[2] becomes the current piece and queue[0] and
        // queue[1] move up one index, as the asserts below expect.
        GameScreen.queue[0] = GREEN_2;
        GameScreen.queue[1] = BLUE_3;
        GameScreen.queue[2] = JOKER;
        // The cursor is stepped right until x is 4, then down until y is 3, one press for each
        // pass of the wait.
        Phone.until("cursor beside the piece", 10, () -> GameScreen.cursorX == 4 && GameScreen.cursorY == 3,
                () -> Phone.press(GameScreen.cursorX != 4 ? Phone.RIGHT : Phone.DOWN));
        Phone.press(Phone.FIVE);
        assertEquals(first, at(4, 3));
        assertEquals(10, GameScreen.score);
        assertEquals(JOKER, GameScreen.currentPiece & 0x1ff);
        assertEquals(GREEN_2, GameScreen.queue[1] & 0x1ff);
        assertEquals(BLUE_3, GameScreen.queue[2] & 0x1ff);
    }

    @Test
    public void wrongMovesShowTheirMessageWithHintsOn() {
        int[][] cases = {
            // piece, x, y, expected error, board
            {RED_2, 3, 3, 1, 3 + 3 * 8, RED_1},                       // cell taken
            {ERASER, 4, 3, 2, 3 + 3 * 8, RED_1},                      // eraser on an empty cell
            {GREEN_2 + 1, 4, 3, 3, 3 + 3 * 8, RED_1},                 // matches no neighbour
            {RED_2, 4, 3, 3, 3 + 3 * 8, RED_1, 5 + 3 * 8, BLUE_3},    // fails one of two
            {RED_2, 6, 6, 3, 3 + 3 * 8, RED_1},                       // touches none
        };
        Phone.game(0, 0, 0);
        for (int[] c : cases) {
            Phone.board(c[0], c[1], c[2], java.util.Arrays.copyOfRange(c, 4, c.length));
            Phone.press(Phone.FIVE);
            Phone.until("message " + c[3], () -> GameScreen.state == 8);
            assertEquals(c[3], Phone.get(Phone.engine(), "errorCode"));
            // With hints on, state 8 shows text 36 + code wrapped to columnWidth at size 2; each
            // wrong move leaves the score at 0 and FIVE returns to state 3.
            assertEquals(MainCanvas.wrapTextBySize(StringTable.strings[36 + c[3]], MainCanvas.columnWidth, 2).length,
                    MainCanvas.optionLines.length);
            assertEquals(0, GameScreen.score);
            Phone.press(Phone.FIVE);
            Phone.until("back to the board", () -> GameScreen.state == 3);
        }
    }

    @Test
    public void wrongMoveOnlyFlashesWithHintsOff() {
        // GREEN_2 + 1 is 0x23 and shares no digit with RED_1; with hints off the move leaves state
        // 3 and the cell empty, and only sets sound track 1.
        Phone.game(GREEN_2 + 1, 4, 3, 3 + 3 * 8, RED_1);
        MainCanvas.hintsOn = false;
        Phone.press(Phone.FIVE);
        Phone.sleep(200);
        assertEquals(3, GameScreen.state);
        assertEquals(0, at(4, 3));
        assertEquals(1, Phone.get(SoundManager.instance, "currentTrack"));
    }

    @Test
    public void jokerFitsAnywhereAndEraserEmptiesACell() {
        // The joker matches BLUE_3 at (5, 6); the eraser then empties the RED_1 cell and sets
        // sound track 3.
        Phone.game(JOKER, 6, 6, 3 + 3 * 8, RED_1, 5 + 6 * 8, BLUE_3);
        Phone.press(Phone.FIVE);
        assertEquals(JOKER, at(6, 6));
        Phone.board(ERASER, 3, 3, 3 + 3 * 8, RED_1);
        Phone.press(Phone.FIVE);
        assertEquals(0, at(3, 3));
        assertEquals(3, Phone.get(SoundManager.instance, "currentTrack"));
    }

    @Test
    public void fullLinesClearForFiftyAndTwentyANewCell() {
        // row 0 holds seven pieces, three of its cells were cleared before
        Phone.game(RED_1, 7, 0, 0, RED_1 | 0x200, 1, RED_1 | 0x200, 2, RED_1 | 0x200, 3, RED_1, 4, RED_1, 5, RED_1, 6, RED_1);
        // Filling (7, 0) completes row 0 for 10 + 50, plus 20 for each of the five cells not yet
        // marked 0x200, 160 in all, and leaves every cell of the row at 0x200.
        Phone.press(Phone.FIVE);
        assertEquals(10 + 50 + 5 * 20, GameScreen.score);
        for (int x = 0; x < 8; x++) {
            assertEquals(0x200, at(x, 0));
        }
        // column 2 holds seven pieces, none cleared before
        int[] column = new int[14];
        // Builds cell and value pairs putting BLUE_3 at (2, y) for y = 1 to 7, so a piece at (2,
        // 0) completes the column for 10 + 50 + 8 * 20 = 220.
        for (int y = 1; y < 8; y++) {
            column[2 * y - 2] = 2 + y * 8;
            column[2 * y - 1] = BLUE_3;
        }
        Phone.board(BLUE_3, 2, 0, column);
        Phone.press(Phone.FIVE);
        assertEquals(10 + 50 + 8 * 20, GameScreen.score);
        assertEquals(0x200, at(2, 7));
    }

    @Test
    public void skipCostsAHundredAndTheFourthEndsTheGame() {
        Phone.game(RED_1, 0, 0, 3 + 3 * 8, RED_1);
        GameScreen.score = 250;
        int next = GameScreen.queue[2] & 0x1ff;
        // Each skip costs 100 and moves queue[2] up to be the current piece: 250 goes to 150, then
        // 50, then 0 rather than below, and the fourth skip ends the game.
        Phone.press(Phone.STAR);
        assertEquals(150, GameScreen.score);
        assertEquals(next, GameScreen.currentPiece & 0x1ff);
        Phone.press(Phone.STAR);
        Phone.press(Phone.STAR);
        assertEquals(0, GameScreen.score);
        assertEquals(3, GameScreen.state);
        Phone.press(Phone.STAR);
        Phone.until("game over", () -> GameScreen.state == 7);
    }

    @Test
    public void timerEndsTheGame() {
        Phone.game(RED_1, 0, 0, 3 + 3 * 8, RED_1);
        // A new game at difficulty 0 starts above 600; at 1 the next tick ends the game at state 7
        // with timeLeft 0.
        assertTrue(GameScreen.timeLeft > 600);
        GameScreen.timeLeft = 1;
        Phone.until("game over", () -> GameScreen.state == 7);
        assertEquals(0, GameScreen.timeLeft);
    }
}
