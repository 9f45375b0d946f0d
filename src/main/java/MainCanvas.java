/*
 * Runs a fixed 176×204 menu and game front end as a state machine. run() ticks every 75 ms, turns
 * key events into per-frame pressed and released masks, and calls the update method for
 * screenState. It repaints only when an update set repaintRequested, and paint then dispatches to
 * the matching paint method. Each screen's update does its setup while stepIndex is 0, reacts to
 * justPressed afterwards and moves on through gotoScreen, which resets stepIndex and the soft key
 * hints. Images are cut from one cached resource file, text is wrapped and paged into arrays
 * sharing one scrollPos, and the battle screen hands frames to a GameScreen on its own thread.
 * Sound choice, scores, names, difficulty, hints, progress and an optional saved game are stored
 * as one record in "pj31".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    // Sizes of the embedded resource files d0..d3
    private static final int[] imageSizes = {23236, 29914, 0, 17667};

    private static int justPressed = 0;   // Key mask for keys pressed between frames
    private static int justReleased = 0;  // Keymask for keys released between frames
    private static int keyState = 0;      // Current active keys
    private static int prevKeyState = 0;  // Keys active in previous frame
    /**
     * Holds releases of keys that no frame had seen yet; once the next frame has computed its
     * edges, any bit here clears the whole keyState, so a tap shorter than one frame still yields
     * one press.
     */
    private static int pendingReleases = 0;   // Used for keyUp handling
    /**
     * While above zero, keyPressed and keyRepeated ignore input; run() lowers it by one each loop
     * pass, paused or not, and releases are still processed.
     */
    private static int inputLockFrames = 0;
    /**
     * Values match updateScreen: 0 title, 1 splash, 2 intro, 3 main menu, 4 load, 5 pages, 6
     * credits, 7 settings, 8 scores, 9 exit, 10 battle, 11 new-game confirm, 12 stages, 13 score
     * reset; -1 ends the loop.
     */
    private static int screenState = 1;
    /**
     * Per-screen progress counter: 0 means the current screen has not run its setup yet.
     * gotoScreen resets it and each update's first call advances it, and paint methods that return
     * at 0 avoid drawing data the setup has not built.
     */
    private static int stepIndex = 0;

    boolean paused = false;
    /**
     * Set by update code and setHints; run() clears it before each update and repaints only for
     * frames whose update set it again.
     */
    static boolean repaintRequested = false;
    private static boolean destroyed = false;   // destroy() has run, so the loop must not call destroyApp

    private static String leftHint = null;   // Hints to be printed on screen
    private static String rightHint = null;  //

    /**
     * Bytes of the resource file cached by loadImage; loadedImageId holds that file's number, with
     * -1 meaning nothing is loaded yet.
     */
    private static byte[] imageBytes;
    private static int loadedImageId = -1;

    /**
     * Milliseconds left on the splash or logo display; updateSplash and updateIntro subtract each
     * frame's duration from it.
     */
    private static int splashTimer;
    private static Image splashImage;
    private static Image logoImage;

    // Menu resources
    public static Image tileImage, edgeImage, buttonCapImage, titleImage, rowImage, footerImage;

    /**
     * Shared by the instruction pages (two images from file 1) and the stage select screen (one
     * image per level plus one); each of these screens drops the array when left with Back.
     */
    public static Image[] pageImages;
    public static String[] pageLines;

    public static String[] creditLines;
    public static String[] exitLines;
    public static String[] optionLines = null;
    public static String[] introLines = null;
    public static LocalizedText statusLabel, detailLabel;
    public static String[] resetLines = null;
    /**
     * Lines that fit the visible row area at 11 px per line, set by the pages, credits and score
     * screens. scrollable is true when the credits or scores do not fit, and linesPerPage then
     * shrinks to leave room for the arrows.
     */
    private static int linesPerPage;
    private static boolean scrollable;
    /**
     * System font used only by the title screen, for wrapping, drawing and its soft key hints; the
     * other screens draw text through LocalizedText.
     */
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Per-row strings for the score table, built when the score screen opens and dropped when it
     * is left.
     */
    static String[] scoreColumn = null;
    static String[] rankColumn = null;

    public static String[] playerNames = null;
    /**
     * Ten ranked scores, parallel to playerNames. The defaults are all below 10, which the score
     * table shows as dashes, and the array length fixes the number of score records in the
     * settings layout.
     */
    public static int[] scores = {9, 8, 7, 6, 5, 4, 3, 2, 1, 1};

    /**
     * Cycles through 0, 1 and 2 on the settings screen and is persisted with the settings.
     */
    public static int difficulty = 0;
    /**
     * maxLevel bounds the level cursor on the load menu, and in stage select the stages from index
     * maxLevel on show a text instead of their image; cursor is the chosen level, 0-based and
     * shown as cursor + 1.
     */
    public static int maxLevel = 0;
    public static int cursor = 0;
    /**
     * True when savedData holds a game; it adds the Continue row to the load menu and makes
     * writeSettings store savedData.
     */
    public static boolean hasSave = false;
    public static boolean hintsOn = true;

    boolean soundStarted = false;
    public static int animTick = 0;
    LocalizedText introLabel = null;

    //-----BattleEngine members---
    private static GameScreen battleEngine;
    /**
     * Stored with the settings only while hasSave is true; readSettings fills it in place, so its
     * length of 73 is part of the record layout.
     */
    public static int[] savedData = new int[73];
    //-----------------------------

    //-----ListEngine members----
    public static int scrollPos = 0;

    /**
     * Starting x of each background tile row, cycled from top to bottom; negative values begin a
     * row left of the screen so the rows are staggered.
     */
    static final int[] tileOffsets = {0, -20, -80, -12, -100};
    /**
     * Start item index of each instruction page followed by one end index, so n pages have n + 1
     * entries.
     */
    static int[] pageStarts;
    /**
     * Wrap width for text: 140 for the title text, then 7/8 of the row image width once
     * updateIntro has measured it.
     */
    static int columnWidth = 140;
    /**
     * Frame layout derived in updateIntro from the loaded frame images: menuTop is the frame's top
     * y, rowCount the number of row images that fit, menuLeft the x that centres a row, and
     * valueColumnX the right edge of the score rank column.
     */
    static int menuTop = 0;
    static int rowCount = 0;
    static int menuLeft = 0;
    static int valueColumnX = 0;

    //-----MainScreen members----
    int menuSelection = 0;
    /**
     * Order must match the main menu switch and the titles drawn by each screen: 0 load, 1 pages,
     * 2 settings, 3 scores, 4 stages, 5 credits, 6 exit.
     */
    private static final LocalizedText[] mainMenuLabels = {
            new LocalizedText(StringTable.strings[9], 0),
            new LocalizedText(StringTable.strings[10], 0),
            new LocalizedText(StringTable.strings[11], 0),
            new LocalizedText(StringTable.strings[12], 0),
            new LocalizedText(StringTable.strings[13], 0),
            new LocalizedText(StringTable.strings[14], 0),
            new LocalizedText(StringTable.strings[15], 0),
    };
    private static final int mainMenuCount = mainMenuLabels.length;
    /**
     * Index into pauseMenuLabels, whose order handlePauseInput relies on: 0 resumes the game and 1
     * shuts the battle down.
     */
    int pauseSelection = 0;
    static LocalizedText[] pauseMenuLabels = {
            new LocalizedText(StringTable.strings[2], 0),
            new LocalizedText(StringTable.strings[1], 0)
    };

    /**
     * Settings row from 0 to 2. settingsLabels holds two sound labels (0, 1), three difficulty
     * labels (2 to 4) and two hints labels (5, 6), and paintSettings shows one label from each
     * group.
     */
    int settingsSelection = 0;
    static LocalizedText[] settingsLabels = {
            new LocalizedText(StringTable.strings[16], 0),
            new LocalizedText(StringTable.strings[17], 0),
            new LocalizedText(StringTable.strings[18], 0),
            new LocalizedText(StringTable.strings[19], 0),
            new LocalizedText(StringTable.strings[20], 0),
            new LocalizedText(StringTable.strings[42], 0),
            new LocalizedText(StringTable.strings[43], 0)
    };

    /**
     * Load menu row: with hasSave, 0 is Continue and 1 the level picker; without a save only row 0
     * exists, and it is the picker.
     */
    int saveSelection = 0;
    //---------------------------


    // Constructor
    MainCanvas() {
        // false keeps key events flowing to keyPressed, keyReleased and keyRepeated, which this
        // class uses instead of polling.
        super(false);
        setFullScreenMode(true);
        paused = false;
        // Gives every score row the default name, so playerNames is usable before settings are
        // loaded.
        initNames();
    }

    /**
     * The platform calls this when the canvas leaves the screen; pausing stops sound and, during
     * battle, the game engine.
     */
    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    // Resume game from paused state
    public final void resume() {
        if (paused) {
            paused = false;
            repaintRequested = true;
        }
        // Sound resumes only from the intro onward and never on the battle screen, where
        // updateBattle paused the menu sound; the battle itself is resumed separately below.
        if (SoundManager.isEnabled() && screenState >= 2 && screenState != 10) SoundManager.resume();
        resumeBattle();
    }

    public final void pause() {
        // Guarded so repeated hide notifications pause only once; run() skips updating and drawing
        // while paused is set.
        if (!paused) {
            SoundManager.pause();
            paused = true;
            pauseBattle();
        }
    }

    // Clear repaint request
    public static void clearRepaint() {
        repaintRequested = false;
    }

    //------------------------ Key handling -------------------------------------------
    private static int keyToMask(int keyCode) {
        // Maps key codes to one bit each, and the negative and positive code of a pair share a
        // bit. Screens test combined masks: 0x201 is the -1/1 bit plus digit 2, 0x8002 the -6/6
        // bit plus digit 8, 0x804 the -2/2 bit plus digit 4, 0x2008 the -5/5 bit plus digit 6,
        // 0x1090 the -22/22 and -20/20 bits plus digit 5, and 0x20 the -21/21 bit.
        switch (keyCode) {
            case -1:
            case 1:
                return 1 << 0;

            case -6:
            case 6:
                return 1 << 1;

            case -2:
            case 2:
                return 1 << 2;

            case -5:
            case 5:
                return 1 << 3;

            case -22:
            case 22:
                return 1 << 4;

            case -21:
            case 21:
                return 1 << 5;

            case -10:
                return 1 << 6;

            case -20:
            case 20:
                return 1 << 7;

            case 49:
                // 1
                return 1 << 8;

            case 50:
                // 2
                return 1 << 9;

            case 51:
                // 3
                return 1 << 10;

            case 52:
                // 4
                return 1 << 11;

            case 53:
                // 5
                return 1 << 12;

            case 54:
                // 6
                return 1 << 13;

            case 55:
                // 7
                return 1 << 14;

            case 56:
                // 8
                return 1 << 15;

            case 57:
                // 9
                return 1 << 16;

            case 48:
                // 0
                return 1 << 17;

            case 42:
                // *
                return 1 << 18;

            case 35:
                // #
                return 1 << 19;

            default:
        }
        // Unmapped codes give 0, and keyPressed stores this directly, so such a key clears
        // keyState.
        return 0;
    }

    // Handle key down
    protected final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) return;

        // Replaces rather than adds to keyState, so only the most recently pressed key is held.
        keyState = keyToMask(keyCode);

        // 0x30 covers the -22/22 and -21/21 bits. If one of them was already held in the previous
        // frame, clearing prevKeyState makes the next edge calculation report it as a new press,
        // so quick repeated presses of these keys are not lost.
        if ((keyState & (prevKeyState & 0x30)) != 0) {
            justPressed = 0;
            prevKeyState = 0;
        }
    }


    protected final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) return;

        // A repeat re-sets the held key without touching the edge masks, so a held key still
        // counts as pressed only once.
        keyState = keyToMask(keyCode);
    }

    // Handle key up
    protected final void keyReleased(int keyCode) {
        // A key the previous frame already saw is dropped from keyState at once. A key released
        // before any frame saw it stays set and is queued in pendingReleases, so the next frame
        // still reports the press and only then clears it.
        if ((prevKeyState & keyToMask(keyCode)) != 0) {
            keyState &= ~keyToMask(keyCode);
            return;
        }
        pendingReleases |= keyToMask(keyCode);
    }

    //---------------------------------------------------------------------------------

    //---------------------------------Main game loop-------------------------------------------------------
    public final void run() {
        // The loop always begins at the title screen, replacing the field's initial value.
        screenState = 0;
        stepIndex = 0;
        destroyed = false;

        long frameDuration;
        long lastTime = System.currentTimeMillis();

        while (screenState != -1) {

            if (inputLockFrames > 0) inputLockFrames--;

            // frameDuration covers the whole previous pass including its sleep, so the timers in
            // the update methods follow real elapsed time.
            frameDuration = System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();

            if (!paused) {
                // Cleared before the update, so a repaint happens only if this frame's update
                // asked for one.
                repaintRequested = false;

                updateScreen((int) frameDuration);

                // On repaint frames paint() computes the key edges; otherwise they are computed
                // here. Either way justPressed and justReleased advance once per frame, after the
                // update has read them.
                if (repaintRequested) {
                    repaintRequested = false;
                    repaint();
                    serviceRepaints();
                } else {
                    justPressed = ~prevKeyState & keyState;    // Find keys just pressed
                    justReleased = prevKeyState & ~keyState;   // Find keys just released
                    prevKeyState = keyState;
                    // A queued release clears every held key, not only the released one, once this
                    // frame has seen the press.
                    if (pendingReleases != 0) keyState = 0;
                    pendingReleases = 0;
                }

                Thread.yield();

                // Tops each frame up to 75 ms: with 20 ms of work since lastTime the thread sleeps
                // 55 ms, and a frame longer than 75 ms does not sleep.
                try {
                    frameDuration = System.currentTimeMillis() - lastTime;

                    // A frame that took less than 75 ms sleeps for the rest of them
                    if (frameDuration < 75L) {
                        Thread.sleep(75L - frameDuration);
                    }
                } catch (Exception ignored) {}
            } else {
                // While paused the loop only yields, without updating or drawing, until resume()
                // clears paused.
                Thread.yield();
            }
        }

        // Reached once screenState is -1, either through Exit or through destroy(); the settings
        // are written once more here.
        saveSettings();
        Thread.yield();
        // Skipped when destroy() has run, so destroyApp is not entered a second time.
        if (!destroyed) GMidlet.instance.destroyApp(true);
    }

    // Called by GMidlet.destroyApp. After Exit the loop has already ended and saved the settings;
    // when the host ends the MIDlet the loop still runs, so a running game is paused (which saves
    // its board), the loop is stopped and the settings are saved here.
    public static void destroy() {
        destroyed = true;
        if (screenState != -1) {
            pauseBattle();
            screenState = -1;
            saveSettings();
        }
        // Sound is released on every destroy, whether or not the loop had already stopped.
        SoundManager.release();
    }
    //------------------------------------------------------------------------------------------------------

    // Wraps text using LocalizedText character widths; '@' is also a break point
    public static String[] wrapTextBySize(String str, int width, int size) {
        // Returns null for null text. A newline always ends a line; otherwise a line is broken at
        // its last space or '@' once its width reaches width. A word without a break point is
        // split before the character that crossed the width, except that . , ! ? ) ; : may
        // overhang instead.
        if (str == null) return null;

        // The initial capacity guesses the line count from the width of '0'; the Vector grows by
        // 10 when needed.
        Vector lines = new Vector((str.length() / (width / LocalizedText.charWidth('0', size))), 10);
        int lineWidth = 0;
        int lineStart = 0;
        int lastSplit = 0;
        int ch_index = 0;

        char[] ch = str.toCharArray();
        char c;
        byte ch_len[] = new byte[ch.length];

        // Two-level width cache indexed by a character's high byte, then its low byte. Rows are
        // created on demand and 0 means not yet measured, so each distinct character is measured
        // about once per call.
        byte len_cache[][] = new byte[256][];

        byte[] len_cache_row;

        for (int i = 0; i < ch.length; i++) {
            c = ch[i];

            len_cache_row = len_cache[c >> 8];
            if (len_cache_row == null) {
                len_cache[c >> 8] = len_cache_row = new byte[256];
            }

            c &= 0xFF;

            if (len_cache_row[c] == 0) {
                len_cache_row[c] = (byte) LocalizedText.charWidth(ch[i], size);
            }

            ch_len[i] = len_cache_row[c];
        }

        // For example, with width 30 and every character 6 px wide, "abc defgh": at 'd' the width
        // reaches 30, so "abc" is emitted and the line restarts at 'd' with width 6. At 'h' it
        // reaches 30 again with no break point since 'd', so "defg" is emitted, and "h" is added
        // after the loop.
        while (ch_index < ch.length) {
            c = ch[ch_index];

            // The newline itself is not copied; two newlines in a row yield an empty line.
            if (c == '\n') {
                lines.addElement(new String(ch, lineStart, ch_index - lineStart));
                ch_index++;
                lastSplit = ch_index;
                lineStart = ch_index;
                lineWidth = 0;
                continue;
            }
            if (c == ' ') lastSplit = ch_index;
            if (c == '@') lastSplit = ch_index;

            lineWidth += ch_len[ch_index];

            if (lineWidth >= width) {
                // lastSplit equals lineStart when no space or '@' has been seen on this line,
                // which includes a space standing at the line's first position.
                if (lastSplit != lineStart) {
                    // An '@' stays as the line's last character, while a space break is dropped,
                    // because the next line starts just after the split point.
                    lines.addElement(new String(ch, lineStart, lastSplit - lineStart + ((ch[lastSplit] == '@')?1:0)));
                    lineStart = lastSplit + 1;
                    lastSplit = lineStart;
                } else {
                    if (ch_index + 1 < ch.length) {
                        // These marks may overflow the width rather than start a line alone.
                        // lineWidth keeps growing, so the next character forces the break, and at
                        // the text's last character a break is made instead.
                        if (ch[ch_index] == '.') { ch_index++;  continue; }
                        if (ch[ch_index] == ',') { ch_index++;  continue; }
                        if (ch[ch_index] == '!') { ch_index++;  continue; }
                        if (ch[ch_index] == '?') { ch_index++;  continue; }
                        if (ch[ch_index] == ')') { ch_index++;  continue; }
                        if (ch[ch_index] == ';') { ch_index++;  continue; }
                        if (ch[ch_index] == ':') { ch_index++;  continue; }
                    }

                    // Mid-word break: the character that crossed the width starts the next line.
                    lines.addElement(new String(ch, lineStart, ch_index - lineStart));
                    lineStart = ch_index;
                    lastSplit = ch_index;
                }

                lineWidth = 0;
                // Re-measures the characters already carried into the new line, from its start
                // through the current one, so the next width test includes them.
                for (int i = lineStart; i <= ch_index; i++)  {
                    lineWidth += ch_len[i];
                }

                ch_index++;
            } else ch_index++;
        }

        // Adds the unfinished last line; text that ends in a newline adds no trailing empty line.
        if (lineStart < str.length())  lines.addElement(new String(ch, lineStart, ch.length - lineStart));

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) result[i] = (String) lines.elementAt(i);
        lines.removeAllElements();

        return result;
    }

    // Wraps text to lines of the given pixel width using a system font
    private static String[] wrapText(String str, int width, Font font) {
        if (str == null) return null;

        // Uses the same line breaking as wrapTextBySize, but measures with the given system font
        // and breaks only at spaces and newlines; '@' is an ordinary character here.
        Vector lines = new Vector((str.length() / (width / font.charWidth('W'))), 10);
        int lineWidth = 0;
        int lineStart = 0;
        int lastSplit = 0;
        int ch_index = 0;

        char[] ch = str.toCharArray();
        char c;
        byte ch_len[] = new byte[ch.length];

        byte len_cache[][] = new byte[256][];

        byte[] len_cache_row;

        for (int i = 0; i < ch.length; i++) {
            c = ch[i];

            len_cache_row = len_cache[c >> 8];
            if (len_cache_row == null) {
                len_cache[c >> 8] = len_cache_row = new byte[256];
            }

            c &= 0xFF;

            if (len_cache_row[c] == 0) {
                len_cache_row[c] = (byte) font.charWidth(ch[i]);
            }

            ch_len[i] = len_cache_row[c];
        }

        while (ch_index < ch.length) {
            c = ch[ch_index];

            if (c == '\n') {
                lines.addElement(new String(ch, lineStart, ch_index - lineStart));
                ch_index++;
                lastSplit = ch_index;
                lineStart = ch_index;
                lineWidth = 0;
                continue;
            }
            if (c == ' ') lastSplit = ch_index;
            lineWidth += ch_len[ch_index];

            if (lineWidth >= width) {
                if (lastSplit != lineStart) {
                    lines.addElement(new String(ch, lineStart, lastSplit - lineStart));
                    lineStart = lastSplit + 1;
                    lastSplit = lineStart;
                } else {
                    if (ch_index + 1 < ch.length) {
                        if (ch[ch_index] == '.') { ch_index++;  continue; }
                        if (ch[ch_index] == ',') { ch_index++;  continue; }
                        if (ch[ch_index] == '!') { ch_index++;  continue; }
                        if (ch[ch_index] == '?') { ch_index++;  continue; }
                        if (ch[ch_index] == ')') { ch_index++;  continue; }
                        if (ch[ch_index] == ';') { ch_index++;  continue; }
                        if (ch[ch_index] == ':') { ch_index++;  continue; }
                    }

                    lines.addElement(new String(ch, lineStart, ch_index - lineStart));
                    lineStart = ch_index;
                    lastSplit = ch_index;
                }

                lineWidth = 0;
                for (int i = lineStart; i <= ch_index; i++) {
                    lineWidth += ch_len[i];
                }
                ch_index++;
            } else ch_index++;
        }

        if (lineStart < str.length()) lines.addElement(new String(ch, lineStart, ch.length - lineStart));

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) result[i] = (String) lines.elementAt(i);
        lines.removeAllElements();

        return result;
    }

    // Render screen buffer
    public final void paint(Graphics graphics) {
        // Advances the key edges on repaint frames, the counterpart of the else branch in run();
        // the pending release handling at the end mirrors that branch too.
        justPressed = ~prevKeyState & keyState;    // Find keys just pressed
        justReleased = prevKeyState & ~keyState;   // Find keys just released
        prevKeyState = keyState;

        if (graphics != null) {
            // Drawing is limited to the 176×204 area that all layout in this class assumes.
            graphics.setClip(0, 0, 176, 204);
            graphics.clipRect(0, 0, 176, 204);

            // A paused canvas still runs the key bookkeeping but draws nothing.
            if (!paused) {
                paintScreen(graphics);
            }
        }

        if (pendingReleases != 0) {
            keyState = 0;
        }
        pendingReleases = 0;
    }

    // Set soft key labels
    public static void setHints(String rightHint, String leftHint) {
        // The first argument is the right hint and the second the left one. A null hint is not
        // drawn, and the change is shown through the requested repaint.
        MainCanvas.leftHint = leftHint;
        MainCanvas.rightHint = rightHint;
        repaintRequested = true;
    }

    // Load application parameters
    private static final void loadSettings() {
        // Reads record 1 of "pj31": a sound flag, then the layout read by readSettings, and an
        // empty store leaves every default in place. The current values are then written back, so
        // the store exists afterwards. An exception is printed and ends the load, which also skips
        // that write.
        System.out.println("loadParams");

        try {
            RecordStore record_store;
            record_store = RecordStore.openRecordStore("pj31", true);

            if (record_store.getNumRecords() <= 0) {
                record_store.closeRecordStore();
            } else {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record_store.getRecord(1)));
                record_store.closeRecordStore();

                if (stream.readBoolean()) {
                    SoundManager.enable();
                } else {
                    SoundManager.disable();
                }

                readSettings(stream);

                stream.close();
            }

            saveSettings();
        } catch (Exception e) {
            System.out.println("E:loadParams" + e.getMessage());
        }
    }

    // Save application parameters
    private static void saveSettings() {
        // Serializes everything before touching the store, then deletes and recreates "pj31" so it
        // holds a single record. After a successful delete the new store is empty, so addRecord
        // runs and the record gets ID 1, the ID loadSettings reads; if the delete failed, record 1
        // is overwritten instead.
        System.out.println("saveParams");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);

        try {
            stream.writeBoolean(SoundManager.isEnabled());
            writeSettings(stream);

            byte[] data = buffer.toByteArray();
            stream.close();

            try {
                // Deleting a store that does not exist yet, as on first run, throws and is
                // ignored.
                RecordStore.deleteRecordStore("pj31");
            } catch (Exception ignored) {}

            RecordStore record_store;
            record_store = RecordStore.openRecordStore("pj31", true);

            if (record_store != null) {
                if (record_store.getNumRecords() > 0) {
                    record_store.setRecord(1, data, 0, data.length);
                } else {
                    record_store.addRecord(data, 0, data.length);
                }
                record_store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("E:saveParams" + e.getMessage());
        }

    }

    // Helper: Read data file into the buffer (for image data)
    private static boolean loadResource(byte[] data, String prefix) {
        // Reads the resource from its first byte.
        return readResource(data, prefix, 0);
    }

    /**
     * Reads the resource "/" + prefix into data, starting offset bytes into the file and filling
     * at most data.length bytes. It returns true after closing the stream even when the file was
     * shorter than the buffer, leaving the rest of data untouched; a missing resource or a read
     * error returns false.
     */
    public static boolean readResource(byte[] data, String prefix, int offset) {
        try {
            InputStream stream = prefix.getClass().getResourceAsStream("/" + prefix);

            // skip may skip fewer bytes than asked, so it repeats until the whole offset is
            // consumed.
            while (offset > 0) {
                offset -= stream.skip(offset);
            }

            int bytes_total = 0;
            int bytes_read;

            do {
                bytes_read = stream.read(data, bytes_total, data.length - bytes_total);

                // Stops at end of stream; a single read that returns the full buffer length has
                // already filled data, so it stops as well.
                if (bytes_read < 0 || bytes_read >= data.length) {
                    break;
                }
                bytes_total += bytes_read;

                // Buffer is full
                if (bytes_total >= data.length) {
                    break;
                }
            } while (true);

            stream.close();
            return true;
        } catch (Exception ignored) {}

        return false;
    }

    // Cuts an image out of resource file "d" + id, from the given offset and length of its bytes.
    // The file stays loaded while the same id is requested.
    public static final Image loadImage(int offset, int length, int id) {
        // Requesting another id drops the cached file and reads the new one, so alternating
        // between files reloads them each time.
        if (loadedImageId != id) {
            imageBytes = null; // Purge old data
            imageBytes = new byte[imageSizes[id]]; // Get size of the new file
            loadResource(imageBytes, "d" + (id));
            loadedImageId = id;
        }

        // Decodes length bytes at offset in the cached file; for example, loadImage(600, 14299, 0)
        // decodes bytes 600 to 14898 of d0.
        try {
            // A failed decode returns null.
            return Image.createImage(imageBytes, offset, length);
        } catch (Exception e) {
            System.out.println("E loadImage2: " + offset + "|" + length);
        }
        return null;
    }

    /**
     * Empty: no commands are added in this class, and input arrives through the key callbacks.
     */
    public final void commandAction(Command command, Displayable displayable) {}

    /**
     * Also drops the splash and logo images. Every name starts as the default string 40, the same
     * default readSettings and writeSettings use when playerNames is null.
     */
    private static void initNames() {
        splashImage = null;
        logoImage = null;
        playerNames = new String[scores.length];

        for (int i = 0; i < scores.length; i++) {
            playerNames[i] = StringTable.strings[40];
        }
    }

    //--------------------------------- Screen update code ----------------------------------------------------

    private static void gotoScreen(int newScreen, String rightHint, String leftHint) {
        // On the next frame the new screen's update sees stepIndex 0 and runs its setup. The
        // repaint requested here is painted first, still at step 0, so many paint methods draw
        // nothing or a loading frame at that step. screenState -1 stops run().
        screenState = newScreen;
        stepIndex = 0; // Restart the screen's init step
        repaintRequested = true;
        setHints(rightHint, leftHint);
    }

    private final void updateScreen(int frameTime) {
        // State numbers follow the screenState Javadoc; an unknown state does nothing.
        switch (screenState) {
            case 0:
                updateTitle();
                break;
            case 1:
                updateSplash(frameTime);
                break;
            case 2:
                updateIntro(frameTime);
                break;
            case 3:
                updateMainMenu();
                break;
            case 4:
                updateLoadMenu();
                break;
            case 5:
                updatePages();
                break;
            case 6:
                updateCredits();
                break;
            case 7:
                updateSettings();
                break;
            case 8:
                updateScores();
                break;
            case 9:
                updateExit();
                break;
            case 10:
                updateBattle(frameTime);
                break;
            case 11:
                updateOptions();
                break;
            case 12:
                updateStageSelect();
                break;
            case 13:
                updateReset();
                break;
        }
    }

    // -----[Screen mode]-----

    private static void updateSplash(int frameTime) {
        // The first call cuts the splash image from bytes 0 to 599 of file 0 and starts a 3000 ms
        // timer. Later calls count the timer down by each frame's duration, then set the status
        // label and move to the intro.
        if (splashImage == null) {
            splashImage = loadImage(0, 600, 0);
            splashTimer = 3000;
            repaintRequested = true;
            return;
        }

        splashTimer -= frameTime;

        if (splashTimer > 0) {
            return;
        }

        splashImage = null;
        statusLabel = new LocalizedText(StringTable.strings[29], 1);
        gotoScreen(2, null, null);
    }

    private final void updateTitle() {
        // Step 0 wraps the title text with the system font. Step 1 waits for the fire mask (step
        // 2, sound on) or the 0x20 key (step 3, sound off). The repaint requested on that choice
        // shows string 53 instead of the text, because paintTitle draws the text only at step 1.
        if (stepIndex == 0) {
            splashImage = null;
            stepIndex++;
            scrollPos = 0;

            setHints(StringTable.strings[51], StringTable.strings[52]);
            introLines = wrapText(StringTable.strings[48], columnWidth, font);
            repaintRequested = true;
            return;
        }

        if (stepIndex == 1) {
            if ((justPressed & 0x1090) != 0) {
                stepIndex = 2;
                setHints(null, null);
                repaintRequested = true;
                return;
            }

            if ((justPressed & 0x20) != 0) {
                stepIndex = 3;
                setHints(null, null);
                repaintRequested = true;
                return;
            }
        } else if (stepIndex == 2 || stepIndex == 3) {
            // Runs on the frame after the choice. Loading may set sound from the stored flag, but
            // the choice made on this screen overrides it; loadSettings has already written the
            // settings back at this point.
            loadSettings();
            SoundManager.init();

            if (stepIndex == 2)  SoundManager.enable();
            else                 SoundManager.disable();

            introLines = null;
            stepIndex = 5;
            gotoScreen(1, null, null);
        }
    }


    /**
     * Step 0 shows the logo for 3000 ms, then loads the menu frame images and derives the shared
     * layout. Step 1 repaints every frame so introLabel blinks, and waits for the digit 5 key
     * (0x1000) alone.
     */
    private final void updateIntro(int frameTime) {
        if (stepIndex == 0) {
            // Show logo
            if (logoImage == null) {
                logoImage = loadImage(600, 14299, 0);
                splashTimer = 3000;
                soundStarted = false;
                repaintRequested = true;
                return;
            }

            // splashTimer is still 3000 on the second call because it is lowered after this test,
            // so the track starts on the third call, after the logo has been painted.
            if (!soundStarted && splashTimer != 3000) {
                SoundManager.playTrack(0);
                soundStarted = true;
            }

            splashTimer -= frameTime;
            if (splashTimer > 0) return;
            splashImage = null;

            // Load main menu resources
            tileImage = loadImage(17468, 958, 0);
            edgeImage = loadImage(18426, 142, 0);
            buttonCapImage = loadImage(18568, 158, 0);
            titleImage = loadImage(18726, 1443, 0);
            rowImage = loadImage(20169, 1782, 0);
            footerImage = loadImage(21951, 1285, 0);

            // For example, with a 30 px title, a 20 px footer and 25 px rows: rowCount = (204 - 30
            // - 20 - 7) / 25 = 5, and menuTop = (197 - 30 - 20 - 125) / 2 = 11, which centres the
            // frame vertically.
            rowCount = (204 - titleImage.getHeight() - footerImage.getHeight() - 7) / rowImage.getHeight();
            menuTop = (197 - titleImage.getHeight() - footerImage.getHeight() - rowImage.getHeight() * rowCount) / 2;
            menuLeft = (176 - rowImage.getWidth()) / 2;

            // Text wraps to 7/8 of a row, and the score rank column ends one sixth of a row in
            // from its left edge.
            columnWidth = 7 * rowImage.getWidth() / 8;
            valueColumnX = menuLeft + (rowImage.getWidth() / 6);

            introLabel = new LocalizedText(StringTable.strings[50], 1);

            repaintRequested = true;

            stepIndex++;
            return;
        }

        repaintRequested = true;

        // Fire event to next screen
        if ((justPressed & 0x1000) != 0) {
            gotoScreen(3, StringTable.strings[3], null);
            // statusLabel and introLabel are only needed by the intro, so they are released when
            // leaving it.
            statusLabel = null;
            introLabel = null;
        }
    }

    private final void updateMainMenu() {
        // Step 0 drops the intro images. Afterwards up and down wrap the selection, and fire opens
        // the screen chosen through the order of mainMenuLabels.
        if (stepIndex == 0) {
            splashImage = null;
            logoImage = null;
            introLabel = null;
            stepIndex++;
            repaintRequested = true;
            return;
        }

        // Scroll menu up
        if ((justPressed & 0x201) != 0) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = mainMenuCount - 1;
            }
            repaintRequested = true;
            return;
        }

        // Scroll menu down
        if ((justPressed & 0x8002) != 0) {
            menuSelection++;
            if (menuSelection >= mainMenuCount) {
                menuSelection = 0;
            }
            repaintRequested = true;
            return;
        }

        // Fire event to next screen
        if ((justPressed & 0x1090) != 0) {
            switch (menuSelection) {
            case 0:
                // With no saved game and maxLevel 0, the load menu is skipped.
                if (!hasSave && maxLevel == 0) {
                    gotoScreen(10, null, null);
                } else {
                    gotoScreen(4, StringTable.strings[3], StringTable.strings[4]);
                }
                break;
            case 1:
                gotoScreen(5, null, StringTable.strings[4]);
                break;
            case 2:
                gotoScreen(7, StringTable.strings[5], StringTable.strings[4]);
                break;
            case 3:
                // The score screen gets its right hint only when the top score is above 10.
                gotoScreen(8, (scores[0] > 10) ? StringTable.strings[8] : null, StringTable.strings[4]);
                break;
            case 4:
                gotoScreen(12, null, StringTable.strings[4]);
                break;
            case 5:
                gotoScreen(6, null, StringTable.strings[4]);
                break;
            case 6:
                gotoScreen(9, StringTable.strings[6], StringTable.strings[7]);
                break;
            }

            repaintRequested = true;
        }
    }


    private static void updateExit() {
        // Setup wraps string 21 and sets the hints. Fire releases sound and switches to -1, which
        // ends run(), saves the settings and destroys the MIDlet; back returns to the main menu.
        if (stepIndex == 0) {
            stepIndex++;
            scrollPos = 0;

            exitLines = wrapTextBySize(StringTable.strings[21], columnWidth, 2);

            setHints(StringTable.strings[6], StringTable.strings[7]);
            return;
        }

        // Pages the text ten lines at a time, the same count paintExit draws.
        scrollList(exitLines, 10);

        // Exit
        if ((justPressed & 0x1090) != 0) {
            exitLines = null;
            SoundManager.pause();
            SoundManager.release();
            gotoScreen(-1, null, null);
        }

        // Back
        if ((justPressed & 0x20) != 0) {
            exitLines = null;
            gotoScreen(3, StringTable.strings[3], null);
        }
    }


    private static void updatePages() {
        // Setup loads two images from file 1 for the "#0" and "#1" lines, wraps string 22 and
        // splits it into pages; later frames move between pages with up and down.
        if (stepIndex == 0) {
            pageImages = new Image[2];

            pageImages[0] = loadImage(815, 269, 1);
            pageImages[1] = loadImage(1322, 251, 1);

            pageLines = wrapTextBySize(StringTable.strings[22], columnWidth, 2);

            // Lines per page come from the row area minus half an arrow image and 8 px, at 11 px
            // per line; for example, 5 rows of 25 px with a 20 px arrow give (125 - 10 - 8) / 11 =
            // 9.
            linesPerPage = (rowCount * rowImage.getHeight() - buttonCapImage.getHeight() / 2 - 6 - 2) / 11;

            pageStarts = paginateText(pageLines, pageImages, 2, linesPerPage);
            stepIndex++;
            scrollPos = 0;
            repaintRequested = true;
            return;
        }

        scrollPaged(pageLines, pageStarts);

        // Back
        if ((justPressed & 0x20) != 0) {
            pageLines = null;
            pageStarts = null;

            if (pageImages != null) {
                for (int i = 0; i < pageImages.length; i++) {
                    pageImages[i] = null;
                }
            }
            pageImages = null;

            gotoScreen(3, StringTable.strings[3], null);
        }
    }

    private static void updateCredits() {
        if (stepIndex == 0) {
            // Strings 23 and 24 are joined and transliterated before wrapping, and the app version
            // is appended to the second wrapped line.
            creditLines = wrapTextBySize(LocalizedText.transliterate(StringTable.strings[23] + StringTable.strings[24]), columnWidth, 2);
            if (creditLines != null && creditLines[1] != null) {
                creditLines[1] += GMidlet.appVersion;
            }

            // For example, 5 rows of 25 px give (125 - 3) / 11 = 11 lines without arrows.
            linesPerPage = (rowImage.getHeight() * rowCount - 3) / 11;

            scrollable = false;

            // Leave room for the scroll arrows when the text does not fit
            if (linesPerPage < creditLines.length) {
                scrollable = true;
                linesPerPage = (rowImage.getHeight() * rowCount - 2 - buttonCapImage.getHeight() / 2 - 3) / 11;
            }

            repaintRequested = true;
            scrollPos = 0;
            stepIndex++;
            return;
        }

        scrollList(creditLines, linesPerPage);

        // Back
        if ((justPressed & 0x20) != 0) {
            creditLines = null;
            pageStarts = null;
            gotoScreen(3, StringTable.strings[3], null);
        }
    }

    // Game settings
    private final void updateSettings() {
        // Fire changes the selected setting in memory only; it reaches the record store the next
        // time the settings are saved.
        if (stepIndex == 0) {
            stepIndex++;
            repaintRequested = true;
            return;
        }

        // Scroll menu up
        if ((justPressed & 0x201) != 0) {
            settingsSelection--;
            if (settingsSelection < 0) {
                // Only three rows are selectable: sound, difficulty and hints.
                settingsSelection = 2;
            }
            repaintRequested = true;
            return;
        }

        // Scroll menu down
        if ((justPressed & 0x8002) != 0) {
            settingsSelection++;
            if (settingsSelection >= 3) {
                settingsSelection = 0;
            }
            repaintRequested = true;
            return;
        }

        if ((justPressed & 0x1090) != 0) {
            switch (settingsSelection) {
            case 0:
                if (SoundManager.isEnabled()) SoundManager.disable();
                else 							SoundManager.enable();
                // Turning sound on starts track 0 immediately.
                if (SoundManager.isEnabled()) SoundManager.playTrack(0);
                break;
            case 1:
                difficulty++;
                if (difficulty > 2) {
                    difficulty = 0;
                }
                break;
            case 2:
                hintsOn ^= true;
                break;
            }
            repaintRequested = true;
        }

        if ((justPressed & 0x20) != 0) {
            gotoScreen(3, StringTable.strings[3], null);
        }
    }

    private final void updateLoadMenu() {
        // Without a save there is only the level picker, so saveSelection stays 0; with a save,
        // row 0 continues and row 1 picks a level. Up and down do not return early, so fire is
        // still checked in the same frame.
        if (stepIndex == 0) {
            stepIndex++;
            saveSelection = 0;
            repaintRequested = true;
            return;
        }

        //Select new game/continue
        if (hasSave) {
            // Scroll menu up
            if ((justPressed & 0x201) != 0) {
                saveSelection--;
                if (saveSelection < 0) {
                    saveSelection = 1;
                }
                repaintRequested = true;
            }

            // Scroll menu down
            if ((justPressed & 0x8002) != 0) {
                saveSelection++;
                if (saveSelection >= 2) {
                    saveSelection = 0;
                }
                repaintRequested = true;
            }
        }

        // Select save
        if (saveSelection == 0 && !hasSave || saveSelection == 1 && hasSave) {
            // Scroll cursor left
            if ((justPressed & 0x804) != 0) {
                // Left wraps from 0 to maxLevel and right wraps past maxLevel to 0, and the value
                // 20 is skipped either way. With maxLevel 20 the cursor runs 0 to 19: left from 0
                // gives 20, which becomes 19.
                cursor--;
                if (cursor < 0) {
                    cursor = maxLevel;
                }
                if (cursor == 20) {
                    cursor = 19;
                }

                repaintRequested = true;
            }

            // Scroll cursor right
            if ((justPressed & 0x2008) != 0) {
                cursor++;
                if (cursor > maxLevel) {
                    cursor = 0;
                }
                if (cursor == 20) {
                    cursor = 0;
                }
                repaintRequested = true;
            }

            if ((justPressed & 0x1090) != 0) {
                // Starting a chosen level over an existing save goes through the confirmation
                // screen first.
                if (hasSave) {
                    // Show dialogue
                    gotoScreen(11, StringTable.strings[6], StringTable.strings[7]);
                } else {
                    gotoScreen(10, null, null);
                }
            }
        } else if ((justPressed & 0x1090) != 0) {
            // Fire on the Continue row starts the battle with hasSave still true, so updateBattle
            // marks the game intro as shown.
            gotoScreen(10, null, null);
        }

        // Back
        if ((justPressed & 0x20) != 0) {
            gotoScreen(3, StringTable.strings[3], null);
        }
    }

    private static void updateScores() {
        // Setup turns scores into display strings, with values below 10 shown as dashes and ranks
        // numbered from 1; a score of 25 in first place gives "1." and "25". Fire opens the reset
        // confirmation, back returns to the main menu, and both drop the built columns.
        if (stepIndex == 0) {
            scoreColumn = new String[scores.length];
            rankColumn = new String[scores.length];

            for (int i = 0; i < scores.length; i++) {
                scoreColumn[i] = (scores[i] < 10) ? "-----" : ("" + scores[i]);
                rankColumn[i] = (i + 1) + ".";
            }

            linesPerPage = (rowImage.getHeight() * rowCount - 3) / 11;
            scrollable = false;

            if (linesPerPage < scores.length) {
                scrollable = true;
                linesPerPage = (rowImage.getHeight() * rowCount - 2 - buttonCapImage.getHeight() / 2 - 3) / 11;
            }

            repaintRequested = true;
            scrollPos = 0;
            stepIndex++;
            return;
        }

        scrollList(scoreColumn, linesPerPage);
        scrollList(rankColumn, linesPerPage);
        scrollList(playerNames, linesPerPage);

        // Back
        if ((justPressed & 0x20) != 0) {
            gotoScreen(3, StringTable.strings[3], null);

            scoreColumn = null;
            rankColumn = null;
        }

        // Reset
        if ((justPressed & 0x1090) != 0) {
            gotoScreen(13, StringTable.strings[6], StringTable.strings[7]);

            scoreColumn = null;
            rankColumn = null;
        }
    }

    private static void updateReset() {
        // Setup wraps string 21's counterpart, string 91, and uses string 41 as the title. Fire
        // clears the progress, the save flag and all scores, drops playerNames and saves, so
        // writeSettings refills every name with the default; the score screen then reopens without
        // its reset hint.
        if (stepIndex == 0) {
            resetLines = wrapTextBySize(StringTable.strings[91], columnWidth, 2);
            detailLabel = new LocalizedText(StringTable.strings[41], 0);
            stepIndex++;
            repaintRequested = true;
            return;
        }

        // Reset
        if ((justPressed & 0x1090) != 0) {
            System.out.println("STEP 1");
            detailLabel = null;
            resetLines = null;

            System.out.println("STEP 2");
            maxLevel = 0;
            cursor = 0;
            hasSave = false;

            playerNames = null;

            for (int i = 0; i < scores.length; i++) {
                scores[i] = 0;
            }

            saveSettings();
            gotoScreen(8, null, StringTable.strings[4]);
        }

        // Back
        if ((justPressed & 0x20) != 0) {
            detailLabel = null;
            resetLines = null;
            gotoScreen(8, StringTable.strings[8], StringTable.strings[4]);
        }
    }

    private static void updateStageSelect() {
        // Setup loads levelCount + 1 stage images from file 1, using consecutive offset and length
        // pairs of GameScreen.levelSourceRects, and detailLabel shows the 1-based stage number.
        // scrollPos runs 0 to 19: up stops at 0 without a repaint, and down stops at 19.
        if (stepIndex == 0) {
            pageImages = new Image[GameScreen.levelCount + 1];

            for (int i = 0; i < GameScreen.levelCount + 1; i++) {
                pageImages[i] = loadImage(GameScreen.levelSourceRects[i * 2], GameScreen.levelSourceRects[i * 2 + 1], 1);
            }

            scrollPos = 0;

            detailLabel = null;
            detailLabel = new LocalizedText("" + (scrollPos + 1), 2);

            stepIndex++;
            repaintRequested = true;
            return;
        }

        // Scroll up
        if ((justPressed & 0x201) != 0) {
            scrollPos--;
            if (scrollPos < 0) {
                scrollPos = 0;
            } else {
                repaintRequested = true;
                detailLabel = null;
                detailLabel = new LocalizedText("" + (scrollPos + 1), 2);
            }
        } else if ((justPressed & 0x8002) != 0 && scrollPos + 1 < 20) {
            scrollPos++;
            repaintRequested = true;
            detailLabel = null;
            detailLabel = new LocalizedText("" + (scrollPos + 1), 2);
        }

        // Back
        if ((justPressed & 0x20) != 0) {
            pageLines = null;
            pageStarts = null;

            if (pageImages != null) {
                for (int i = 0; i < pageImages.length; i++) {
                    pageImages[i] = null;
                }
            }

            pageImages = null;
            gotoScreen(3, StringTable.strings[3], null);
        }
    }

    private final void updateBattle(int frameTime) {
        // Step 0 pauses menu sound, creates the GameScreen and starts it on its own thread.
        // Afterwards each frame passes the frame time, held keys and new presses to it, and
        // repaints when it returns true. GameScreen.state 5 ends the battle and returns to the
        // main menu with track 0.
        if (stepIndex == 0) {
            stepIndex++;
            SoundManager.pause();
            System.gc();
            battleEngine = new GameScreen(this);
            // A stored save marks the game intro as already shown.
            GameScreen.introShown = hasSave;
            new Thread(battleEngine).start();

            setHints(null, null);

            repaintRequested = true;
            return;
        }

        if (battleEngine.update(frameTime, keyState, justPressed)) {
            repaintRequested = true;
        }

        // Battle screen requested to exit
        if (GameScreen.state == 5) {
            battleEngine = null;
            System.gc();
            SoundManager.playTrack(0);

            gotoScreen(3, StringTable.strings[3], null);
            repaintRequested = true;
        }
    }

    // -----[In-game screen mode]-----

    public final boolean handlePauseInput() {
        // Scroll up
        if ((justPressed & 0x201) != 0) {
            // Returns true whenever input moved or acted on the pause menu. The selection wraps
            // over pauseMenuLabels, and fire either resumes the game (0) or shuts the battle
            // engine down (1).
            pauseSelection--;
            if (pauseSelection < 0) {
                pauseSelection = pauseMenuLabels.length - 1;
            }
            return true;
        }

        if ((justPressed & 0x8002) != 0) {
            pauseSelection++;
            if (pauseSelection >= pauseMenuLabels.length) {
                pauseSelection = 0;
            }
            return true;
        }

        if ((justPressed & 0x1090) != 0) {
            switch (pauseSelection) {
            case 0:
                GameScreen.resume();
                break;
            case 1:
                battleEngine.shutdown();
                break;
            }
            return true;
        }

        return false;
    }

    public static final boolean scrollOptions() {
        // Pages optionLines four lines at a time and reports whether scrollPos moved, so a caller
        // can repaint only then.
        int prevLine = scrollPos;
        scrollList(optionLines, 4);

        if (prevLine != scrollPos) {
            return true;
        }
        return false;
    }

    private static void updateOptions() {
        // New game confirmation: back returns to the load menu, and fire clears hasSave, sets
        // GameScreen.progress to 0 and starts the battle.
        if (stepIndex == 0) {
            optionLines = wrapTextBySize(StringTable.strings[44], columnWidth, 2);
            repaintRequested = true;

            scrollPos = 0;
            stepIndex++;
            return;
        }

        scrollList(optionLines, 4);

        // Cancel
        if ((justPressed & 0x20) != 0) {
            optionLines = null;
            repaintRequested = true;
            gotoScreen(4, StringTable.strings[3], StringTable.strings[4]);
            return;
        }

        // New Game
        if ((justPressed & 0x1090) != 0) {
            optionLines = null;
            hasSave = false;
            GameScreen.progress = 0;
            gotoScreen(10, null, null);
            repaintRequested = true;
        }
    }

    // Scroll a list by a page of the given size
    private static void scrollList(String[] listLines, int linesPerPage) {
        // Moves scrollPos by whole pages: up by linesPerPage down to 0, and down only while lines
        // remain past the current page. With 25 lines and pages of 10 it goes 0, 10, 20 and stops
        // there, since 30 is past 25. A list that fits on its first page ignores the keys.
        if (listLines == null) {
            return;
        }
        if (scrollPos == 0 && scrollPos + linesPerPage >= listLines.length) {
            return;
        }

        // Scroll up
        if ((justPressed & 0x201) != 0) {

            scrollPos -= linesPerPage;

            // Up from the first page clamps to 0 without a repaint.
            if (scrollPos < 0) {
                scrollPos = 0;
            } else {
                repaintRequested = true;
            }
        } else if ((justPressed & 0x8002) != 0) { // Scroll down
            if (scrollPos + linesPerPage < listLines.length) {
                scrollPos += linesPerPage;
                repaintRequested = true;
            }
        }
    }

    // Scroll page by page through precomputed page starts
    private static void scrollPaged(String[] listLines, int[] pageStarts) {
        // Here scrollPos is a page index: with n + 1 entries in pageStarts the last page is n - 1,
        // hence length - 2. Without pages it falls back to ten-line scrolling, and both keys
        // request a repaint even at the ends.
        if (listLines == null) {
            return;
        }
        if (pageStarts == null) {
            scrollList(listLines, 10);
            return;
        }

        if ((justPressed & 0x201) != 0) {
            scrollPos--;
            if (scrollPos < 0) {
                scrollPos = 0;
            }
            repaintRequested = true;
        }

        if ((justPressed & 0x8002) != 0) {
            if (scrollPos < pageStarts.length - 2) {
                scrollPos++;
            }
            repaintRequested = true;
        }
    }

    //----------------------------------Support code-----------------------------------------------------------
    // Splits lines into pages and returns the first line index of each page; a "#n" line stands for image n
    private static int[] paginateText(String[] items, Image[] imgs, int textSize, int linesPerPage) {
        // Returns null if either array is null; otherwise it returns the first item of each page
        // followed by one end index.
        if (imgs == null || items == null) return null;

        // Holds up to one entry per item; unused slots stay -1 and mark where the result is cut.
        int[] firstRows = new int[items.length];
        for (int i = 0; i < firstRows.length; i++) firstRows[i] = -1;

        int pageNum = 0;
        firstRows[pageNum] = 0;

        int lineCount = 0;
        int lineCountImg = 0;
        int imageLines = 0;

        int imagesFound = 0;

        for (int i = 0; i < items.length; i++) {
            // A non-empty line counts as one line. A "#n" line with a loaded image counts as the
            // image height in line steps, rounded up, and an unknown or unloaded image counts as
            // one line. Null and empty items add no lines.
            if (items[i] != null && items[i].length() > 0) {
                // Special symbol
                if (items[i].charAt(0) == '#') {
                    int imgIndex = Integer.parseInt(items[i].substring(1, 2));

                    if (imgIndex >= 0 && imgIndex < imgs.length) {
                        if (imgs[imgIndex] != null) {
                            // For example, a 30 px image with a 14 px line step takes 30 / 14 = 2
                            // steps plus 1 for the remainder, so 3 lines.
                            lineCountImg  = (imgs[imgIndex].getHeight() / (3 + LocalizedText.lineHeight(textSize)));

                            if (imgs[imgIndex].getHeight() % (3 + LocalizedText.lineHeight(textSize)) > 0) {
                                lineCountImg++;
                            }
                            imagesFound++;
                        } else {
                            lineCount++;
                        }
                    } else {
                        lineCount++;
                    }
                } else {
                    lineCount++;
                }
            }

            // imageLines carries the image lines of earlier items on this page, so lineCount minus
            // lineCountImg minus imageLines is the number of text items; adding imagesFound gives
            // the number of items on the page.
            lineCount += lineCountImg;

            // An exactly filled page ends after this item, so the next page starts at this page's
            // start plus its item count.
            if (lineCount == linesPerPage) {
                firstRows[pageNum + 1] = lineCount - lineCountImg - imageLines + firstRows[pageNum] + imagesFound;
                pageNum++;
                lineCount = 0;
                imageLines = 0;
                lineCountImg = 0;
                imagesFound = 0;
            }

            // Only an image can push past the limit; it then moves to the next page, which starts
            // with that image and its lines already counted.
            if (lineCount > linesPerPage) {
                firstRows[pageNum + 1] = lineCount - lineCountImg - imageLines + firstRows[pageNum] + (imagesFound - 1);
                pageNum++;
                imageLines = lineCountImg;
                lineCount = lineCountImg;
                lineCountImg = 0;
                imagesFound = 1;
            }

            // Closes the last page with the item count as its end index. If the last item exactly
            // filled a page, that page's start already equals items.length, so no empty page is
            // added. For example, five text lines at two per page give {0, 2, 4, 5}.
            if (lineCount < linesPerPage && i == items.length - 1) {
                if (firstRows[pageNum] < items.length) firstRows[pageNum + 1] = items.length;

                lineCount = 0;
                imagesFound = 0;
            }

            imageLines += lineCountImg;
            lineCountImg = 0;
        }

        int count = 0;

        // Cuts the result at the first unused slot.
        for (int i = 0; i < firstRows.length; i++) {
            if (firstRows[i] == -1) {
                count = i;
                break;
            }
        }

        int[] strippedFirstRows = new int[count];

        for (int i = 0; i < strippedFirstRows.length; i++) {
            strippedFirstRows[i] = firstRows[i];
        }

        return strippedFirstRows;
    }

    // Draws the option text
    public static final void drawTextList(Graphics g, int x, int y, int anchor, int textSize, int linesPerPage) {
        if (optionLines != null) {
            drawLines(g, optionLines, x, y, anchor, textSize, linesPerPage);
        }
    }

    /**
     * Draws up to linesPerPage lines from the shared scrollPos, each 3 px plus the text line
     * height below the previous one. "#" lines and empty lines take a line's space but draw
     * nothing.
     */
    private static void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int textSize, int linesPerPage) {
        g.setClip(0, 0, 176, 204);
        // One label is reused for every line and cleared after each.
        LocalizedText label = new LocalizedText();
        for (int i = scrollPos, count = 0; (i < lines.length) && (count < linesPerPage); i++, count++) {
            if (lines[i] != null && lines[i].length() > 0) {
                // Lines starting with '#' mark images
                if (lines[i].charAt(0) != '#') {
                    label.setText(lines[i], textSize);
                    label.draw(g, x, y, anchor);
                }
            }

            y += 3 + LocalizedText.lineHeight(textSize);
            label.clear();
        }

        if (scrollPos == 0 && scrollPos + linesPerPage >= lines.length) return;

        g.setClip(0, 0, 176, 204);
    }

    // For "instructional pages"
    private static void drawPagedLines(Graphics g, String[] lines, int x, int y, int anchor, int textSize, int[] pageStarts, int linesPerPage) {
        // Draws items from pageStarts[scrollPos] up to the next page's start. A "#n" item draws
        // pageImages[n] centred at x 88 and moves y down by the image's rounded-up line count, the
        // same count paginateText uses.
        g.setClip(0, 0, 176, 204);
        LocalizedText label = new LocalizedText();

        int imgPosX = 88;

        if (pageStarts == null) {
            drawLines(g, lines, x, y, anchor, textSize, linesPerPage);
        } else {
            for (int i = pageStarts[scrollPos]; i < pageStarts[scrollPos + 1]; i++) {
                if (i >= 0 && i < lines.length && lines[i] != null && lines[i].length() > 0) {
                    if (lines[i].charAt(0) == '#') {
                        int img_index = Integer.parseInt(lines[i].substring(1, 2));

                        if (pageImages != null && img_index >= 0 && img_index < pageImages.length) {
                            if (pageImages[img_index] != null) {
                                g.drawImage(pageImages[img_index], imgPosX, y, Graphics.TOP | Graphics.HCENTER);
                                int img_line_count = (pageImages[img_index].getHeight() / (3 + LocalizedText.lineHeight(textSize)));

                                if (pageImages[img_index].getHeight() % (3 + LocalizedText.lineHeight(textSize)) > 0) {
                                    img_line_count++;
                                }

                                // One line step follows below anyway
                                if (img_line_count > 0) img_line_count--;
                                // For example, an image taking 3 lines is reduced to 2 here, and
                                // the regular step below adds the third, so y moves 3 steps in
                                // all.
                                y += img_line_count * (3 + LocalizedText.lineHeight(textSize));
                            }
                        }
                    } else {
                        label.setText(lines[i], textSize);
                        label.draw(g, x, y, anchor);
                    }
                }
                y += 3 + LocalizedText.lineHeight(textSize);
                label.clear();
            }
        }

        g.setClip(0, 0, 176, 204);
    }

    //---------------------------------------------- paint screen states ----------------------------------------------

    private final void paintScreen(Graphics graphics) {
        // State numbers match updateScreen.
        switch (screenState) {
            case 0:
                paintTitle(graphics);
                break;
            case 1:
                paintSplash(graphics);
                break;
            case 2:
                paintIntro(graphics);
                break;
            case 3:
                paintMainMenu(graphics);
                break;
            case 4:
                paintContinue(graphics);
                break;
            case 5:
                paintInstructionPages(graphics);
                break;
            case 6:
                paintCredits(graphics);
                break;
            case 7:
                paintSettings(graphics);
                break;
            case 8:
                paintScoreTable(graphics);
                break;
            case 9:
                paintExit(graphics);
                break;
            case 10:
                paintBattle(graphics);
                break;
            case 11:
                paintOptions(graphics);
                break;
            case 12:
                paintStage(graphics);
                break;
            case 13:
                paintReset(graphics);
                break;
        }

        // The title screen draws its hints with the system font; every other screen uses
        // LocalizedText.
        if (screenState != 0) {
            paintHints(graphics);
        } else {
            paintFallbackHints(graphics);
        }
    } // paintScreen

    private static void paintSplash(Graphics graphics) {
        // Draws a white background with the splash centred on the 176×204 area.
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(0, 0, 176, 204);

        if (splashImage != null) {
            graphics.drawImage(splashImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void paintTitle(Graphics graphics) {
        if (stepIndex == 0) { //Wait until text is wrapped
            return;
        }
        graphics.setColor(0x00FFFFFF); //clear screen
        graphics.fillRect(0, 0, 176, 204);

        graphics.setFont(font);

        int yIncrement = (font.getHeight() + 4);

        graphics.setColor(0x006B99AC);

        if (stepIndex == 1) {
            if (introLines != null) {
                // Centres the block around y 102; for example, 5 lines of 20 px start at 102 - 40
                // = 62.
                int yTemp = 102 - (yIncrement * (introLines.length >> 1));

                for (int i = 0; i < introLines.length; i++) {
                    if (introLines[i] != null) {
                        graphics.drawString(introLines[i], 88, yTemp, Graphics.TOP | Graphics.HCENTER);
                    }
                    yTemp += yIncrement;
                }
            }
        } else {
            // Shown while the settings load after the sound choice, with the text placed half a
            // line above y 102.
            graphics.drawString(StringTable.strings[53], 88, 102 - (yIncrement >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    private final void paintIntro(Graphics graphics) {
        // updateSplash sets statusLabel before switching to the intro, so it exists whenever the
        // logo is shown.
        if (logoImage != null) {
            graphics.drawImage(logoImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
            statusLabel.draw(graphics, 88, 203, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (stepIndex > 0 && introLabel != null) {
            // animTick counts paints, not milliseconds; the label shows on 6 of every 10 paints,
            // the remainders 4 to 9.
            animTick++;

            // Blinking label
            if ((animTick % 10) > 3) {
                introLabel.draw(graphics, 88, 188, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    // Fills the background with rows of tiles, each row shifted by its offset
    private static void paintTiles(Graphics g) {
        int tileIndex = 0;
        int y = 0;
        int x = 0;

        // Flip to next row in tile array (wraps to 0)
        while (y < 204) {
            // Each row starts at its tileOffsets value, which may lie left of the screen, and
            // repeats the tile until past x 176; the offsets repeat every five rows.
            x = tileOffsets[tileIndex];
            while (x < 176) {
                g.drawImage(tileImage, x, y, Graphics.LEFT | Graphics.TOP);
                x += tileImage.getWidth();
            }
            y += tileImage.getHeight();
            tileIndex++;
            if (tileIndex >= tileOffsets.length) tileIndex = 0;
        }
    }

    public final void paintPauseMenu(Graphics graphics) {
        int anchor = Graphics.TOP | Graphics.HCENTER;
        // Places a 2-row frame where the middle of a full rowCount-row frame would be; for
        // example, rowCount 5 with 25 px rows gives menuTop + 37.
        int y = menuTop + (rowCount - 2) * rowImage.getHeight() / 2;
        int cy = drawMenuFrame(graphics, y, 2);

        LocalizedText label = new LocalizedText(StringTable.strings[35], 0);
        label.draw(graphics, 88, y + titleImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        // The two labels sit 20 px apart, and starting 16 px above the frame's centre places them
        // around it; the selected one gets the edge marks.
        cy -= 16;

        for (int i = 0; i < pauseMenuLabels.length; i++) {
            pauseMenuLabels[i].draw(graphics, 88, cy, anchor); // Draw menu options

            if (pauseSelection == i) {
                drawSelectionBox(graphics, 88 - pauseMenuLabels[i].getWidth() / 2, cy, pauseMenuLabels[i].getWidth(), 13);
            }

            cy += 20;
        }
    }

    public static void paintHelp(Graphics graphics) {
        // Draws the same two-row frame with string 41 as title and the option text at four lines
        // per page, started 2.5 px per line above the centre.
        int y = menuTop + (rowCount - 2) * rowImage.getHeight() / 2;

        int cy = drawMenuFrame(graphics, y, 2);

        LocalizedText label = new LocalizedText(StringTable.strings[41], 0);
        label.draw(graphics, 88, y + titleImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        if (optionLines != null) drawLines(graphics, optionLines, 88, cy - optionLines.length *5/2, Graphics.TOP | Graphics.HCENTER, 2, 4); //Show text

    }

    public static void paintStatus(Graphics graphics) {
        // Draws a two-row frame titled string 45 when GameScreen.highScore is set and string 31
        // otherwise. The score line sits 6 px above the frame's centre, and 10 px higher again
        // when a rank line follows 20 px below it.
        int y = menuTop + (rowCount - 2) * rowImage.getHeight() / 2;

        int cy = drawMenuFrame(graphics, y, 2);

        LocalizedText label = new LocalizedText(StringTable.strings[(GameScreen.highScore) ? 45 : 31], 0);
        label.draw(graphics, 88, y + titleImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        cy -= 6;
        cy -= 20 * ((GameScreen.rank > 0) ? 1 : 0) / 2;
        label = new LocalizedText(StringTable.strings[46] + " " + GameScreen.lastScore, 0);

        label.draw(graphics, 88, cy, Graphics.TOP | Graphics.HCENTER);

        if (GameScreen.rank > 0) {
            label = new LocalizedText(StringTable.strings[49] + " " + (GameScreen.rank), 0);
            label.draw(graphics, 88, cy + 7 + 13, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static int drawMenuBase(Graphics g) {
        // Draws the full frame at menuTop with all rowCount rows, the background of every menu
        // screen.
        return drawMenuFrame(g, menuTop, rowCount);
    }

    // Draws topbar, center bar and bottom bar
    public static final int drawMenuFrame(Graphics g, int yPos, int rowCount) {
        // Title, rows and footer use slightly different x values (menuLeft - 3, menuLeft, menuLeft
        // - 4). Returns the y of the middle of the rows; for example, yPos 11, a 30 px title and 5
        // rows of 25 px give 11 + 30 + 62 = 103.
        int y = yPos;
        int leftMargin = menuLeft - 3;
        g.drawImage(titleImage, leftMargin, y, Graphics.LEFT | Graphics.TOP);
        y += titleImage.getHeight();

        // Stack empty bars
        leftMargin = menuLeft;
        for (int i = 0; i < rowCount; i++) {
            g.drawImage(rowImage, leftMargin, y, Graphics.LEFT | Graphics.TOP);
            y += rowImage.getHeight();
        }

        leftMargin = menuLeft - 4;
        g.drawImage(footerImage, leftMargin, y, Graphics.LEFT | Graphics.TOP);
        return yPos + titleImage.getHeight() + (rowImage.getHeight()* rowCount / 2);
    }

    private static void drawTopArrow(Graphics g, int y) {
        // Shows only the top half of buttonCapImage, with its top edge at y.
        int bc_w = buttonCapImage.getWidth();
        int bc_h = buttonCapImage.getHeight();

        // Draw upper half of the arrow image
        int bc_x = 88 - (bc_w >> 1);
        int bc_y = y;
        g.setClip(bc_x, bc_y, bc_w, bc_h >> 1);
        g.drawImage(buttonCapImage, bc_x, bc_y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 204);
    }

    private static void drawBottomArrow(Graphics g, int y) {
        // Shows only the bottom half of buttonCapImage, ending at y. The clip covers y - h/2 to y,
        // and the image is drawn a further half height up, so its lower half falls inside the
        // clip.
        int bc_w = buttonCapImage.getWidth();
        int bc_h = buttonCapImage.getHeight();

        // Draw lower half of the arrow image
        int bc_x = 88 - (bc_w / 2);
        int bc_y = y - (bc_h >> 1);
        g.setClip(bc_x, bc_y, bc_w, bc_h / 2);
        g.drawImage(buttonCapImage, bc_x, bc_y - bc_h / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 204);
    }

    private final void paintMainMenu(Graphics graphics) {
        // Fits as many 20 px entries as the space between the arrow positions allows, capped at
        // the entry count, and scrolls so the selection stays near the middle.
        int minY = menuTop + titleImage.getHeight();
        minY -= (buttonCapImage.getHeight() / 2);
        int maxY = menuTop + rowImage.getHeight() * (rowCount + 1) + (buttonCapImage.getHeight() / 2);

        int max_lines = ((maxY - minY) - buttonCapImage.getHeight()) - 7;
        max_lines = max_lines / 20;

        if (max_lines > mainMenuLabels.length) {
            max_lines = mainMenuLabels.length;
        }

        int list_top = 0;

        // For example, with 5 of 7 entries visible, selections 0 to 2 show from entry 0 and
        // selection 3 from entry 1, while 4 to 6 are clamped to 2 so the last page is full. Below
        // half a page the else branch always yields 0.
        if (menuSelection >= max_lines / 2) {
            list_top = menuSelection - max_lines / 2;

            if (list_top + max_lines > mainMenuCount) {
                list_top = mainMenuCount - max_lines;
            }
        } else {
            list_top = (menuSelection - max_lines / 2) <= 0 ? 0 : (menuSelection - max_lines / 2) - 1;
        }

        paintTiles(graphics);

        // Centre of the menu frame
        int y = drawMenuBase(graphics) - max_lines * 20 / 2 + 3;

        // Arrows appear only while entries are hidden above or below.
        if (list_top > 0) {
            drawTopArrow(graphics, minY);
        }

        if (list_top < mainMenuCount - max_lines) {
            drawBottomArrow(graphics, maxY);
        }

        for (int i = list_top; i < list_top + max_lines; i++) {
            mainMenuLabels[i].draw(graphics, 88, y, Graphics.TOP | Graphics.HCENTER);

            if (menuSelection == i) {
                drawSelectionBox(graphics, 88 - mainMenuLabels[i].getWidth() / 2, y, mainMenuLabels[i].getWidth(), 13);
            }
            y += 20;
        }
    }

    private static void drawSelectionBox(Graphics graphics, int cx, int cy, int w, int h) {
        // edgeImage holds a left and a right mark side by side. The left half is drawn from 4 px
        // left of the label and the right half right-anchored 3 px past its end, each by clipping
        // to half the image width; both are centred vertically on a label of height h.
        int edge_w = edgeImage.getWidth() / 2;
        int edge_h = edgeImage.getHeight();

        int x = cx - 3;
        x -= 1;
        int y = cy;

        int w_i = w;

        y -= (edgeImage.getHeight() - h) / 2;
        graphics.setClip(x, y, edge_w, edge_h);
        graphics.drawImage(edgeImage, x, y, Graphics.TOP | Graphics.LEFT);

        x = cx + w_i + 3;
        graphics.setClip(x - edge_w, y, edge_w, edge_h);
        graphics.drawImage(edgeImage, x, y, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(0, 0, 176, 204);
    }

    private static void paintOptions(Graphics graphics) {
        // Draws nothing at step 0; then the full frame, title string 41 and the confirmation text
        // in up to ten lines, started 2.5 px per line above the frame's centre.
        if (stepIndex == 0) return;

        paintTiles(graphics);

        int y = drawMenuBase(graphics);

        LocalizedText label = new LocalizedText(StringTable.strings[41], 0);
        label.draw(graphics, 88, menuTop + titleImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        if (optionLines != null) drawLines(graphics, optionLines, 88, y - optionLines.length *5/2, Graphics.TOP | Graphics.HCENTER, 2, 10);
    }

    private static void paintLoading(Graphics graphics) {
        // Draws a two-row frame with string 25 centred; paintBattle shows it before the engine
        // exists.
        paintTiles(graphics);
        int graphHeight = menuTop + (rowCount - 2) * rowImage.getHeight() / 2;
        int y = drawMenuFrame(graphics, graphHeight, 2);

        LocalizedText label = new LocalizedText(StringTable.strings[25], 0);
        label.draw(graphics, 88, y - 6, Graphics.TOP | Graphics.HCENTER);
    }

    private final void paintBattle(Graphics graphics) {

        // The repaint requested by gotoScreen happens while stepIndex is still 0, so this frame is
        // painted before updateBattle does its setup.
        if (stepIndex == 0) {
            paintLoading(graphics); // Show loading screen before the battle engine is set up
        }
        if (battleEngine != null) {
            battleEngine.paint(graphics);
        }
    }

    // Show rules
    private final void paintInstructionPages(Graphics graphics) {
        // Draws the pages title on the frame top and the current page below room for half an arrow
        // image, with arrows while earlier or later pages exist.
        if (stepIndex == 0) return;

        paintTiles(graphics);
        drawMenuBase(graphics);

        int y = menuTop + titleImage.getHeight();
        int minY = y + 2;
        int maxY = y + rowCount * rowImage.getHeight() + (buttonCapImage.getHeight() / 2);

        mainMenuLabels[1].draw(graphics, 88, y, Graphics.BOTTOM | Graphics.HCENTER);

        if (pageLines != null) drawPagedLines(graphics, pageLines, 88, minY + buttonCapImage.getHeight() / 2 + 4, Graphics.TOP | Graphics.HCENTER, 2, pageStarts, linesPerPage); //Show text

        if (scrollPos > 0) drawTopArrow(graphics, minY);

        if (pageStarts != null && scrollPos < pageStarts.length - 2) drawBottomArrow(graphics, maxY);
    }

    // Render credits listing
    private final void paintCredits(Graphics graphics) {

        if (stepIndex == 0) return;

        paintTiles(graphics);
        int center = drawMenuBase(graphics);

        int y = menuTop + titleImage.getHeight();
        mainMenuLabels[5].draw(graphics, 88, y, Graphics.BOTTOM | Graphics.HCENTER);

        int minY = 0;
        int maxY = 0;

        // Scrollable credits start under the top arrow, and a short list is centred on the frame:
        // 6 lines take 11 * 6 - 3 = 63 px, so they start 31 px above the centre.
        if (scrollable) {
            minY = y + 2;
            maxY = y + rowCount * rowImage.getHeight() + (buttonCapImage.getHeight() / 2);

            if (scrollPos > 0)                 drawTopArrow(graphics, minY);
            if (scrollPos + linesPerPage < creditLines.length) drawBottomArrow(graphics, maxY);

            y = minY + buttonCapImage.getHeight() / 2 + 4;
        } else { // Credits is short list
            y = center;
            y -= (11 * creditLines.length - 3) / 2;
        }

        if (creditLines != null) drawLines(graphics, creditLines, 88, y, Graphics.TOP | Graphics.HCENTER, 2, linesPerPage);
    }

    private final void paintSettings(Graphics graphics) {
        // Draws one label per setting row, 20 px apart from 27 px above the frame's centre, and
        // marks the row that settingsSelection points at.
        paintTiles(graphics);
        int center = drawMenuBase(graphics);
        mainMenuLabels[2].draw(graphics, 88, menuTop + titleImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        int y = center - 30 + 3;
        // Label indices: 0 or 1 by sound state, 2 + difficulty, and 5 or 6 by hints state.
        int soundLabel = SoundManager.isEnabled() ? 0 : 1;
        int hintsLabel = hintsOn ? 0 : 1;
        int selectedLabel = 0;

        switch (settingsSelection) {
            case 0:
                selectedLabel = soundLabel;
                break;
            case 1:
                selectedLabel = 2 + difficulty;
                break;
            case 2:
                selectedLabel = 5 + hintsLabel;
                break;
            default:
                break;
        }

        int selectedY = y + 20 * settingsSelection;
        settingsLabels[soundLabel].draw(graphics, 88, y, Graphics.TOP | Graphics.HCENTER);
        y += 20;
        settingsLabels[2 + difficulty].draw(graphics, 88, y, Graphics.TOP | Graphics.HCENTER);
        settingsLabels[5 + hintsLabel].draw(graphics, 88, y + 20, Graphics.TOP | Graphics.HCENTER);
        drawSelectionBox(graphics, 88 - settingsLabels[selectedLabel].getWidth() / 2, selectedY, settingsLabels[selectedLabel].getWidth(), 13);
    }

    private final void paintContinue(Graphics graphics) {
        // With a save, draws Continue and the level label 20 px apart and marks saveSelection;
        // otherwise only the level label, centred, with spaces inside the angle brackets. Levels
        // show 1-based as cursor + 1.
        if (stepIndex == 0) return;

        paintTiles(graphics);
        int center = drawMenuBase(graphics);
        mainMenuLabels[0].draw(graphics, 88, menuTop + titleImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        if (hasSave) {
            int y = center - 26 + 7;
            LocalizedText[] labels = {new LocalizedText(StringTable.strings[34], 0),
                    new LocalizedText(StringTable.strings[28] + "<" + (cursor + 1) + ">", 0)};
            labels[0].draw(graphics, 88, y, Graphics.TOP | Graphics.HCENTER);
            labels[1].draw(graphics, 88, y + 13 + 7, Graphics.TOP | Graphics.HCENTER);
            drawSelectionBox(graphics, 88 - labels[saveSelection].getWidth() / 2, y + saveSelection * 20, labels[saveSelection].getWidth(), 13);
            return;
        }

        LocalizedText label = new LocalizedText(StringTable.strings[28] + "< " + (cursor + 1) + " >", 0);
        label.draw(graphics, 88, center - 6, Graphics.TOP | Graphics.HCENTER);
    }

    private final void paintScoreTable(Graphics graphics) {
        // Three columns share y and scrollPos: ranks right-aligned at valueColumnX, names
        // left-aligned 8 px after it, and scores right-aligned at the right end of the text width,
        // 88 + columnWidth / 2.
        if (stepIndex == 0) return;

        paintTiles(graphics);
        int center = drawMenuBase(graphics);
        int top = menuTop + titleImage.getHeight();
        mainMenuLabels[3].draw(graphics, 88, top, Graphics.BOTTOM | Graphics.HCENTER);

        int y;
        if (scrollable) {
            int minY = top + 2;
            int maxY = top + rowCount * rowImage.getHeight() + (buttonCapImage.getHeight() / 2);

            if (scrollPos > 0) drawTopArrow(graphics, minY);
            if (scrollPos + linesPerPage < scores.length) drawBottomArrow(graphics, maxY);

            y = minY + buttonCapImage.getHeight() / 2 + 4;
        } else {
            y = center - (11 * scores.length - 3) / 2;
        }

        if (rankColumn != null) drawLines(graphics, rankColumn, valueColumnX, y, Graphics.TOP | Graphics.RIGHT, 2, linesPerPage);
        if (playerNames != null) drawLines(graphics, playerNames, valueColumnX + 8, y, Graphics.TOP | Graphics.LEFT, 2, linesPerPage);
        if (scoreColumn != null) drawLines(graphics, scoreColumn, 88 + columnWidth / 2, y, Graphics.TOP | Graphics.RIGHT, 2, linesPerPage);
    }

    private final void paintStage(Graphics graphics) {
        // Draws a 49 px square near x 88 with the stage number in its corner; stages at or above
        // maxLevel show string 78, the others their image. Images repeat every levelCount stages
        // and scrollPos 19 uses the extra last image; with levelCount 5, scrollPos 6 shows image
        // 1.
        int top = menuTop + titleImage.getHeight() + buttonCapImage.getHeight();
        // Centres the 49 px box vertically in the rows below the arrow.
        int boxOffset = (rowImage.getHeight() * rowCount - buttonCapImage.getHeight() - 49) / 2;

        if (stepIndex == 0) return;

        paintTiles(graphics);
        drawMenuBase(graphics);
        mainMenuLabels[4].draw(graphics, 88, top - buttonCapImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        graphics.setColor(0x0063240B);
        graphics.drawRect(64, top + boxOffset, 49, 49);
        detailLabel.draw(graphics, 66, top + boxOffset + 2, Graphics.TOP | Graphics.LEFT);

        if (scrollPos >= maxLevel) {
            LocalizedText label = new LocalizedText(StringTable.strings[78], 2);
            label.draw(graphics, 88, top + boxOffset + 24 - 4, Graphics.TOP | Graphics.HCENTER);
            label.clear();
        } else {
            int imgIndex = scrollPos < 19 ? scrollPos % GameScreen.levelCount : GameScreen.levelCount;
            if (pageImages[imgIndex] != null) {
                graphics.drawImage(pageImages[imgIndex], 88, top + boxOffset + 24, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // The arrows follow the 0 to 19 range that updateStageSelect keeps.
        if (scrollPos > 0) drawTopArrow(graphics, top - buttonCapImage.getHeight() / 2);

        if (scrollPos < 19) drawBottomArrow(graphics, top + (rowCount * rowImage.getHeight() - buttonCapImage.getHeight() / 2));
    }

    private static void paintReset(Graphics graphics) {
        // detailLabel, set in updateReset's setup, is the title; the text starts 2 px per line
        // above the frame's centre and shows up to ten lines.
        if (stepIndex == 0) return;

        paintTiles(graphics);
        int center = drawMenuBase(graphics);
        detailLabel.draw(graphics, 88, menuTop + titleImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        if (resetLines != null) drawLines(graphics, resetLines, 88, center - resetLines.length * 2, Graphics.TOP | Graphics.HCENTER, 2, 10);
    }

    private static void paintExit(Graphics graphics) {
        // Draws the exit title with the wrapped text, ten lines at a time, started 2 px per line
        // above the frame's centre.
        if (stepIndex == 0) return;

        paintTiles(graphics);
        int center = drawMenuBase(graphics);
        mainMenuLabels[6].draw(graphics, 88, menuTop + titleImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        if (exitLines != null) drawLines(graphics, exitLines, 88, center - exitLines.length * 2, Graphics.TOP | Graphics.HCENTER, 2, 10);
    }

    // Soft key labels drawn with LocalizedText
    private static void paintHints(Graphics graphics) {
        // The left hint goes to the bottom-left corner and the right hint to the bottom-right,
        // each in its own label that is cleared after drawing.
        if (leftHint != null) {
            LocalizedText label = new LocalizedText(leftHint, 1);
            label.draw(graphics, 1, 203, Graphics.BOTTOM | Graphics.LEFT);
            label.clear();
        }

        if (rightHint != null) {
            LocalizedText label = new LocalizedText(rightHint, 1);
            label.draw(graphics, 175, 203, Graphics.BOTTOM | Graphics.RIGHT);
            label.clear();
        }
    }

    // Soft key labels drawn with the system font
    private void paintFallbackHints(Graphics graphics) {
        // Uses the same corners as paintHints, 1 px further in, drawn with the system font.
        graphics.setFont(font);

        if (leftHint != null) {
            graphics.drawString(leftHint, 2, 202, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (rightHint != null) {
            graphics.drawString(rightHint, 174, 202, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void readSettings(DataInputStream stream) throws IOException {
        // Reads the fields in exactly the order writeSettings writes them, so a change to one
        // needs the same change to the other or stored records are misread. playerNames is null
        // after a score reset, so it is recreated before names are read, and savedData is read
        // only when the stored hasSave is true.
        if (playerNames == null) {
            playerNames = new String[scores.length];
            for (int i = 0; i < scores.length; i++) {
                playerNames[i] = StringTable.strings[40];
            }
        }

        for (int i = 0; i < scores.length; i++) {
            scores[i] = stream.readInt();
            playerNames[i] = stream.readUTF();
        }

        difficulty = stream.readInt();
        hintsOn = stream.readBoolean();
        maxLevel = stream.readInt();
        cursor = stream.readInt();
        hasSave = stream.readBoolean();

        if (hasSave) {
            for (int i = 0; i < savedData.length; i++) {
                savedData[i] = stream.readInt();
            }
        }
    }

    /**
     * Layout: 10 × (int score, UTF name), int difficulty, boolean hints, int maxLevel, int
     * cursor, boolean hasSave, then 73 ints only when hasSave.
     */
    private static void writeSettings(DataOutputStream stream) throws IOException {
        // playerNames is null after a score reset, so every name becomes the default string again
        // before writing.
        if (playerNames == null) {
            playerNames = new String[scores.length];
            for (int i = 0; i < scores.length; i++) {
                playerNames[i] = StringTable.strings[40];
            }
        }

        for (int i = 0; i < scores.length; i++) {
            stream.writeInt(scores[i]);
            stream.writeUTF(playerNames[i]);
        }

        stream.writeInt(difficulty);
        stream.writeBoolean(hintsOn);
        stream.writeInt(maxLevel);
        stream.writeInt(cursor);
        stream.writeBoolean(hasSave);

        if (hasSave) {
            for (int i = 0; i < savedData.length; i++) {
                stream.writeInt(savedData[i]);
            }
        }
    }

    private static void pauseBattle() {
        // Acts only while the battle screen is active and its engine exists; pause() and destroy()
        // call it.
        if (screenState == 10 && battleEngine != null) {
            battleEngine.pause();
        }
    }

    private static void resumeBattle() {
        // Like pauseBattle, acts only during battle, and resumes through the static
        // GameScreen.resume.
        if (screenState == 10 && battleEngine != null) {
            GameScreen.resume();
        }
    }
}
