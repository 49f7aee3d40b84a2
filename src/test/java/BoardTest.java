/*
 * Tests Board's puzzle generation, tutorial levels, hints, pencil marks and restoring a saved
 * board, with no emulator. A brute-force counter independent of Board checks that each puzzle has
 * one solution, and solveByHints drives Board's give-up step until the grid is full. The selection
 * lives in Board's static selectedX and selectedY, which the select helpers write before the Board
 * calls that act on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Board rules: puzzles, hints and solving. Pure logic, no emulator. */
public class BoardTest {
  /** Counts the solutions of the givens up to 2, independently of Board's solver. */
  private static int solutions(byte[][] g) {
    // Only the first empty cell in index order (column i % 9, row i / 9) is branched on, since
    // every solution must fill it; recursion handles the rest.
    for (int i = 0; i < 81; i++) {
      int x = i % 9, y = i / 9;
      if (g[x][y] != 0) continue;
      int n = 0;
      // Once n reaches 2 no further digits are tried, which is enough to tell one solution from
      // several.
      for (byte d = 1; d <= 9 && n < 2; d++) {
        if (allowed(g, x, y, d)) {
          g[x][y] = d;
          n += solutions(g);
          // Clearing the cell after each try leaves the caller's grid as it was.
          g[x][y] = 0;
        }
      }
      return n;
    }
    // No empty cell is left, so the filled grid counts as one solution.
    return 1;
  }

  private static boolean allowed(byte[][] g, int x, int y, int d) {
    for (int k = 0; k < 9; k++) {
      // k walks the 3x3 box; for x = 4, y = 7, k = 5 this gives bx = 3 + 2 = 5 and by = 6 + 1 = 7.
      int bx = x - x % 3 + k % 3, by = y - y % 3 + k / 3;
      if (g[k][y] == d || g[x][k] == d || g[bx][by] == d) return false;
    }
    return true;
  }

  private static byte[][] copy(byte[][] a) {
    byte[][] c = new byte[9][];
    // The solver writes into its grid, so it gets its own rows rather than Board's arrays.
    for (int x = 0; x < 9; x++) c[x] = (byte[]) a[x].clone();
    return c;
  }

  private static int givens(Board b) {
    int n = 0;
    for (int i = 0; i < 81; i++) if (b.givens[i % 9][i / 9] > 0) n++;
    return n;
  }

  /** Runs the give-up step (as Sudoku does every 75 ms) until solved; returns the steps taken. */
  private static int solveByHints(Board b) {
    int steps = 0;
    // The cap of 82 passes ends the loop if steps stop filling cells.
    while (!b.isSolved() && steps <= 81) {
      if (!b.findEmptyCell(true)) b.fillCell(true, true);
      steps++;
    }
    return steps;
  }

  private static void select(int x, int y) {
    Board.selectedX = x;
    Board.selectedY = y;
  }

  /** Selects an empty cell of b. */
  private static void selectEmpty(Board b) {
    for (int i = 0; i < 81; i++) {
      if (b.cells[i % 9][i / 9] == 0) {
        select(i % 9, i / 9);
        return;
      }
    }
  }

  @Test
  public void everyDifficultyGeneratesAPuzzleWithOneSolutionAndHarderHasFewerGivens() {
    // 82 is above any count, so the first difficulty always passes the n <= previous check.
    int previous = 82;
    for (int d = 0; d <= 4; d++) {
      Board b = new Board(d, null);
      int n = givens(b);
      assertTrue("difficulty " + d + " has " + n + " givens", n <= previous && n < 81);
      previous = n;
      assertEquals(1, solutions(copy(b.givens)));
      for (int i = 0; i < 81; i++) assertEquals(b.givens[i % 9][i / 9], b.cells[i % 9][i / 9]);
      assertFalse(b.isSolved());
      b.generate();
      assertEquals(1, solutions(copy(b.givens)));
    }
    assertTrue(givens(new Board(4, null)) < givens(new Board(0, null)));
  }

  @Test
  public void tutorialLevelsHaveOneSolutionEach() {
    for (int level = 0; level <= 5; level++) {
      Board b = new Board(true, level, null);
      assertTrue(b.tutorial);
      assertEquals(level, b.level);
      assertEquals(1, solutions(copy(b.givens)));
      // Each give-up step must fill exactly one empty cell.
      assertEquals(81 - givens(b), solveByHints(b));
      assertTrue(b.isSolved());
    }
  }

  @Test
  public void hintsRevealSolveAndCheck() {
    Board b = new Board(1, null);
    b.revealCell();
    assertEquals(5, b.highlight[b.cursorX][b.cursorY]);
    assertTrue(b.cells[b.cursorX][b.cursorY] > 0);

    // Solve selected mends a wrong digit and leaves the cursor on it
    selectEmpty(b);
    int x = Board.selectedX, y = Board.selectedY;
    b.solveSelected(false);
    byte right = b.cells[x][y];
    // right % 9 + 1 is always another digit in 1 to 9: 9 gives 1, 4 gives 5.
    b.enterDigit(right % 9 + 1);
    b.solveSelected(false);
    assertEquals(right, b.cells[x][y]);
    assertEquals(x, b.cursorX);
    assertEquals(y, b.cursorY);

    // Check errors flags the wrong digit only; a given cannot be changed
    b.enterDigit(right % 9 + 1);
    b.checkErrors(false);
    assertEquals(1, b.flags[x][y]);
    assertEquals(5, b.highlight[x][y]);
    assertEquals(right % 9 + 1, b.cells[x][y]);
    // Letting time pass must clear the highlight set by the check.
    b.update(1000);
    assertEquals(0, b.highlight[x][y]);
    for (int i = 0; i < 81; i++) {
      if (i % 9 != x || i / 9 != y) assertTrue(b.flags[i % 9][i / 9] != 1);
      // Selects the last given in index order, so the enterDigit below targets a given.
      if (b.givens[i % 9][i / 9] > 0) select(i % 9, i / 9);
    }
    byte given = b.cells[Board.selectedX][Board.selectedY];
    b.enterDigit(given % 9 + 1);
    assertEquals(given, b.cells[Board.selectedX][Board.selectedY]);
  }

  @Test
  public void marksToggleUpToFourAndIgnoreNonDigits() {
    Board b = new Board(true, 0, null);
    selectEmpty(b);
    byte[] m = b.marks[Board.selectedX][Board.selectedY];
    // -1 is not a digit and must leave the marks unchanged; of 1 to 5 only the first four fit.
    b.toggleMark(-1);
    for (int d = 1; d <= 5; d++) b.toggleMark(d);
    assertEquals("[1, 2, 3, 4]", java.util.Arrays.toString(m));
    b.toggleMark(2);
    assertEquals(0, m[1]);
  }

  @Test
  public void aRestoredBoardWorksOutItsSolution() {
    Board played = new Board(2, null);
    selectEmpty(played);
    played.solveSelected(false);
    // The copy holds the givens and the current digits, including the one solved, and must reach
    // the same grid as the board it came from.
    Board b = new Board((short) 2, null);
    for (int i = 0; i < 81; i++) {
      b.givens[i % 9][i / 9] = played.givens[i % 9][i / 9];
      b.cells[i % 9][i / 9] = played.cells[i % 9][i / 9];
    }
    b.restored = true;
    assertFalse(b.isSolved());
    solveByHints(b);
    solveByHints(played);
    for (int i = 0; i < 81; i++) assertEquals(played.cells[i % 9][i / 9], b.cells[i % 9][i / 9]);
  }
}
