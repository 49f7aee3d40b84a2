import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * A puzzle played through the running game from the main menu: the hints of the left soft key, a
 * pencil mark set by holding a digit, and a scored round whose results add to today's total once
 * (issue 13 item 1) and show on the records pages.
 */
public class PuzzleTest {
  private static final int FIRE = '5', DOWN = '8', RIGHT = '6';

  private static Object get(Object o, String name) throws Exception {
    // A Class stands for its static fields; Field.get ignores its argument for a static field.
    Class c = o instanceof Class ? (Class) o : o.getClass();
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static int getInt(Object o, String name) throws Exception {
    return ((Integer) get(o, name)).intValue();
  }

  /** Waits until the game is in state 9 with the puzzle screen in phase (4 also in play). */
  private static void awaitPhase(int phase) throws Exception {
    // Phase 4 already holds while the board loads, so in play is waited for as well.
    for (int i = 0; i < 600 && !(Emulator.state() == 9 && Painter.get().phase == phase
        && (phase != 4 || Painter.get().inGame)); i++) {
      Emulator.sleep(50);
    }
    assertEquals(9, Emulator.state());
    assertEquals(phase, Painter.get().phase);
    Emulator.sleep(300);
  }

  /**
   * Waits for the map that a game left for the app menu reloads into, past the tip it may show
   * first (at random), whose Continue goes on to the map.
   */
  private static void awaitMap() throws Exception {
    // Stops at the map or when Continue (14) is on either soft key, then presses the soft key that
    // holds it.
    for (int i = 0; i < 600 && !Emulator.at(3, 1001) && Device.shown[0] != 14
        && Device.shown[1] != 14; i++) {
      Emulator.sleep(50);
    }
    if (Emulator.at(3, 8)) {
      Emulator.key(Device.shown[0] == 14 ? -6 : -7);
    }
    Emulator.await(3, 1001);
  }

  /** Waits until the int field of the game is at most max. */
  private static void awaitAtMost(Object o, String name, int max) throws Exception {
    for (int i = 0; i < 600 && getInt(o, name) > max; i++) {
      Emulator.sleep(50);
    }
    assertTrue(name, getInt(o, name) <= max);
  }

  private static void awaitMenu(Sudoku game, boolean open) throws Exception {
    for (int i = 0; i < 600 && ((Boolean) get(game, "menuOpen")).booleanValue() != open; i++) {
      Emulator.sleep(50);
    }
    assertEquals(Boolean.valueOf(open), get(game, "menuOpen"));
  }

  /** Right turns the statistics page. */
  private static void nextPage(int page) {
    Emulator.key(RIGHT);
    for (int i = 0; i < 600 && Painter.defaultPage != page; i++) {
      Emulator.sleep(50);
    }
    assertEquals(page, Painter.defaultPage);
  }

  /** Hands one key event (keyPressed, keyRepeated, keyReleased) to the displayed canvas. */
  private static void canvas(String event, int keyCode) throws Exception {
    Displayable d = Display.getDisplay(AppMidlet.getInstance()).getCurrent();
    // Only the displayed class's own methods are looked up.
    Method m = d.getClass().getDeclaredMethod(event, new Class[] {int.class});
    m.setAccessible(true);
    m.invoke(d, new Object[] {new Integer(keyCode)});
  }

  /**
   * From the map or the main menu: Play, then row `row` of the puzzle menu (0 tutorial, 1 to 5 the
   * levels); returns the game in play.
   */
  private static Sudoku toPuzzle(int row) throws Exception {
    Emulator.start();
    if (Emulator.at(3, 1001)) Emulator.key(-7);
    MenuTest.toMainMenu();
    // A returning player, so the round goes back to the puzzle menu and the map is open.
    DCCafeSudoku.progress.setUnlocked(true);
    Config.showBonus = false;
    Emulator.key(FIRE);
    awaitPhase(2);
    // A saved game puts its resume row first.
    for (int i = Painter.savedGame != null ? -1 : 0; i < row; i++) Emulator.key(DOWN);
    Emulator.key(FIRE);
    awaitPhase(4);
    // Hints on the left soft key, pause on the right.
    assertEquals(27, Device.shown[0]);
    assertEquals(9, Device.shown[1]);
    return (Sudoku) Painter.get();
  }

  private static Board board(Sudoku game) throws Exception {
    return (Board) get(game, "currentBoard");
  }

  /** Selects the first empty cell and returns its index (row by row). */
  private static int selectEmpty(Board b) {
    for (int i = 0; i < 81; i++) {
      if (b.cells[i % 9][i / 9] == 0) {
        Board.selectedX = i % 9;
        Board.selectedY = i / 9;
        return i;
      }
    }
    throw new AssertionError("no empty cell");
  }

  private static int empties(Board b) {
    int n = 0;
    for (int i = 0; i < 81; i++) if (b.cells[i % 9][i / 9] == 0) n++;
    return n;
  }

  /** A short press of digit d on the selected cell, as a player enters it. */
  private static void enter(Board b, int d) throws Exception {
    // '0' + d is the key code of digit d.
    Emulator.key('0' + d);
    // Up to 200 polls of 20 ms, 4 s.
    for (int i = 0; i < 200 && b.cells[Board.selectedX][Board.selectedY] != d; i++) {
      Emulator.sleep(20);
    }
    assertEquals(d, b.cells[Board.selectedX][Board.selectedY]);
  }

  /** The left soft key opens the hints; row `row` is picked with the keys. */
  private static void hint(Sudoku game, int row) throws Exception {
    assertEquals(27, Device.shown[0]);
    Emulator.key(-6);
    awaitMenu(game, true);
    for (int i = 0; i < row; i++) Emulator.key(DOWN);
    Emulator.key(FIRE);
    awaitMenu(game, false);
    // keys are taken again once the hint's cool-down has run out
    awaitAtMost(game, "cooldown", 0);
    awaitAtMost(DCCafeSudoku.class, "pressCooldown", 0);
  }

  @Test
  public void eachHintOfTheMenuActsOnTheBoardAndAHeldDigitSetsAPencilMark() throws Exception {
    Sudoku game = toPuzzle(1);
    Board b = board(game);
    byte[] solution = (byte[]) get(b, "solution");
    int hints = getInt(game, "hintsLeft");

    // Held past 750 ms (with the phone's repeats) a digit becomes a mark; the release enters none.
    int cell = selectEmpty(b);
    int x = cell % 9, y = cell / 9;
    // Repeats every 100 ms until the mark appears, for at most 10 s.
    canvas("keyPressed", '7');
    for (int i = 0; i < 100 && b.marks[x][y][0] == 0; i++) {
      Emulator.sleep(100);
      canvas("keyRepeated", '7');
    }
    canvas("keyReleased", '7');
    awaitAtMost(Sudoku.class, "holdTime", 0);
    assertEquals(7, b.marks[x][y][0]);
    assertEquals(0, b.cells[x][y]);

    // Reveal a cell: one empty cell gets its solution, marked as hinted.
    int empty = empties(b);
    hint(game, 0);
    assertEquals(empty - 1, empties(b));
    // solution is row by row, index y * 9 + x, while cells is [x][y].
    assertEquals(solution[b.cursorY * 9 + b.cursorX], b.cells[b.cursorX][b.cursorY]);
    // 2 marks a hinted cell.
    assertEquals(2, b.flags[b.cursorX][b.cursorY]);

    // Solve this cell: the selected empty cell, and only it.
    cell = selectEmpty(b);
    hint(game, 1);
    assertEquals(empty - 2, empties(b));
    assertEquals(solution[cell], b.cells[cell % 9][cell / 9]);
    assertEquals(2, b.flags[cell % 9][cell / 9]);

    // Check for errors: a wrong digit entered by a short press is flagged, and stays.
    cell = selectEmpty(b);
    // Always another digit from 1 to 9: 9 gives 1, 4 gives 5.
    int wrong = solution[cell] % 9 + 1;
    enter(b, wrong);
    assertEquals(0, b.flags[cell % 9][cell / 9]);
    hint(game, 2);
    assertEquals(1, b.flags[cell % 9][cell / 9]);
    assertEquals(wrong, b.cells[cell % 9][cell / 9]);
    // Each of the three hints used one.
    assertEquals(hints - 3, getInt(game, "hintsLeft"));

    // The pause dialog's row back to the app menu saves the game and comes back on the map.
    assertEquals(9, Device.shown[1]);
    // The right soft key opens the pause dialog; one row down is the way back to the app menu.
    Emulator.key(-7);
    Emulator.key(DOWN);
    Emulator.key(FIRE);
    awaitMap();
  }

  @Test
  public void aScoredRoundAddsToTodaysTotalOnceAndTheRecordsPagesShowIt() throws Exception {
    Sudoku game = toPuzzle(5);
    // Slot 0 of bestTimes is today's total; statistics slot 0 counts games played and slot 6 the
    // expert level's wins.
    int today = ((int[]) get(Sudoku.class, "bestTimes"))[0];
    int played = ((int[]) get(Sudoku.class, "statistics"))[0];
    int expert = ((int[]) get(Sudoku.class, "statistics"))[6];
    // The expert level's one hint is spent, so the results count no hints down into points.
    hint(game, 0);
    assertEquals(0, getInt(game, "hintsLeft"));
    Board b = board(game);
    byte[] solution = (byte[]) get(b, "solution");
    while (empties(b) > 0) {
      enter(b, solution[selectEmpty(b)]);
    }

    // The results, three seconds after the solving digit, with only OK to press.
    for (int i = 0; i < 600 && !(getInt(game, "elapsedMs") >= 3000 && Device.shown[0] == 1); i++) {
      Emulator.sleep(50);
    }
    assertEquals(1, Device.shown[0]);
    int points = getInt(game, "pendingScore");
    // Integer division drops part-seconds: 61900 ms gives 61.
    int seconds = getInt(game, "scoreTime") / 1000;
    int time = getInt(game, "levelTime") / 1000;
    assertEquals(460, points);
    // Today's total already holds points and seconds before OK is pressed.
    assertEquals(today + points + seconds, ((int[]) get(Sudoku.class, "bestTimes"))[0]);
    // OK submits the round and goes back to the puzzle menu; it used to add the round once more.
    Emulator.key(-6);
    awaitPhase(2);
    int[] totals = (int[]) get(Sudoku.class, "bestTimes");
    // Unchanged after OK: the round counts once.
    assertEquals("today's total after OK", today + points + seconds, totals[0]);

    // Back from the puzzle menu to the map, then its records point and the game statistics row.
    Emulator.key(-7);
    awaitMap();
    // Right moves the map's focus to the records point, screen 85.
    Emulator.key(RIGHT);
    Emulator.key(FIRE);
    Emulator.await(3, 85);
    Emulator.key(FIRE);
    awaitPhase(5);
    // Page 1 draws a bar per day from the totals read back from the settings, today's in slot 0.
    assertEquals(0, Painter.defaultPage);
    assertEquals(today + points + seconds, ((int[]) get(Sudoku.class, "bestTimes"))[0]);
    // Page 2: wins per level.
    nextPage(1);
    assertEquals(expert + 1, ((int[]) get(Sudoku.class, "statistics"))[6]);
    // Page 3: games played, total time and best time per level.
    nextPage(2);
    String text = ((String[]) get(((Object[]) get(Sudoku.class, "summaryPanels"))[2], "texts"))[0];
    // "\\n" is the two-character line marker, not a newline.
    assertTrue(text, text.indexOf(Device.getText(42) + " " + (played + 1) + "\\n") >= 0);
    // Minutes with two digits below ten minutes: 75 s gives "01:15", 605 s gives "10:05".
    String best = Device.getText(55) + " " + (time < 600 ? "0" : "") + time / 60
        + (time % 60 < 10 ? ":0" : ":") + time % 60;
    assertTrue(text, text.endsWith(best));
    Emulator.key(-7);
    Emulator.await(3, 85);
    Emulator.key(-7);
    Emulator.await(3, 1001);
  }
}
