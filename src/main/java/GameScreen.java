/*
 * Runs one game of an 8x8 tile-placing puzzle as a state machine: the canvas calls update() for
 * input and timing and paint() for drawing, and run() loads or releases images on a worker thread.
 * Each board square, each queued piece and the piece under the cursor is one int whose bit fields
 * hold shape, variant, a cleared flag, a redraw flag and two frame counters, and all methods share
 * these static fields. Placing a piece checks it against its four neighbours, then a full column
 * or row through it is emptied and scored. A level ends when every square carries the cleared
 * flag, and the game ends when the clock reaches zero or a fourth skip is used. Pausing copies the
 * live game into MainCanvas.savedData, which the next level start reads back when
 * MainCanvas.hasSave is set.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen implements Runnable {
  /**
   * Zero-based level index, shown to the player as level + 1; the advance logic in updatePlay
   * never raises it past 19.
   */
  public static int level = 0;
  /**
   * Set when clearing a level unlocks a new one, which sends the level-cleared screen to the bonus
   * screen instead of straight to the next level.
   */
  public static boolean bonusMode = false;
  /**
   * Seconds remaining; paintTopBar shows it as mm:ss and updatePlay ends the game when it reaches
   * zero.
   */
  public static int timeLeft = 0;
  /**
   * Milliseconds not yet turned into whole seconds of timeLeft.
   */
  public static int tickAccumulator = 0;
  public static int score = 0;
  /**
   * Score of the finished game, kept after score itself is reset to 0.
   */
  public static int lastScore = score;
  public static int difficulty = 0;
  private static Random random = new Random();
  /**
   * Step inside the current state: 0 while a bar grows or a level is being set up, 1 once the
   * screen waits for the action keys.
   */
  private static int phase;
  /**
   * Screen state: 1 loading, 2 paused, 3 playing, 4 releasing, 5 released, 6 level cleared, 7 game
   * over, 8 error text, 9 score table after the final level, 11 bonus, 12 prize, 13 level message.
   */
  public static int state;
  /**
   * Centre of the bonus image, picked at random inside the board when the bonus screen opens; the
   * prize box also starts its movement from here.
   */
  private static int bonusX;
  private static int bonusY;
  /**
   * Size and position of the text panel on the level-cleared screen, set in run() once barImage's
   * width is known.
   */
  private static int panelWidth;
  private static int panelHeight;
  private static int panelX;
  private static int panelY;
  /**
   * Text built for the level-start and prize screens; only paintMessage draws it.
   */
  private static LocalizedText message;
  private static MainCanvas canvas;
  public static boolean paused;
  /**
   * Forces the whole board and frame to be redrawn on the next paint; paintBoard resets it after
   * drawing.
   */
  public static boolean dirty = false;
  /**
   * One-based place returned by insertScore, or 0 when the score did not enter the table.
   */
  public static int rank = 0;
  /**
   * Set when a cleared level leaves no further level, so the run ends on the score table (state 9)
   * instead of a new level.
   */
  public static boolean highScore = false;
  /**
   * The first level start after loading skips the level message and goes straight into play.
   */
  public static boolean introShown = false;
  /**
   * While set, updatePlay only counts frozenTime up past 1000 ms and paintBoard draws nothing.
   */
  static boolean frozen = false;
  static int frozenTime = 0;
  /**
   * Milliseconds left of the placement animation; while positive, input is dropped and the cursor
   * is not drawn.
   */
  static int animTime = 0;
  /**
   * Counts down in milliseconds; once at or below zero a random occupied square gets a flag
   * animation and the timer restarts at 3000.
   */
  static int hintTimer = 0;
  /**
   * Milliseconds gathered toward the next 120 ms animation tick.
   */
  static int cycleTime = 0;
  /**
   * Cursor sprite frame, cycling 0 to 3.
   */
  static int frame = 0;
  /**
   * Cursor column and row, each 0 to 7 and wrapping at the edges.
   */
  static int cursorX = 0;
  static int cursorY = 0;
  /**
   * 64 board squares in row-major order, index x + y * 8. Bits 0-3 hold the shape (1 to 6, or 15
   * which fits any neighbour), bits 4-7 the variant (1 to 5), 0x100 marks the piece that empties a
   * square, 0x200 means cleared, 0x1000 means redraw, 0xf0000 is the flag frame counter, 0xf00000
   * the lock animation counter and 0x1000000 plays the lock frames backwards.
   */
  static int[] cells;
  /**
   * Upcoming pieces in the same encoding; queue[0] is the newest and the last entry becomes the
   * next current piece. The -1 entries are pushed out by startGame.
   */
  static int[] queue = {-1, -1, -1};
  /**
   * Skips used since the last successful placement; the fourth skip ends the game.
   */
  static int missCount;
  /**
   * Pairs passed as the first two arguments of MainCanvas.loadImage, one pair per shape strip;
   * drawCell picks a 20 px frame of a strip by the piece's variant.
   */
  static final int[] pieceSourceRects = {1573, 591, 2164, 616, 2780, 640, 3420, 609, 4029, 612, 4641, 592};
  /**
   * Same layout as pieceSourceRects; these strips are drawn on the last frame of a piece's lock
   * animation.
   */
  static final int[] overlaySourceRects = {5233, 554, 5787, 558, 6345, 595, 6940, 553, 7493, 531, 8024, 500};
  /**
   * 6, so random shapes run from 1 to 6.
   */
  static final int pieceCount = pieceSourceRects.length / 2;
  static Image[] pieceImages;
  static Image[] overlayImages;
  static Image altPieceImage;
  static Image specialPieceImage;
  static Image markImage;
  static Image barImage;
  static Image bonusImage;
  static Image[] levelImages;
  /**
   * One image pair per group of levels, plus a last image that paintPrize shows when highScore is
   * set.
   */
  public static final int[] levelSourceRects = {9903, 488, 10391, 488, 10879, 464, 11343, 458, 11801, 527, 12328, 443, 12771, 461, 13232, 439, 13671, 579, 14250, 580};
  /**
   * 9, one fewer than the images, because the last level image is kept for the end of the run.
   */
  public static final int levelCount = levelSourceRects.length / 2 - 1;
  static Image cursorImage;
  static Image flagImage;
  static Image lockImage;
  static Image emptyImage;
  static Image backgroundImage;
  static Image iconImage;
  /**
   * Piece held at the cursor, same encoding as cells; startGame sets the same fixed start value.
   */
  static int currentPiece = 36;
  /**
   * 1 means the square is taken, 2 means the 0x100 piece was aimed at an empty square, 3 means the
   * neighbours don't fit; showError shows strings[36 + errorCode], so code 3 shows strings[39].
   */
  int errorCode = 0;
  /**
   * Whether the bonus image is visible during its blink.
   */
  private static boolean blinkOn = true;
  /**
   * Shared millisecond counter: it climbs to 200 for the level-cleared bar and the prize box, and
   * counts down as the bonus blink timer.
   */
  static int progress = 0;

  /**
   * Starts in state 1 so the first run() loads images; the level comes from the menu cursor.
   */
  GameScreen(MainCanvas gameCanvas) {
    canvas = gameCanvas;
    state = 1;
    paused = false;
    dirty = false;
    level = MainCanvas.cursor;
    // A new game starts from nothing; a continued one takes its score back in restoreState.
    score = 0;
  }

  /**
   * Does the slow image work off the input thread: state 1 loads images, sets the panel geometry
   * and hands over to state 13 phase 0 so the next update starts the level; state 4 frees images
   * and ends in state 5.
   */
  public final void run()
  {
    switch (state) {
      case 1:
        loadImages();
        // Example: a 40 px bar gives panelWidth 176 - 40 - 18 = 118 and panelX 45, putting the
        // panel right of the bar within the 176 px wide area.
        panelWidth = 176 - barImage.getWidth() - 10 - 8;
        panelY = 102;
        panelX = barImage.getWidth() + 5;
        state = 13;
        phase = 0;
        break;
      case 4:
        releaseImages();
        state = 5;
    }

    dirty = true;
  }

  /**
   * Only the first call acts; when a game is in play its full state is copied into savedData so
   * the game can be continued later.
   */
  public final void pause() {
    if (!paused) {
      paused = true;
      if (state == 3) {
        state = 2;
        saveState();
        MainCanvas.setHints(StringTable.strings[3], null);
      }
    }
    dirty = true;
  }

  /**
   * The error text is wrapped into MainCanvas.optionLines and scrolled from the top by
   * handleErrorInput.
   */
  private void showError() {
    state = 8;
    MainCanvas.scrollPos = 0;
    MainCanvas.optionLines = MainCanvas.wrapTextBySize(StringTable.strings[37 + errorCode - 1], MainCanvas.columnWidth, 2);
    MainCanvas.setHints(StringTable.strings[4], null);
    dirty = true;
  }

  /**
   * Counterpart of pause(): only a paused game in state 2 returns to play.
   */
  public static void resume() {
    if (paused) {
      paused = false;
      if (state == 2) {
        state = 3;
        MainCanvas.setHints(null, StringTable.strings[35]);
      }
    }
    dirty = true;
  }

  /**
   * Game over: the save is dropped because the game cannot continue, the score is entered in the
   * table and then reset.
   */
  private void endGame() {
    state = 7;
    SoundManager.playTrack(4);
    MainCanvas.setHints(StringTable.strings[26], StringTable.strings[1]);
    MainCanvas.hasSave = false;
    dirty = true;
    highScore = false;
    rank = insertScore();
    lastScore = score;
    score = 0;
  }


  /**
   * Puts score into the descending table MainCanvas.scores, labelling the new entry with the
   * current time, and returns its one-based place or 0.
   */
  private static int insertScore() {
    int insertAt = -1;
    String name = null;
    int rankResult = 0;
    Calendar calendar = Calendar.getInstance();
    // MONTH is 0-based, hence the +1.
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int shortYear;
    
    // Cuts the year to two digits for the label.
    if (year >= 2000) {
      shortYear = year - 2000;
    } else {
      shortYear = year - 1900;
    }

    // Example: scores {500, 300, 100} and score 350; at i = 1 the 350 replaces 300 and rank
    // becomes 2, at i = 2 the carried 300 replaces 100, which drops off the table.
    for (int i = 0; i < MainCanvas.scores.length; i++) {
      if (insertAt > 0) {
        int temp = MainCanvas.scores[i];
        MainCanvas.scores[i] = insertAt;
        insertAt = temp;

        if (MainCanvas.playerNames != null) {
          String tempName = MainCanvas.playerNames[i];
          MainCanvas.playerNames[i] = name;
          name = tempName;
        }
      }

      if (score >= MainCanvas.scores[i] && insertAt < 0) {
        insertAt = MainCanvas.scores[i];
        MainCanvas.scores[i] = score;

        if (MainCanvas.playerNames != null) {
          name = MainCanvas.playerNames[i];
          // Label in the form HH:MM DD.MM.YY, each part padded to two digits.
          MainCanvas.playerNames[i] = (hour < 10 ? "0" : "") + hour
            + ":" + (minute < 10 ? "0" : "") + minute
            + " " + (day < 10 ? "0" : "") + day
            + "." + (month < 10 ? "0" : "") + month
            + "." + (shortYear < 10 ? "0" : "") + shortYear;
        }

        rankResult = i + 1;
      }
    }

    return rankResult;
  }

  /**
   * Releasing images runs on its own thread through run() in state 4.
   */
  public final void shutdown() {
    state = 4;
    paused = false;
    new Thread(this).start();
  }

  /**
   * The board array is made again on every call, but the images load only while iconImage is null,
   * which releaseImages sets again.
   */
  private static void loadImages() {
    backgroundImage = MainCanvas.tileImage;
    cells = new int[64];

    if (iconImage == null) {
      iconImage = MainCanvas.loadImage(14830, 15084, 1);
      pieceImages = new Image[pieceSourceRects.length / 2];

      for (int i = 0; i < pieceImages.length; i++) {
        pieceImages[i] = MainCanvas.loadImage(pieceSourceRects[i * 2], pieceSourceRects[i * 2 + 1], 1);
      }

      overlayImages = new Image[overlaySourceRects.length / 2];

      for (int i = 0; i < overlayImages.length; i++) {
        overlayImages[i] = MainCanvas.loadImage(overlaySourceRects[i * 2], overlaySourceRects[i * 2 + 1], 1);
      }

      specialPieceImage = MainCanvas.loadImage(1084, 238, 1);
      altPieceImage = MainCanvas.loadImage(815, 269, 1);
      markImage = MainCanvas.loadImage(1322, 251, 1);
      barImage = MainCanvas.loadImage(8672, 1231, 1);
      bonusImage = MainCanvas.loadImage(8524, 148, 1);
      levelImages = new Image[levelSourceRects.length / 2];

      for (int i = 0; i < levelImages.length; i++) {
        levelImages[i] = MainCanvas.loadImage(levelSourceRects[i * 2], levelSourceRects[i * 2 + 1], 1);
      }

      lockImage = MainCanvas.loadImage(192, 210, 1);
      flagImage = MainCanvas.loadImage(0, 192, 1);
      cursorImage = MainCanvas.loadImage(402, 310, 1);
      emptyImage = MainCanvas.loadImage(712, 103, 1);
    }
  }

  private static void advanceQueue() {
    // Shape 1 to 6 in the low nibble and variant 1 to 5 in the next; Math.abs keeps negative
    // nextInt results in range, so shape 3 with variant 2 gives 0x23.
    int piece = Math.abs(random.nextInt() % pieceCount) + 1 | (Math.abs(random.nextInt() % 5) + 1) << 4;

    // About one piece in twenty becomes the 0x100 piece that empties a square, and about one in
    // twenty of the rest becomes shape 15, which fits any neighbour.
    if (random.nextInt() % 20 == 0) {
      piece = 256;
    } else if (random.nextInt() % 20 == 0) {
      piece = 15;
    }

    // The oldest queue entry becomes the current piece before the queue shifts along by one.
    currentPiece = queue[queue.length - 1];

    for (int i = queue.length - 1; i > 0; i--) {
      queue[i] = queue[i - 1];
    }

    queue[0] = piece;
    // Animation counter 10 and the redraw bit make the new piece play its lock frames at the
    // cursor.
    currentPiece |= 0xa00000;
    currentPiece |= 0x1000;
  }

  private void startGame(boolean fromSave) {
    // Every cell starts empty and dirty (0x1000), so the first frame draws it.
    for (int i = 0; i < cells.length; i++) {
      cells[i] = 0x1000;
    }

    // Four calls push all three -1 placeholders out of the queue.
    for (int i = 0; i < queue.length + 1; i++) {
      advanceQueue();
    }

    missCount = 0;
    difficulty = MainCanvas.difficulty;
    // The clock gives a minute less per difficulty step: difficulty 0 gives 780 s, difficulty 2
    // gives 660 s.
    timeLeft = 60 * (13 - difficulty);
    tickAccumulator = 0;
    animTime = 0;
    hintTimer = 0;
    cycleTime = 0;
    // Replaces the piece that the last advanceQueue call picked.
    currentPiece = 36;

    if (fromSave) {
      restoreState();
    } else {
      loadLevel(level);
    }

    dirty = true;
  }

  /**
   * Each level takes 64 bytes at offset levelIndex * 64 in the "level" resource; an index outside
   * 0 to 19 loads level 0. The bytes are ORed in so each square keeps its redraw bit.
   */
  private static void loadLevel(int levelIndex) {
    if (levelIndex < 0 || levelIndex >= 20) {
      levelIndex = 0;
    }

    byte[] data = new byte[64];
    MainCanvas.readResource(data, "level", levelIndex * 64);

    for (int i = 0; i < 64; i++) {
      cells[i] |= data[i];
    }
  }

  /**
   * Layout of savedData: 0 level, 1 difficulty, 2 score, 3 timeLeft, 4 cursor index x + y * 8, 5
   * current piece, 6-8 queue, 9-72 board.
   */
  private static void restoreState() {
    int[] saved = MainCanvas.savedData;
    level = saved[0];
    difficulty = saved[1];
    score = saved[2];
    timeLeft = saved[3];
    cursorX = saved[4] % 8;
    cursorY = saved[4] / 8;
    currentPiece = saved[5];
    System.arraycopy(saved, 6, queue, 0, 3);
    System.arraycopy(saved, 9, cells, 0, 64);
  }

  /**
   * Must keep the same layout as restoreState, so savedData needs at least 73 entries.
   */
  private static void saveState() {
    int[] saved = MainCanvas.savedData;
    saved[0] = level;
    saved[1] = difficulty;
    saved[2] = score;
    saved[3] = timeLeft;
    saved[4] = cursorX + cursorY * 8;
    saved[5] = currentPiece;
    System.arraycopy(queue, 0, saved, 6, 3);
    System.arraycopy(cells, 0, saved, 9, 64);
  }

  /**
   * Drops the board and every image so the next loadImages call starts afresh.
   */
  private static void releaseImages() {
    int i;
    
    cells = null;

    if (pieceImages != null) {
      for (i = 0; i < pieceImages.length; i++) {
        pieceImages[i] = null;
      }

      pieceImages = null;
    }

    if (overlayImages != null) {
      for (i = 0; i < overlayImages.length; i++) {
        overlayImages[i] = null;
      }

      overlayImages = null;
    }

    altPieceImage = null;
    specialPieceImage = null;
    markImage = null;
    barImage = null;
    bonusImage = null;

    if (levelImages != null) {
      for (i = 0; i < levelImages.length; i++) {
        levelImages[i] = null;
      }

      levelImages = null;
    }

    lockImage = null;
    flagImage = null;
    cursorImage = null;
    emptyImage = null;
    backgroundImage = null;
    iconImage = null;
  }

  /**
   * Sends input to the handler for the current state and returns its result, which is true when
   * input was used or something visible changed.
   */
  public final boolean update(int delta, int held, int keys) {
    boolean handled = false;

    switch (state) {
      case 2:
        handled = updateMenu();
        break;
      case 3:
        handled = updatePlay(delta, held, keys);
        break;
      case 6:
        handled = handleLevelCleared(delta, keys);
        break;
      case 7:
        handled = handleGameOverInput(keys);
        break;
      case 8:
        handled = handleErrorInput(keys);
        break;
      case 9:
        handled = handleHighScoreInput(keys);
        break;
      case 11:
        handled = handleBonusInput(delta, keys);
        break;
      case 12:
        handled = handlePrizeInput(delta, keys);
        break;
      case 13:
        handled = handleLevelMessage(keys);
        break;
      default:
        break;
    }

    return handled;
  }

  private boolean handleErrorInput(int keys) {
    // The action keys (mask 0x1090) close the error text and resume play; other keys scroll it.
    if ((keys & 0x1090) != 0) {
      errorCode = 0;
      state = 3;
      MainCanvas.setHints(null, StringTable.strings[35]);
      dirty = true;
      return true;
    }

    return MainCanvas.scrollOptions();
  }

  private static boolean updateMenu() {
    return canvas.handlePauseInput();
  }

  /**
   * The action keys start a fresh game from state 13, since the save is gone; the 0x20 key shuts
   * the screen down.
   */
  private boolean handleGameOverInput(int keys) {
    if ((keys & 0x1090) != 0) {
      state = 13;
      MainCanvas.hasSave = false;
      phase = 0;
      return true;
    } else {
      if ((keys & 0x20) != 0) {
        shutdown();
        return true;
      }
    }

    return false;
  }

  private boolean handleHighScoreInput(int keys) {
    if ((keys & 0x1090) != 0) {
      MainCanvas.hasSave = false;
      shutdown();
      return true;
    }

    return false;
  }

  /**
   * Phase 0 slides the bar in over 200 ms whatever the keys; in phase 1 the action keys pick
   * bonus, score table or next level.
   */
  private boolean handleLevelCleared(int delta, int keys) {
    if (phase == 0) {
      progress += delta;

      if (progress >= 200) {
        progress = 200;
        ++phase;
      }

      return true;
    } else {
      if ((keys & 0x1090) != 0) {
        if (phase == 0) {
          progress = 200;
          ++phase;
        } else if (phase == 1) {
          if (bonusMode) {
            state = 11;
            MainCanvas.setHints(StringTable.strings[76], null);
            // Keeps the image centre between 9 + h and 168 - h for an image height h, so with h =
            // 20 the centre x lands between 29 and 148, inside the 8 to 168 board.
            bonusX = Math.abs(random.nextInt() % (160 - 2 * bonusImage.getHeight())) + 8
                     + bonusImage.getHeight() + 1;
            bonusY = Math.abs(random.nextInt() % (160 - 2 * bonusImage.getHeight())) + 19
                     + bonusImage.getHeight() + 1;
            progress = 500;
          } else if (highScore) {
            MainCanvas.maxLevel = 20;
            MainCanvas.cursor = level;
            rank = insertScore();
            lastScore = score;
            score = 0;
            state = 9;
            MainCanvas.setHints(StringTable.strings[3], null);
          } else {
            MainCanvas.cursor = level;
            MainCanvas.hasSave = false;
            phase = 0;
            state = 13;
          }
        }

        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Until the action keys go to the prize screen, the bonus image blinks: hidden for 500 ms, then
   * shown for 200 ms.
   */
  private static boolean handleBonusInput(int delta, int keys) {
    if ((keys & 0x1090) != 0) {
      state = 12;
      MainCanvas.setHints(StringTable.strings[34], null);
      message = null;
      message = new LocalizedText(StringTable.strings[55 + level], 2);
      progress = 0;
      phase = 0;
      return true;
    } else {
      progress -= delta;

      if (progress <= 0) {
        progress = blinkOn ? 500 : 200;
        blinkOn = !blinkOn;
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Phase 0 grows the prize box over 200 ms and the action keys skip to its end; in phase 1 they
   * go to the score table or the next level.
   */
  private boolean handlePrizeInput(int delta, int keys) {
    if ((keys & 0x1090) != 0) {
      if (phase == 0) {
        ++phase;
        progress = 200;
      } else if (highScore) {
        MainCanvas.maxLevel = 20;
        MainCanvas.cursor = level;
        rank = insertScore();
        lastScore = score;
        score = 0;
        state = 9;
        MainCanvas.setHints(StringTable.strings[3], null);
      } else {
        MainCanvas.cursor = level;
        MainCanvas.hasSave = false;
        phase = 0;
        state = 13;
      }

      return true;
    } else {
      if (phase == 0) {
        progress += delta;

        if (progress >= 200) {
          progress = 200;
          ++phase;
        }

        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Phase 0 sets up the level and builds its title; phase 1 waits for the action keys before play
   * starts.
   */
  private final boolean handleLevelMessage(int keys) {
    if (phase == 0) {
      // hasSave set means a saved game exists, so the game resumes from savedData instead of
      // loading the level.
      startGame(MainCanvas.hasSave);
      // From here on a pause or a new level start finds a save to continue from.
      MainCanvas.hasSave = true;
      ++phase;
      message = null;
      message = new LocalizedText(StringTable.strings[28] + " " + (level + 1), 0);
      MainCanvas.setHints(StringTable.strings[34], null);

      if (!introShown) {
        state = 3;
        MainCanvas.setHints(null, StringTable.strings[35]);
        message = null;
        dirty = true;
        introShown = true;
      }

      return true;
    } else {
      if (phase == 1 && (keys & 0x1090) != 0) {
        state = 3;
        MainCanvas.setHints(null, StringTable.strings[35]);
        phase = 0;
        dirty = true;
        return true;
      }

      return false;
    }
  }

  /**
   * After a placement, moves the cursor to the first empty diagonal neighbour, trying up-left,
   * down-right, down-left and up-right in that order, else to the top-left square.
   */
  private static void moveCursorAway() {
    int nx = cursorX;
    int ny = cursorY;

    if (nx > 0 && ny > 0 && (cells[nx - 1 + (ny - 1) * 8] & 0xff) == 0) {
      --nx;
      --ny;
    } else if (nx < 7 && ny < 7 && (cells[nx + 1 + (ny + 1) * 8] & 0xff) == 0) {
      ++nx;
      ++ny;
    } else if (nx > 0 && ny < 7 && (cells[nx - 1 + (ny + 1) * 8] & 0xff) == 0) {
      --nx;
      ++ny;
    } else if (nx < 7 && ny > 0 && (cells[nx + 1 + (ny - 1) * 8] & 0xff) == 0) {
      ++nx;
      --ny;
    } else {
      ny = 0;
      nx = 0;
    }

    cursorX = nx;
    cursorY = ny;
    int index = cursorX + cursorY * 8;
    cells[index] |= 0x1000;
  }

  /**
   * One play step: timer, level end, cursor movement, placing or skipping a piece, then the 120 ms
   * animation tick. Returns true when the screen needs repainting.
   */
  private boolean updatePlay(int delta, int held, int keys) {
    if (frozen) {
      if (frozenTime > 1000) {
        frozen = false;
        frozenTime = 0;
      } else {
        frozenTime += delta;
      }

      return false;
    } else if (errorCode > 0 && MainCanvas.hintsOn) {
      showError();
      return true;
    } else if ((keys & 0x20) != 0) {
      pause();
      return true;
    } else {
      if (animTime > 0) {
        animTime -= delta;
        // Input is ignored while the placement animation runs
        keys = 0;
        held = 0;
      }

      // Board cleared: move on to the next level
      if (animTime <= 0 && isStageComplete()) {
        highScore = false;

        // Example: replaying level 2 with maxLevel 5 simply moves to level 3; clearing level 3
        // with maxLevel 3 unlocks level 4 and shows the bonus.
        if (level < MainCanvas.maxLevel) {
          if (level < 19) {
            ++level;
          } else {
            highScore = true;
          }

          bonusMode = false;
          MainCanvas.optionLines = MainCanvas.wrapTextBySize(StringTable.strings[77], panelWidth - 10, 2);
          // Each wrapped line takes 11 px, plus 2 px padding.
          panelHeight = 11 * MainCanvas.optionLines.length + 2;
        } else if (MainCanvas.maxLevel < 19) {
          if (level < 19) {
            ++level;
            MainCanvas.maxLevel = level;
          } else {
            highScore = true;
          }

          bonusMode = true;
          MainCanvas.optionLines = MainCanvas.wrapTextBySize(StringTable.strings[75], panelWidth - 10, 2);
          panelHeight = 11 * MainCanvas.optionLines.length + 2;
        } else {
          highScore = true;
        }

        state = 6;
        phase = 0;
        progress = 0;
        MainCanvas.setHints(StringTable.strings[34], null);
        SoundManager.playTrack(5);
        dirty = true;
        return true;
      }
      
      tickAccumulator += delta;

      // Example: 1050 ms gathered takes one second off timeLeft and leaves 50 ms.
      if (tickAccumulator > 1000) {
        timeLeft -= tickAccumulator / 1000;
        tickAccumulator %= 1000;

        if (timeLeft <= 0) {
          timeLeft = 0;
          endGame();
          return true;
        }
      }

      boolean moved = false;
      int index = cursorX + cursorY * 8;

      if (held != 0 || keys != 0) {
        // The square the cursor leaves is redrawn so the cursor picture is erased.
        cells[index] |= 0x1000;
        moved = true;

        if (errorCode > 0 && !MainCanvas.hintsOn) {
          errorCode = 0;
        }
      }

      // Four key masks move the cursor left, right, up or down, wrapping at the edges; only one
      // direction is taken per step.
      if ((keys & 0x804) != 0) {
        if (--cursorX < 0) {
          cursorX = 7;
        }
      } else if ((keys & 0x2008) != 0) {
        if (++cursorX >= 8) {
          cursorX = 0;
        }
      } else if ((keys & 0x201) != 0) {
        if (--cursorY < 0) {
          cursorY = 7;
        }
      } else if ((keys & 0x8002) != 0) {
        if (++cursorY >= 8) {
          cursorY = 0;
        }
      } else if ((keys & 0x1090) != 0) {
        // A normal piece needs an empty square; the 0x100 piece needs an occupied one.
        if ((cells[index] & 0xff) == 0) {
          if ((currentPiece & 0x100) == 0) {
            boolean valid = true;
            int neighborBits = 0;
            
            // Shape 15 skips the neighbour tests, so it can go on any empty square, even one with
            // no neighbours.
            if ((currentPiece & 0xf) != 15) {
              if (cursorX > 0) {
                int neighbor = cursorX - 1 + cursorY * 8;
                if (!canConnect(currentPiece, cells[neighbor])) {
                  valid = false;
                }

                neighborBits |= cells[neighbor];
              }

              if (cursorX < 7) {
                int neighbor = cursorX + 1 + cursorY * 8;
                if (!canConnect(currentPiece, cells[neighbor])) {
                  valid = false;
                }

                neighborBits |= cells[neighbor];
              }

              if (cursorY > 0) {
                int neighbor = cursorX + (cursorY - 1) * 8;
                if (!canConnect(currentPiece, cells[neighbor])) {
                  valid = false;
                }
                
                neighborBits |= cells[neighbor];
              }

              if (cursorY < 7) {
                int neighbor = cursorX + (cursorY + 1) * 8;
                if (!canConnect(currentPiece, cells[neighbor])) {
                  valid = false;
                }

                neighborBits |= cells[neighbor];
              }

              // Besides fitting, a normal piece must touch at least one occupied neighbour.
              valid = valid && (neighborBits & 0xff) != 0;
            }

            if (valid) {
              score += 10;
              missCount = 0;
              animTime = 600;
              // The cleared bit 0x200 of the target cell is kept when the piece is written, and
              // the piece's own animation nibble gives way to the lock animation's 5.
              cells[index] = currentPiece & ~0xf00000 | cells[index] & 0x200;
              cells[index] |= 0x500000;
              cells[index] |= 0x1000;
              SoundManager.playTrack(2);
              advanceQueue();
              // Lines clear before the cursor moves, so moveCursorAway can use squares the clear
              // just emptied.
              checkMatches(cursorX, cursorY);
              moveCursorAway();
            } else {
              errorCode = 3;
              SoundManager.playTrack(1);
            }
          } else {
            errorCode = 2;
            SoundManager.playTrack(1);
          }
        } else if ((currentPiece & 0x100) == 0) {
          errorCode = 1;
          SoundManager.playTrack(1);
        } else {
          // The 0x100 piece empties the square but keeps its cleared flag; it scores nothing and
          // does not count as a skip.
          animTime = 600;
          cells[index] = 0x1000 | cells[index] & 0x200;
          SoundManager.playTrack(3);
          advanceQueue();
        }
      } else if ((keys & 0x40000) != 0) {
        // Skipping costs 100 points, floored at 0.
        if (score < 100) {
          score = 0;
        } else {
          score -= 100;
        }
        
        // Used to rotate queue manually (don't try to place the current piece)
        if (++missCount > 3) {
          endGame();
          return true;
        } else {
          SoundManager.playTrack(3);
          advanceQueue();
        }
      }


      if (moved) {
        // The square under the cursor's new position is redrawn.
        index = cursorX + cursorY * 8;
        cells[index] |= 0x1000;
      }

      hintTimer -= delta;
      cycleTime += delta;

      // Every 120 ms the cursor frame advances and every counter on the board, in the queue and on
      // the current piece steps down.
      if (cycleTime > 120) {
        cycleTime -= 120;

        if (++frame >= 4) {
          frame = 0;
        }

        cells[index] |= 0x1000;
        updateCells(cells);
        updateCells(queue);
        currentPiece = ageCell(currentPiece);

        // The timer restarts only after updateCells, so the hint is placed on the tick where it
        // ran out.
        if (hintTimer < 0) {
          hintTimer = 3000;
        }

        return true;
      } else {
        return held != 0 || dirty;
      }
    }
  }

  /**
   * Steps down the lock animation counter of a piece and marks it for redraw, so 0xa00000 becomes
   * 0x900000; values with neither a shape nor 0x100 keep their counter.
   */
  private static int ageCell(int cell) {
    if (((cell & 0xff) != 0 || (cell & 0x100) != 0) && (cell & 0xf00000) != 0) {
      cell = cell & ~0xf00000 | (((cell & 0xf00000) >> 20) - 1) << 20 | 0x1000;
    }

    return cell;
  }

  /**
   * Counts down the flag and lock counters of every entry in the given array (the board or the
   * queue) and may start a flag animation on a random occupied entry.
   */
  private static void updateCells(int[] cells) {
    int occupied = 0;

    // Each cells of the board and the queue are aged by this function
    int timers = 0;
    for (int idx = 0; idx < cells.length; ++idx) {
      if ((cells[idx] & 0xff) != 0) {
        ++occupied;
      }

      if ((cells[idx] & 0xf0000) != 0) {
        ++timers;
        int step = ((cells[idx] & 0xf0000) >> 16) - 1;
        // Only the hint nibble is cleared before the decremented value is put back.
        cells[idx] &= ~0xf0000;
        cells[idx] |= step << 16;
      }

      if ((cells[idx] & 0xf00000) != 0) {
        int step = ((cells[idx] & 0xf00000) >> 20) - 1;
        // Only the animation nibble is cleared.
        cells[idx] &= ~0xf00000;
        cells[idx] |= step << 20;
      }
    }

    // A new flag starts only when no flag is running in this array. Example: with 5 occupied
    // entries and abs = 3, the loop counts down on each occupied one and marks the third; abs 0
    // and 1 both mark the first.
    if (timers == 0 && hintTimer <= 0 && occupied > 0) {
      int abs = Math.abs(random.nextInt() % occupied);

      for (int idx = 0; idx < cells.length; ++idx) {
        if ((cells[idx] & 0xff) != 0 && --abs <= 0) {
          // The hint nibble is set to 9, so it runs for nine animation ticks.
          cells[idx] |= 0x90000;
          cells[idx] |= 0x1000;
          break;
        }
      }
    }
  }

  /**
   * Tests whether every square carries the cleared flag; only then are the empty squares given
   * reversed lock frames so the finished board animates.
   */
  private static boolean isStageComplete() {
    for (int i = 0; i < cells.length; ++i) {
      if ((cells[i] & 0x200) == 0) {
        return false;
      }
    }

    for (int i = 0; i < cells.length; ++i) {
      if ((cells[i] & 0xff) == 0) {
        // 0x500000 is animation nibble 5 and 0x1000000 plays the lock frames in reverse.
        cells[i] |= 0x500000;
        cells[i] |= 0x1000000;
      }
    }

    return true;
  }

  /**
   * Tests the column and the row through the placed piece, and plays a sound only if one of them
   * scored.
   */
  private void checkMatches(int x, int y) {
    int scoreBefore = score;
    clearRow(x, y);
    clearColumn(x, y);

    if (score > scoreBefore) {
      SoundManager.playTrack(6);
    }
  }

  /**
   * Walks column x from top to bottom in steps of 8; the square in row y is not tested. If every
   * other square is occupied, the whole column is emptied and scored.
   */
  private static void clearRow(int x, int y) {
    int start = x;
    int index = x;
    
    for (int row = 0; row < 8; row++) {
      if (row != y && (cells[index] & 0xff) == 0) {
        return;
      }
      
      index += 8;
    }

    // 50 points for the line plus 20 for each square not yet cleared; with 3 squares already
    // cleared that gives 50 + 5 * 20 = 150.
    score += 50;
    int col = start;
    
    for (int row = 0; row < 8; row++) {
      if ((cells[col] & 0x200) == 0) {
        score += 20;
      }
      
      // 0x1200: the cell becomes empty, cleared and dirty, which wipes any piece that was in it.
      cells[col] = 0x1200;
      cells[col] |= 0x500000;
      cells[col] |= 0x1000000;
      col += 8;
    }
  }

  /**
   * Walks row y; the square in column x is skipped because clearRow may have just emptied it. The
   * scoring matches clearRow, and if both lines go with all squares fresh they earn 210 + 190 =
   * 400, since the shared square was already cleared.
   */
  private static void clearColumn(int x, int y) {
    int base = y * 8;

    for (int i = 0; i < 8; i++) {
      if (i != x && (cells[base + i] & 0xff) == 0) {
        return;
      }
    }

    score += 50;
    for (int i = 0; i < 8; ++i) {
      if ((cells[base + i] & 0x200) == 0) {
        score += 20;
      }

      cells[base + i] = 0x1200;
      cells[base + i] |= 0x500000;
      cells[base + i] |= 0x1000000;
    }
  }

  /**
   * Two pieces fit when either is empty, their variants match, their shapes match or either is
   * shape 15. Example: 0x23 fits 0x25 and 0x43 but not 0x45.
   */
  private static boolean canConnect(int a, int b) {
    if ((a & 0xff) == 0 || (b & 0xff) == 0) {
      return true;
    }

    int lowA = a & 0xf;
    int lowB = b & 0xf;

    if ((a & 0xf0) >> 4 != (b & 0xf0) >> 4 && lowA != lowB && lowA != 15 && lowB != 15) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * The frame is repainted first when a full redraw is pending, except while images load or are
   * freed.
   */
  public final void paint(Graphics graphics) {
    if (dirty && state != 1 && state != 4 && state != 5) {
      paintFrame(graphics);
    }

    switch (state) {
      case 2:
        paintPaused(graphics);
        break;
      case 3:
        paintBoard(graphics);
        break;
      case 6:
        paintLevelCleared(graphics);
        break;
      case 7:
        paintEnd(graphics);
        break;
      case 8:
        paintError(graphics);
        break;
      case 9:
        paintHighScore(graphics);
        break;
      case 11:
        paintBonus(graphics);
        break;
      case 12:
        paintPrize(graphics);
        break;
      case 13:
        paintMessage(graphics);
    }
  }

  private void paintPaused(Graphics graphics) {
    paintBoard(graphics);
    canvas.paintPauseMenu(graphics);
  }

  /**
   * The bar slides in from the left because its right edge sits at barWidth: at progress 100 a 40
   * px bar ends at x = 20. The panel and its text appear once progress reaches 200.
   */
  private void paintLevelCleared(Graphics graphics) {
    paintFrame(graphics);
    int barWidth = barImage.getWidth();

    if (progress < 200) {
      barWidth = progress * barImage.getWidth() / 200;
    }

    if (barImage != null) {
      graphics.drawImage(barImage, barWidth, 102, Graphics.VCENTER | Graphics.RIGHT);
    }

    if (progress >= 200) {
      graphics.setColor(0x00FFFFFF);
      graphics.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
      graphics.setColor(0x0063240B);
      graphics.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
      MainCanvas.drawTextList(graphics, panelX + (panelWidth >> 1), panelY + 2, Graphics.TOP | Graphics.HCENTER, 2, 10);
    }
  }

  private void paintBonus(Graphics graphics) {
    paintFrame(graphics);

    if (blinkOn && bonusImage != null) {
      graphics.drawImage(bonusImage, bonusX, bonusY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  private void paintPrize(Graphics graphics) {
    paintFrame(graphics);

    if (bonusImage != null) {
      graphics.drawImage(bonusImage, bonusX, bonusY, Graphics.HCENTER | Graphics.VCENTER);
    }

    // The box grows and moves from the bonus position to the centre as progress climbs to 200.
    drawProgressBar(graphics, bonusX, bonusY, progress, 200);

    if (progress == 200) {
      // The level was already advanced, so level - 1 is the one just cleared: level 12 shows image
      // (11) % 9 = 2; at the end of the run the last image is shown.
      int index = !highScore ? (level - 1) % levelCount : levelCount;

      if (levelImages[index] != null) {
        graphics.drawImage(levelImages[index], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
  }

  /**
   * The box grows from 16 px to 65 px square while its centre moves in a straight line from (x, y)
   * to (88, 102). Example: value 100 of 200 with x = 48 puts the centre at x = 68 and the side at
   * 40, so left is 48.
   */
  private static void drawProgressBar(Graphics graphics, int x, int y, int value, int max) {
    int inner = value * 49 / max;
    int innerSize = value * 49 / max;
    int left = 88 + (max - value) * (x - 88) / max - (inner + 16) / 2;
    int top = 102 + (max - value) * (y - 102) / max - (innerSize + 16) / 2;
    graphics.setColor(0x00FFD53D);
    graphics.fillRect(left, top, inner + 16, innerSize + 16);
    graphics.setColor(0x0063240B);
    graphics.drawRect(left, top, inner + 16, innerSize + 16);
    graphics.fillRect(left + 8, top + 8, inner, innerSize);
  }

  /**
   * Nothing is drawn in phase 0, while the level is still being set up.
   */
  private final void paintMessage(Graphics graphics) {
    if (phase == 0) {
      return;
    }

    paintBoard(graphics);
    int headerY = MainCanvas.drawMenuFrame(graphics, MainCanvas.menuTop + (MainCanvas.rowCount - 2) * MainCanvas.rowImage.getHeight() / 2, 2);
    message.draw(graphics, 88, headerY - 6, Graphics.TOP | Graphics.HCENTER);
  }

  private static void paintEnd(Graphics graphics) {
    MainCanvas.paintStatus(graphics);
  }

  private void paintHighScore(Graphics graphics) {
    paintBoard(graphics);
    MainCanvas.paintStatus(graphics);
  }

  private void paintError(Graphics graphics) {
    paintBoard(graphics);
    MainCanvas.paintHelp(graphics);
  }

  /**
   * Redraws each square that has its redraw bit, or all of them when dirty is set, then the cursor
   * with the current piece, then in play the top bar and queue.
   */
  private void paintBoard(Graphics graphics) {
    if (frozen) {
      return;
    }

    int cellX = 8;
    int cellY = 19;

    for (int idx = 0; idx < cells.length; ++idx) {
      if (dirty || (cells[idx] & 0x1000) != 0) {
        // Cleared squares show their part of the board background, drawn at the board origin
        // through a 20 px clip; other squares show emptyImage.
        if ((cells[idx] & 0x200) != 0) {
          graphics.setClip(cellX, cellY, 20, 20);

          if (iconImage != null) {
            graphics.drawImage(iconImage, 8, 19, Graphics.TOP | Graphics.LEFT);
          }

          graphics.setClip(0, 0, 176, 204);
        } else if (emptyImage != null) {
          graphics.drawImage(emptyImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
        }

        drawCell(graphics, cellX, cellY, cells[idx]);

        if ((cells[idx] & 0xf00000 | 0xf0000) == 0) {
          cells[idx] &= ~0x1000;
        }
      }

      // Squares are 20 px apart, starting at (8, 19); after x = 148 the next row begins, giving 8
      // columns.
      cellX += 20;
      if (cellX >= 168) {
        cellX = 8;
        cellY += 20;
      }
    }

    if (animTime <= 0) {
      int curX = 8 + cursorX * 20;
      int curY = 19 + cursorY * 20;
      graphics.setClip(curX, curY, 20, 20);

      // With hints off, an error shows as a red square in place of the cursor.
      if (errorCode > 0 && !MainCanvas.hintsOn) {
        graphics.setColor(0x00CF0000);
        graphics.fillRect(curX + 1, curY + 1, 19, 19);
      } else if (cursorImage != null) {
        // The clip shows one 20 px frame of the cursor strip, chosen by frame.
        graphics.drawImage(cursorImage, curX - frame * 20, curY, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(0, 0, 176, 204);
      drawCell(graphics, curX, curY, currentPiece);
    }

    if (state == 3) {
      paintTopBar(graphics);
      paintQueue(graphics);
    }

    dirty = false;
  }

  /**
   * Draws the board background (left out on the level message screen), the yellow border around
   * the 160 px board and the tiled strips above and below it.
   */
  private void paintFrame(Graphics graphics) {
    if (state != 13 && iconImage != null) {
      graphics.drawImage(iconImage, 8, 19, Graphics.TOP | Graphics.LEFT);
    }

    graphics.setColor(0x00FFD53B);
    graphics.fillRect(0, 14, 176, 5);
    graphics.fillRect(0, 179, 176, 5);
    graphics.fillRect(0, 19, 8, 160);
    graphics.fillRect(168, 19, 8, 160);

    graphics.setClip(0, 0, 176, 14);
    paintTopTiles(graphics);

    graphics.setClip(0, 184, 176, 20);
    paintBottomTiles(graphics);

    graphics.setClip(0, 0, 176, 204);
  }

  /**
   * Repaints the 11 px top strip with the clock, the score and one plus sign for each skip still
   * left.
   */
  private void paintTopBar(Graphics graphics) {
    graphics.setClip(0, 0, 176, 11);
    paintTopTiles(graphics);

    int minutes = timeLeft / 60;
    int seconds = timeLeft % 60;
    LocalizedText timeText = new LocalizedText((minutes < 10 ? "0" : "") + minutes
        + ":" + (seconds < 10 ? "0" : "") + seconds);

    // In the last minute the clock blinks, staying hidden on seconds where timeLeft % 4 == 1, such
    // as 57 or 53.
    if (timeLeft > 60 || timeLeft % 4 != 1) {
      timeText.draw(graphics, 1, 2, Graphics.TOP | Graphics.LEFT);
    }

    LocalizedText scoreText = new LocalizedText("" + score);
    scoreText.draw(graphics, 175, 2, Graphics.TOP | Graphics.RIGHT);

    LocalizedText plus = new LocalizedText("+");

    // Plus signs run right to left from x = 91; missCount 1 draws two of them.
    for (int idx = missCount; idx < 3; ++idx) {
      plus.draw(graphics, 91 - idx * plus.getWidth(), 2, Graphics.TOP | Graphics.LEFT);
    }

    graphics.setClip(0, 0, 176, 204);
  }

  /**
   * Difficulty 0 shows all three queued pieces, difficulty 1 only the two nearest to play, and
   * difficulty 2 or more none; the tiles are repainted under them first.
   */
  private void paintQueue(Graphics graphics) {
    graphics.setClip(116, 184, 20 * queue.length, 20);
    paintBottomTiles(graphics);
    graphics.setClip(0, 0, 176, 204);

    if (difficulty < 2) {
      int x = 116;

      for (int idx = difficulty; idx < queue.length; ++idx) {
        drawCell(graphics, x, 184, queue[idx]);
        x += 20;
      }
    }
  }

  /**
   * Draws one encoded piece at (x, y), clipped to 20 px, choosing the strip frame from the piece's
   * fields.
   */
  private static void drawCell(Graphics graphics, int x, int y, int cell) {
    graphics.setClip(x, y, 20, 20);

    if ((cell & 0xf00000) != 0) {
      int shift;

      // The shape overlay is drawn only when the lock counter is 1, the last lock frame.
      if ((shift = ((cell & 0xf00000) >> 20) - 1) == 0) {
        int index;

        if ((index = (cell & 0xf) - 1) >= 0) {
          if (index < overlayImages.length) {
           int offset = ((cell & 0xf0) >> 4) - 1;

           if (overlayImages[index] != null) {
              graphics.drawImage(overlayImages[index], x - offset * 20, y, Graphics.TOP | Graphics.LEFT);
           }
          } else if (specialPieceImage != null) {
            graphics.drawImage(specialPieceImage, x, y, Graphics.TOP | Graphics.LEFT);
          }
        }
      }

      if ((cell & 0x1000000) != 0) {
        // Reversed cells show lock frame 5 - shift, so counter 5 shows frame 1 and counter 1 shows
        // frame 5.
        shift = 5 - shift;
      }

      if (lockImage != null) {
        graphics.drawImage(lockImage, x - shift * 20, y, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      int index;

      // Shape numbers beyond the strips, such as 15, use altPieceImage; a square holding only the
      // 0x100 marker uses markImage.
      if ((index = (cell & 0xf) - 1) >= 0) {
        if (index < pieceImages.length) {
          int offset = ((cell & 0xf0) >> 4) - 1;

          if (pieceImages[index] != null) {
            graphics.drawImage(pieceImages[index], x - offset * 20, y, Graphics.TOP | Graphics.LEFT);
          }
        } else if (altPieceImage != null) {
          graphics.drawImage(altPieceImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
      } else if ((cell & 0x100) != 0 && markImage != null) {
        graphics.drawImage(markImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    // The flag frame follows the flag counter, so a new flag at 9 starts at frame 8.
    if ((cell & 0xf0000) != 0) {
      int offset = ((cell & 0xf0000) >> 16) - 1;

      if (flagImage != null) {
        graphics.drawImage(flagImage, x - offset * 20, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    graphics.setClip(0, 0, 176, 204);
  }

  private static void paintBottomTiles(Graphics graphics) {
    // Starts one tile row above the row that holds y = 184, so with 16 px tiles the rows are drawn
    // at 160, 176 and 192, clipped to the bottom strip.
    for (int y = (184 / backgroundImage.getHeight() - 1) * backgroundImage.getHeight(); y < 204; y += backgroundImage.getHeight()) {
      int x = 0;
      while (x < 176) {
        if (backgroundImage != null) {
          graphics.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
          x += backgroundImage.getWidth();
        }
      }
    }
  }

  /**
   * Tiles the background image across the top row from x = 0 to the 176 px edge.
   */
  private static void paintTopTiles(Graphics graphics) {
    int x = 0;
    while (x < 176) {
      if (backgroundImage != null) {
        graphics.drawImage(backgroundImage, x, 0, Graphics.TOP | Graphics.LEFT);
        x += backgroundImage.getWidth();
      }
    }
  }
}
