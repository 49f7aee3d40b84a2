/*
 * Drives a Painter directly, without canvas keys: onKey takes keys and commands, advance gives
 * each frame's result, and paint draws onto an offscreen 240 by 320 image. start builds the main
 * menu, picks a row and loads the board one step at a time before play begins. Painter.savedGame
 * is shared static state. It is cleared before each test, and the resume test needs it to carry
 * over from one painter to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The sudoku screen as DCCafeSudoku drives it: menu, loading, play, pause, results, statistics. */
public class PainterTest {
  /**
   * Keypad characters used as key codes.
   */
  private static final int DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
  private static Graphics g;

  /** Boots the game and lets its start-up loading (which makes the first painter) finish. */
  @Before
  public void boot() throws Exception {
    Emulator.start();
    Field state = DCCafeSudoku.class.getDeclaredField("gameState");
    state.setAccessible(true);
    // Waits up to 600 times, 50 ms apart, until the game has left state 0 and loaded its small
    // font.
    for (int i = 0; i < 600 && (state.getInt(null) == 0 || Config.smallFont == null); i++) {
      Emulator.sleep(50);
    }
    new Config();
    g = Image.createImage(240, 320).getGraphics();
    // Cleared so that a fresh menu starts a new game, with no resume row in front.
    Painter.savedGame = null;
  }

  private static Board board(Painter p) throws Exception {
    // currentBoard is declared on Sudoku, so this read needs p to be a Sudoku.
    Field f = Sudoku.class.getDeclaredField("currentBoard");
    f.setAccessible(true);
    return (Board) f.get(p);
  }

  /** Picks menu row `down` rows below the first, then loads the game as state 10 does. */
  private static Painter start(int down) {
    Painter p = Painter.create();
    p.buildMainMenu();
    for (int i = 0; i < down; i++) p.onKey(0, DOWN);
    p.onKey(0, FIRE);
    // FIRE on a level asks for loading: advance gives 2, and the painter enters phase 4 with its
    // board not yet full.
    assertEquals(2, p.advance(50));
    assertEquals(4, p.phase);
    assertFalse(p.isFull());
    // One step per index until isFull; finishAll then ends the loading and puts the painter in
    // play.
    for (int i = 0; i < p.getLength(); i++) p.step(i);
    assertTrue(p.isFull());
    Painter.finishAll();
    assertTrue(p.inGame);
    return p;
  }

  /** Runs frames (painting each) until advance gives a result, at most n. */
  private static int run(Painter p, int n) {
    for (int i = 0; i < n; i++) {
      // Each frame advances 100 ms and is painted; the first nonzero result ends the run.
      int result = p.advance(100);
      p.paint(g);
      if (result != 0) return result;
    }
    return 0;
  }

  @Test
  public void aSolvedBoardScoresItsPointsAndSecondsAndEndsTheRound() throws Exception {
    Painter p = start(1);
    assertEquals(0, run(p, 25));
    Board b = board(p);
    while (!b.isSolved()) if (!b.findEmptyCell(true)) b.fillCell(true, true);
    assertEquals(0, run(p, 40));
    p.onKey(3, 14);
    p.onKey(3, 1);
    assertEquals(4, p.advance(100));
    // The pending points, 90 plus 10 times 5 or 140, are handed out once; the second call gets 0.
    assertEquals(90 + 10 * 5, p.countPending(true));
    assertEquals(0, p.countPending(true));
    assertEquals(2, p.countPending(false));
    assertEquals(2, p.phase);
    assertTrue(p.isFull());
  }

  @Test
  public void givingUpFromThePauseDialogFillsTheBoardAndEndsTheRoundUnscored() throws Exception {
    Painter p = start(2);
    // Command 9 pauses: play stops, the soft keys carry commands 0 and 15, and the game is saved.
    p.onKey(3, 9);
    assertFalse(p.inGame);
    assertEquals(0, Device.shown[0]); // each bound command on its own soft key: Select and Resume
    assertEquals(15, Device.shown[1]);
    assertNotNull(Painter.savedGame);
    p.paint(g);
    // Two rows down is the give-up row; play resumes and fills the board, ending with result 4, a
    // cleared save and no reward or points.
    p.onKey(0, DOWN);
    p.onKey(0, DOWN);
    p.onKey(0, FIRE);
    assertEquals(0, p.advance(100));
    assertTrue(p.inGame);
    assertEquals(4, run(p, 200));
    assertTrue(board(p).isSolved());
    assertNull(Painter.savedGame);
    assertEquals(-1, p.checkReward());
    assertEquals(0, p.countPending(true));
  }

  @Test
  public void aGameLeftFromThePauseDialogIsSavedAndTheNextPainterResumesIt() throws Exception {
    Painter p = start(3);
    Board b = board(p);
    b.findEmptyCell(false);
    Board.selectedX = b.cursorX;
    Board.selectedY = b.cursorY;
    b.toggleMark(3);
    b.enterDigit(7);
    // Pause, one row down, then FIRE: leaving gives 1, and stop writes the saved bytes to the
    // GAME_SAVE record.
    p.onKey(3, 9);
    p.onKey(0, DOWN);
    p.onKey(0, FIRE);
    assertEquals(1, p.advance(100));
    p.stop();
    assertArrayEquals(Painter.savedGame, Device.readRecord("GAME_SAVE"));

    // With a saved game in place, the first menu row resumes it: a new Board with the same level,
    // givens, digits and marks.
    Painter q = start(0);
    Board r = board(q);
    assertTrue(r != b);
    assertEquals(b.difficulty, r.difficulty);
    for (int i = 0; i < 81; i++) {
      int x = i % 9, y = i / 9;
      assertEquals(b.givens[x][y], r.givens[x][y]);
      assertEquals(b.cells[x][y], r.cells[x][y]);
      assertArrayEquals(b.marks[x][y], r.marks[x][y]);
    }
    assertFalse(r.isSolved());
  }

  @Test
  public void backFromTheMenuAndFromTheStatisticsPages() {
    Painter p = Painter.create();
    p.buildMainMenu();
    p.paint(g);
    // Command 13 on the menu gives result 1 once; the next frame gives 0.
    p.onKey(3, 13);
    assertEquals(1, p.advance(50));
    assertEquals(0, p.advance(50));

    p.onShow(0, true);
    assertEquals(5, p.phase);
    // The statistics pages wrap: left from page 0 goes to page 2, and right twice from there
    // reaches page 1.
    p.onKey(0, LEFT);
    assertEquals(2, Painter.defaultPage);
    p.onKey(0, RIGHT);
    p.onKey(0, RIGHT);
    assertEquals(1, Painter.defaultPage);
    assertEquals(0, p.advance(50));
    p.paint(g);
    // Command 5 leaves the statistics with result 5.
    p.onKey(3, 5);
    assertEquals(5, p.advance(50));
  }
}
