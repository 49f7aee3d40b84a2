import javax.microedition.lcdui.Graphics;

/**
 * A sudoku board. Every array is indexed [x][y] (column, row); a cell value of 0 is empty. cells
 * also holds the givens, which the player cannot change.
 */
public final class Board
{
   /** Givens kept for each difficulty 0 to 4; harder levels get fewer. */
   private static final int[]           targetGivens = { 40, 35, 31, 28, 25 };
   /**
    * Tutorial and challenge levels 0 to 5, row by row. Each has exactly one solution, and the
    * givens thin out from level to level.
    */
   private static final String[]        tutorials = {
      "305400807817236400409805630041700050703080060682903174000320700130547082204098503",
      "098152003360000025524903078106200050800500214200000689400090701600074000950321846",
      "000000000635087019149200875006090327000002504003054901067045130304001706080030000",
      "040000000030401692200050040704090000019007008000800907400020036073540280026103504",
      "600000000080600902009008001308060020210000003906100070071025000000046018060980507",
      "062405010300610000000007000000000000010050024643000008000321047000046180020000003" };

   /** Flag bits: a digit found wrong by checkErrors, a digit put in by a hint. */
   private static final int             WRONG = 1;
   private static final int             HINTED = 2;

   /** The player's selection, shared by all boards. */
   public static int                    selectedX;
   public static int                    selectedY;

   // Layout, worked out by loadResources for the current screen
   private static int                   cellSize;
   private static int                   left;
   private static int                   top;

   public int                           difficulty;
   public int                           level;
   public boolean                       tutorial;
   /** Set by Sudoku.loadGame: the solution is then worked out again from the loaded givens. */
   public boolean                       restored;

   public byte[][]                      givens = new byte[9][9];
   public byte[][]                      cells = new byte[9][9];
   public byte[][]                      flags = new byte[9][9];
   public byte[][][]                    marks = new byte[9][9][4];
   /** Blink count down of each cell; 5 blinks it for a second. */
   public byte[][]                      highlight = new byte[9][9];
   /** Cell changed by the last hint or solver step. */
   public int                           cursorX;
   public int                           cursorY;

   private byte[]                       solution;
   private int                          marker = -1;
   private int                          blinkTime;

   /** A generated board of the difficulty. */
   public Board(int difficulty, Sudoku game)
   {
      this.difficulty = difficulty;
      generate();
   }

   /** Tutorial or challenge board of level 0 to 5. */
   public Board(boolean tutorial, int level, Sudoku game)
   {
      this.tutorial = tutorial;
      this.level = level;
      for (int i = 0; i < 81; i++)
      {
         // Each character is one digit, with '0' for an empty cell. The level must be 0 to 5.
         // Cells start as a copy of the givens.
         givens[i % 9][i / 9] = (byte) (tutorials[level].charAt(i) - '0');
         cells[i % 9][i / 9] = givens[i % 9][i / 9];
      }
   }

   /** An empty board of the difficulty, filled in by the caller (help preview, restored save). */
   public Board(short difficulty, Sudoku game)
   {
      // All arrays stay zero, and the solution is worked out from the givens on first use.
      this.difficulty = difficulty;
   }

   public static void loadResources()
   {
      int h = Sudoku.screenHeight - Sudoku.bottomBarHeight;
      // Cells are square and fit the smaller side. For a 240 by 320 screen with a 20 px bar: h =
      // 300, cellSize = (240 - 8) / 9 = 25, left = (240 - 225) / 2 = 7, top = (300 - 225) / 2 =
      // 37.
      cellSize = (Math.min(Sudoku.screenWidth, h) - 8) / 9;
      left = (Sudoku.screenWidth - cellSize * 9) / 2;
      top = (h - cellSize * 9) / 2;
   }

   /**
    * New puzzle: a random full grid, then cells emptied in random order as long as the puzzle
    * keeps one solution, until the difficulty's number of givens is reached.
    */
   public void generate()
   {
      byte[] grid = new byte[81];
      solution = new byte[81];
      // Solving an empty grid with shuffled digits gives a random full grid in solution.
      solve(grid, solution, 1, true);
      System.arraycopy(solution, 0, grid, 0, 81);

      byte[] order = new byte[81];
      for (int i = 0; i < 81; i++) order[i] = (byte) i;
      int count = 81;
      // Stops once the target is reached or every cell has been tried once, so a board may keep
      // more givens than the target.
      for (int i = 80; (i >= 0) && (count > targetGivens[difficulty]); i--)
      {
         // One Fisher-Yates step picks a cell not tried yet
         int j = Sudoku.randomInt(i + 1);
         byte cell = order[j];
         order[j] = order[i];
         order[i] = cell;
         byte keep = grid[cell];
         grid[cell] = 0;
         // A limit of 2 is enough to tell one solution from several. A cell whose removal allows
         // more than one solution gets its digit back.
         if (solve(grid, null, 2, false) != 1) grid[cell] = keep;
         else count--;
      }

      for (int i = 0; i < 81; i++)
      {
         givens[i % 9][i / 9] = grid[i];
         cells[i % 9][i / 9] = grid[i];
         flags[i % 9][i / 9] = 0;
         highlight[i % 9][i / 9] = 0;
         for (int k = 0; k < 4; k++) marks[i % 9][i / 9][k] = 0;
      }
   }

   /**
    * Counts the solutions of grid (81 cells, row by row, 0 empty) up to limit, always trying the
    * empty cell with the fewest candidates. The first solution is copied into found; grid is
    * left as it was. With shuffle, digits are tried from a random start.
    */
   private static int solve(byte[] grid, byte[] found, int limit, boolean shuffle)
   {
      int best = -1;
      int bestMask = 0;
      int fewest = 10;
      // The scan stops early once a cell with a single candidate is found, because no cell can
      // have fewer.
      for (int i = 0; (i < 81) && (fewest > 1); i++)
      {
         if (grid[i] != 0) continue;
         int mask = candidates(grid, i);
         int n = 0;
         for (int d = 1; d <= 9; d++) if ((mask & (1 << d)) != 0) n++;
         // An empty cell with no candidate is a dead end, so this branch has no solution.
         if (n == 0) return 0;
         if (n < fewest)
         {
            fewest = n;
            best = i;
            bestMask = mask;
         }
      }
      if (best < 0)
      {
         if (found != null) System.arraycopy(grid, 0, found, 0, 81);
         return 1;
      }

      int count = 0;
      int start = shuffle ? Sudoku.randomInt(9) : 0;
      // Stops as soon as limit solutions are counted, so counting for uniqueness never runs
      // through the whole tree.
      for (int k = 0; (k < 9) && (count < limit); k++)
      {
         int d = (start + k) % 9 + 1;
         if ((bestMask & (1 << d)) == 0) continue;
         grid[best] = (byte) d;
         // found is passed on only while no solution has been counted, so it keeps the first
         // solution.
         count += solve(grid, (count == 0) ? found : null, limit - count, shuffle);
      }
      // Clears the tried cell, leaving grid as the caller gave it.
      grid[best] = 0;
      return count;
   }

   /** Bit d set for each digit d that row, column and box of cell i leave free. */
   private static int candidates(byte[] grid, int i)
   {
      int x = i % 9;
      int y = i / 9;
      int bx = x - x % 3;
      int by = y - y % 3;
      int used = 0;
      for (int k = 0; k < 9; k++)
      {
         // Empty cells set bit 0, including cell i itself; the mask below drops that bit.
         used |= 1 << grid[y * 9 + k];
         used |= 1 << grid[k * 9 + x];
         used |= 1 << grid[(by + k / 3) * 9 + bx + k % 3];
      }
      // 0x3FE keeps bits 1 to 9. With 1, 5 and 9 used, the result has bits 2, 3, 4, 6, 7 and 8.
      return ~used & 0x3FE;
   }

   /** The solution row by row, worked out from the givens where the board was not generated. */
   private byte[] solution()
   {
      // After a restore the solution is worked out once again from the loaded givens, then the
      // flag is cleared.
      if ((solution == null) || (restored))
      {
         byte[] grid = new byte[81];
         for (int i = 0; i < 81; i++) grid[i] = givens[i % 9][i / 9];
         solution = new byte[81];
         solve(grid, solution, 1, false);
         restored = false;
      }
      return solution;
   }

   public boolean isSolved()
   {
      byte[] s = solution();
      for (int i = 0; i < 81; i++)
      {
         if (cells[i % 9][i / 9] != s[i]) return false;
      }
      return true;
   }

   // Player input
   /** 1 up, 2 down, 3 left, 4 right, wrapping at the edges; 0 stays. */
   public void moveCursor(int direction)
   {
      // Adding 8 modulo 9 steps back one with wrap-around, so 0 goes to 8.
      if (direction == 1) selectedY = (selectedY + 8) % 9;
      else if (direction == 2) selectedY = (selectedY + 1) % 9;
      else if (direction == 3) selectedX = (selectedX + 8) % 9;
      else if (direction == 4) selectedX = (selectedX + 1) % 9;
   }

   /** Puts digit d (0 clears) in the selected cell unless it is a given. */
   public void enterDigit(int d)
   {
      if (givens[selectedX][selectedY] > 0) return;
      // Entering a digit also clears a WRONG or HINTED flag, and the digit becomes the tinted
      // marker.
      cells[selectedX][selectedY] = (byte) d;
      flags[selectedX][selectedY] = 0;
      setMarker(d);
   }

   /** Adds or removes pencil mark d (1 to 9) on the selected cell; a cell holds up to 4. */
   public void toggleMark(int d)
   {
      if ((d < 1) || (givens[selectedX][selectedY] > 0)) return;
      byte[] m = marks[selectedX][selectedY];
      for (int i = 0; i < 4; i++)
      {
         if (m[i] == d)
         {
            m[i] = 0;
            return;
         }
      }
      // With four marks already set, a new mark is ignored.
      for (int i = 0; i < 4; i++)
      {
         if (m[i] == 0)
         {
            m[i] = (byte) d;
            return;
         }
      }
   }

   /** Cells holding digit d are shown tinted; -1 for none. */
   public void setMarker(int d)
   {
      marker = d;
   }

   // Hints and solving
   /** Puts the solution in a random unsolved cell. */
   public void revealCell()
   {
      // The random index is only where the scan starts. The first empty or wrong cell from there,
      // wrapping, is filled, and it blinks only if one was found.
      if (fill(Sudoku.randomInt(81), true, true)) highlight[cursorX][cursorY] = 5;
   }

   /**
    * Finds the first empty cell from the selection on, in reading order, leaves cursorX/Y on it
    * and, with write, puts its solution there. False when no cell is empty.
    */
   public boolean findEmptyCell(boolean write)
   {
      return fill(selectedY * 9 + selectedX, false, write);
   }

   /** As findEmptyCell, but with wrong the first cell holding a wrong digit also counts. */
   public void fillCell(boolean wrong, boolean write)
   {
      fill(selectedY * 9 + selectedX, wrong, write);
   }

   private boolean fill(int start, boolean wrong, boolean write)
   {
      byte[] s = solution();
      for (int i = 0; i < 81; i++)
      {
         // The scan wraps past the last cell: from start 80 it checks 80, 0, 1 and so on.
         int n = (start + i) % 81;
         int x = n % 9;
         int y = n / 9;
         // Only empty cells count unless wrong is set; then a cell that differs from the solution
         // counts too.
         if ((cells[x][y] <= 0) || ((wrong) && (cells[x][y] != s[n])))
         {
            cursorX = x;
            cursorY = y;
            if (write)
            {
               cells[x][y] = s[n];
               flags[x][y] = HINTED;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Solves the selected cell when it is empty or, unless emptyOnly, wrong; cursorX/Y are then
    * left on it.
    */
   public void solveSelected(boolean emptyOnly)
   {
      byte v = solution()[selectedY * 9 + selectedX];
      byte c = cells[selectedX][selectedY];
      if ((c <= 0) || ((!emptyOnly) && (c != v)))
      {
         cells[selectedX][selectedY] = v;
         flags[selectedX][selectedY] = HINTED;
         cursorX = selectedX;
         cursorY = selectedY;
      }
   }

   /** Flags and blinks every wrong digit; with clear, wrong digits are also removed. */
   public void checkErrors(boolean clear)
   {
      byte[] s = solution();
      for (int i = 0; i < 81; i++)
      {
         int x = i % 9;
         int y = i / 9;
         if ((cells[x][y] > 0) && (cells[x][y] != s[i]))
         {
            flags[x][y] = WRONG;
            highlight[x][y] = 5;
            if (clear) cells[x][y] = 0;
         }
      }
   }

   // Frame
   /** Counts the blinks down, one step each 200 ms. */
   public void update(int delta)
   {
      blinkTime += delta;
      // A long delta can run several steps: 450 ms gives two steps and carries 50 ms.
      while (blinkTime >= 200)
      {
         blinkTime -= 200;
         for (int i = 0; i < 81; i++)
         {
            if (highlight[i % 9][i / 9] > 0) highlight[i % 9][i / 9]--;
         }
      }
   }

   /**
    * Draws the grid centred above the soft-key bar: digits in the large font (givens black,
    * hinted green, wrong red, others blue), pencil marks of empty cells in the small font at
    * the four corners, and the selection when showCursor is set.
    */
   public void paint(Graphics g, boolean showCursor)
   {
      int cs = cellSize;
      int fh = Config.smallFont.getHeight();
      g.setClip(0, 0, Sudoku.screenWidth, Sudoku.screenHeight);
      for (int i = 0; i < 81; i++)
      {
         int x = i % 9;
         int y = i / 9;
         int px = left + x * cs;
         int py = top + y * cs;
         int v = cells[x][y];

         // Odd counts are lit, so 5 shows lit at 5, 3 and 1 over five 200 ms steps, which is one
         // second.
         if ((highlight[x][y] & 1) != 0) g.setColor(0x9DCE34);
         else if ((v > 0) && (v == marker)) g.setColor(0xF2E6A0);
         else if ((x / 3 + y / 3) % 2 == 0) g.setColor(0xDECFA8);
         else g.setColor(0xE3C87E);
         g.fillRect(px, py, cs, cs);

         if (v > 0)
         {
            if (givens[x][y] > 0) g.setColor(0x000000);
            else if (flags[x][y] == WRONG) g.setColor(0xCC0000);
            else if (flags[x][y] == HINTED) g.setColor(0x2E7D32);
            else g.setColor(0x1A3FA0);
            // The digit is centred vertically in its cell.
            Config.largeFont.drawString(g, "" + v, px + cs / 2, py + (cs - Config.largeFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
         }
         else
         {
            g.setColor(0x6B5A2E);
            for (int k = 0; k < 4; k++)
            {
               if (marks[x][y][k] <= 0) continue;
               // Bit 0 of k picks the side (left or right) and bit 1 the edge (top or bottom), so
               // mark 3 sits bottom right.
               int mx = ((k & 1) == 0) ? px + 2 : px + cs - 1;
               int my = ((k & 2) == 0) ? py : py + cs - fh;
               Config.smallFont.drawString(g, "" + marks[x][y][k], mx, my, (((k & 1) == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.TOP);
            }
         }
      }

      // Grid lines, thicker between the 3×3 boxes
      g.setColor(0x535C31);
      for (int i = 0; i <= 9; i++)
      {
         // Box borders at 0, 3, 6 and 9 are 2 px wide, shifted back 1 px to centre them on the
         // border.
         int w = (i % 3 == 0) ? 2 : 1;
         g.fillRect(left + i * cs - w / 2, top, w, cs * 9);
         g.fillRect(left, top + i * cs - w / 2, cs * 9, w);
      }

      if (showCursor)
      {
         g.setColor(0xD02020);
         g.drawRect(left + selectedX * cs, top + selectedY * cs, cs, cs);
         // A second rectangle 1 px inside makes the cursor 2 px thick.
         g.drawRect(left + selectedX * cs + 1, top + selectedY * cs + 1, cs - 2, cs - 2);
      }
   }
}
