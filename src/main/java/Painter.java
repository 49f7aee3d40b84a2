import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Framework base of the game screen. DCCafeSudoku drives the current painter through step
 * (loading), advance (update, returning a result code), onKey and paint, and the subclass fills
 * in the hooks. Phase 2 is the game's own menu, 4 is play and 5 the statistics pages.
 */
public abstract class Painter
{
   /** Statistics page last shown, reopened after an interruption. */
   public static int                    defaultPage;
   /**
    * Saved game and settings, null when there is none. They are static so they survive a new
    * create(), and resetView keeps them in the GAME_SAVE and GAME_SETS records.
    */
   public static byte[]                 savedGame;
   public static byte[]                 savedSettings;

   private static Painter               current;
   private static boolean               recordsRead;
   private static Random                generator = new Random();

   public int                           phase = 2;
   /** True while playing with no framework dialog on top, so Sudoku paints the game itself. */
   public boolean                       inGame;

   private int                          steps;
   private int                          result;
   /** Seconds [0] and points [1] submitted but not yet collected by countPending. */
   private int[]                        pending = new int[2];
   /** The pause and settings dialog, null when not paused. */
   private Dialog                       settings;

   // Life cycle
   /**
    * Makes a new game and remembers it as the current painter. The save records are read on
    * the first call only; afterwards the static buffers are the newer copy.
    */
   public static Painter create()
   {
      if (!recordsRead)
      {
         savedGame = Device.readRecord("GAME_SAVE");
         savedSettings = Device.readRecord("GAME_SETS");
         recordsRead = true;
      }
      current = new Sudoku();
      return current;
   }

   public static Painter get()
   {
      return current;
   }

   /** Frames are drawn with plain lines, so there is no framework art to load. */
   public static void prepare()
   {
   }

   /** After a language change: the game reloads its texts. */
   public static void clearAll()
   {
      // Needs create to have run first; before it current is null.
      current.reloadLabels();
   }

   /** Starts play once a game has been loaded. */
   public static void finishAll()
   {
      // Play stays held while the pause dialog is open.
      current.inGame = (current.settings == null);
   }

   /** Leaving for the app menu: the save is written and the game's images are let go. */
   public void stop()
   {
      inGame = false;
      resetView();
      releaseImages();
   }

   /** Writes the save buffers to their records. */
   public void resetView()
   {
      Device.writeRecord("GAME_SAVE", savedGame);
      Device.writeRecord("GAME_SETS", savedSettings);
   }

   // Loading: the 13 stages, then the 3 extras
   public void step(int i)
   {
      if (i < 13) loadStage(i);
      else loadExtras(i - 13);
      // Steps 0 to 12 are stages and 13 to 15 are extras 0 to 2, so after step 15 steps is 16 and
      // isFull holds.
      steps = i + 1;
   }

   public int getLength()
   {
      return 16;
   }

   public boolean isFull()
   {
      return steps >= getLength();
   }

   /** Texts are read again by the load steps, so the next start reloads them. */
   public void reloadLabels()
   {
      steps = 0;
   }

   // Update, keys and paint
   /**
    * Runs one frame of the current phase and returns its result: 1 back to the app menu, 2 load
    * the chosen game, 4 round over, 5 leave the statistics, 0 nothing.
    */
   public int advance(int delta)
   {
      int code = 0;
      // While the pause dialog is open the phase handlers do not run, so play is frozen.
      if (settings != null)
      {
         int[] r = settings.update(delta);
         // Row 0 and the resume softkey close the dialog, row 1 (13) leaves for the app menu
         // with the game saved by the pause, and the game's own rows go to handleCommand.
         if (r != null)
         {
            if ((r[0] == 1) && (r[1] == 13))
            {
               settings = null;
               result = 1;
            }
            else if ((r[0] == 1) && (r[1] != 0)) handleCommand(r);
            else if ((r[0] == 1) || (r[1] == 15)) handlePause(false);
         }
      }
      else if (phase == 2) code = handleMenuInput(delta);
      else if (phase == 4) code = updateFrame(delta);
      else if (phase == 5) showSummaryPage(defaultPage, delta);

      // A result set by switchScreen, closeMenu, the dialog or the statistics keys is used only
      // when the phase handler returned 0. It is cleared either way, so it is returned once.
      if (code == 0) code = result;
      result = 0;
      return code;
   }

   /** Event 0 press, 1 release, 2 repeat, 3 soft-key command (code is the command id). */
   public void onKey(int event, int code)
   {
      // Dialog.handleKey takes the key code first, then the event.
      if (settings != null) settings.handleKey(code, event);
      else if (phase == 2) routeMenuEvent(event, code);
      else if (phase == 4) handleKeyPress(event, code);
      else if (phase == 5)
      {
         int key = Device.mapKey(code);
         // getPageCount must be above zero, since the page keys take a remainder by it. Adding
         // pages before subtracting keeps the previous page in range: page 0 of 3 goes to 2.
         int pages = getPageCount();
         if (event == 3) result = 5;
         else if ((event == 0) && (key == 52)) onShow((defaultPage + pages - 1) % pages, false);
         else if ((event == 0) && (key == 54)) onShow((defaultPage + 1) % pages, false);
         else updateSummary(defaultPage, event, code);
      }
   }

   public void paint(Graphics g)
   {
      if (phase == 2) paintPreview(g);
      else if (phase == 5) paintStatsPanel(g, defaultPage);
      else paintGame(g);

      if (settings != null)
      {
         // This is the same size handlePause gives the dialog: a 20 pixel margin all round and one
         // font height more at the bottom.
         int w = Device.getWidth() - 40;
         int h = Device.getHeight() - 40 - Device.getFontHeight();
         Dialog.fillPanel(g, 20, 20, w, h, 0x9EA876, 0xC0C233, 4);
         drawFrame(g, 20, 20, w, h, 0);
         settings.paint(g, 20, 20);
      }
   }

   /**
    * Shows or hides the pause dialog: a resume row, then in play a row back to the app menu and
    * the game's own settings rows. The statistics pages have no pause.
    */
   public void handlePause(boolean showing)
   {
      // Cleared first, so a hide, or a show on the statistics pages, leaves no dialog.
      settings = null;
      if ((showing) && (phase != 5))
      {
         settings = new Dialog();
         settings.setLayout(0, (phase == 4) ? 5 : 1, 0);
         settings.addTitle(Device.getText(116), null, 1);
         settings.setItem(0, 0, Device.getText(78), null, 0);
         if (phase == 4)
         {
            // Command 13 is the one advance checks to leave for the app menu.
            settings.setItem(1, 0, Device.getText(76), null, 13);
            buildSettingsMenu(settings, 2);
         }
         settings.setAlign(0, 0);
         // advance treats command 15 as resume, like row 0.
         settings.setAlign(15, 1);
         settings.setPosition(Device.getWidth() - 40, Device.getHeight() - 40 - Device.getFontHeight());
         settings.reset();
      }
      // Outside play inGame stays false even with the dialog closed.
      inGame = (phase == 4) && (settings == null);
   }

   /** Enters the game's menu. */
   public void buildMainMenu()
   {
      phase = 2;
      inGame = false;
      settings = null;
      Device.resetFrame();
   }

   /** Opens statistics page pageIndex; the subclass builds the pages when topDown is set. */
   public void onShow(int pageIndex, boolean topDown)
   {
      phase = 5;
      defaultPage = pageIndex;
      inGame = false;
      settings = null;
      Device.resetFrame();
      Device.showCommand(5, 0);
   }

   // Services for the game
   /** From the menu starts the chosen game (result 2), in play ends the round (result 4). */
   public void switchScreen()
   {
      if (phase == 2)
      {
         phase = 4;
         // Clearing steps makes isFull false, so the chosen game is loaded again through step.
         steps = 0;
         result = 2;
      }
      else
      {
         phase = 2;
         inGame = false;
         result = 4;
      }
   }

   public void closeMenu()
   {
      result = 1;
   }

   /** Adds seconds of score time, or points when points is set. */
   public void submitScore(int value, boolean points)
   {
      // Index 1 holds points and index 0 seconds; values add up until countPending collects them.
      pending[points ? 1 : 0] += value;
   }

   /** Returns and clears the submitted points (or seconds). */
   public int countPending(boolean points)
   {
      int value = pending[points ? 1 : 0];
      pending[points ? 1 : 0] = 0;
      return value;
   }

   public boolean registerCompletion()
   {
      return true;
   }

   public boolean hasSavedGame()
   {
      return savedGame != null;
   }

   public DataInputStream openSavedGame()
   {
      if (savedGame == null) return null;
      return new DataInputStream(new ByteArrayInputStream(savedGame));
   }

   public DataInputStream openSettings()
   {
      if (savedSettings == null) return null;
      return new DataInputStream(new ByteArrayInputStream(savedSettings));
   }

   /** A bar per day over a base line, oldest first, scaled to the highest, value on top. */
   public void drawScoreList(Graphics g, int x, int y, int w, int h, int[] values)
   {
      // Starting at 1 keeps the division below defined when all values are 0. values must not be
      // empty, since the bar width divides by its length.
      int max = 1;
      for (int i = 0; i < values.length; i++) max = Math.max(max, values[i]);
      int bw = w / values.length;
      int fh = Config.smallFont.getHeight();
      g.setColor(0x535C31);
      g.fillRect(x, y + h - 2, bw * values.length, 2);
      for (int i = 0; i < values.length; i++)
      {
         // fh + 4 pixels are kept above the tallest bar for its label: h 60, fh 12, max 10 and
         // value 5 give a bar 22 high.
         int bh = (h - fh - 4) * values[i] / max;
         g.setColor(0x6A9807);
         g.fillRect(x + i * bw + 1, y + h - 2 - bh, bw - 2, bh);
         g.setColor(0x000000);
         if (values[i] > 0) Config.smallFont.drawString(g, "" + values[i], x + i * bw + bw / 2, y + h - 2 - bh - fh, Graphics.HCENTER | Graphics.TOP);
      }
   }

   /** One row per label with its count on the right. */
   public void drawStatList(Graphics g, int x, int y, int w, int h, int[] counts, String[] labels)
   {
      // Rows are an even share of h but never taller than the font plus 4. labels must not be
      // empty, and counts needs at least as many entries.
      int rh = Math.min(h / labels.length, Config.smallFont.getHeight() + 4);
      g.setColor(0x000000);
      for (int i = 0; i < labels.length; i++)
      {
         Config.smallFont.drawString(g, labels[i], x, y + i * rh, Graphics.LEFT | Graphics.TOP);
         Config.smallFont.drawString(g, "" + counts[i], x + w - 5, y + i * rh, Graphics.RIGHT | Graphics.TOP);
      }
   }

   // Static helpers
   /** Random int, never negative. */
   public static int nextRandom()
   {
      // The unsigned shift clears the sign bit, giving 0 to 2^31 - 1 even for Integer.MIN_VALUE,
      // which Math.abs would leave negative.
      return generator.nextInt() >>> 1;
   }

   /** Screen units to the 8-bit fixed point used by moves. */
   public static int toPixel(int v)
   {
      // 3 becomes 768.
      return v << 8;
   }

   public static int toScreen(int v)
   {
      // The shift rounds down, so -1 gives -1, not 0.
      return v >> 8;
   }

   /** Weight w (1024 = whole) times fixed-point v, in quarters: mix(1024, v) >> 2 == v. */
   public static int mix(int w, int v)
   {
      // mix(512, 256) is 512, which in quarters is 128, half of 256. w * v must stay within int:
      // with w 1024, v must be below 2^21.
      return (w * v) >> 8;
   }

   /** Thickness of drawFrame's border and margin. */
   public static int getPadding()
   {
      return 4;
   }

   /**
    * Border around a panel. Style Graphics.LEFT (4) or RIGHT (8) adds a speech tail under that
    * end; 0 none.
    */
   public static void drawFrame(Graphics g, int x, int y, int w, int h, int style)
   {
      g.setColor(0x535C31);
      // drawRoundRect covers width + 1 pixels, so w - 1 keeps the border inside w. The second
      // ring, one pixel in, makes it two pixels thick.
      g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
      g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 6, 6);
      if (style != 0)
      {
         // Any style other than LEFT puts the tail at the right end. The tail reaches 8 pixels
         // below the panel, outside h.
         int tx = (style == Graphics.LEFT) ? x + 12 : x + w - 12;
         g.fillTriangle(tx - 5, y + h, tx + 5, y + h, tx, y + h + 8);
      }
   }

   /** Text id naming an absence of days (a week, two weeks, a month), or -1 below a week. */
   public static int findTimeLabel(int days)
   {
      // Tested from the longest span down, so 30 days gets the label for 30 and not the one for 7.
      if (days >= 30) return 46;
      if (days >= 14) return 45;
      if (days >= 7) return 44;
      return -1;
   }

   // Hooks of the game
   public abstract void releaseImages();
   public abstract void loadStage(int p);
   public abstract void loadExtras(int p);
   public abstract int updateFrame(int delta);
   public abstract int handleMenuInput(int delta);
   public abstract void paintGame(Graphics g);
   public abstract void paintPreview(Graphics g);
   public abstract void buildSettingsMenu(Dialog dialog, int firstIndex);
   public abstract void handleKeyPress(int type, int code);
   public abstract void routeMenuEvent(int type, int code);
   public abstract void handleCommand(int[] command);
   public abstract void buildMenu(Dialog dialog, int firstIndex);
   public abstract void onMenuSelected(int[] command);
   public abstract int checkReward();
   public abstract void resetStatistics();
   public abstract int getPageCount();
   public abstract void paintStatsPanel(Graphics g, int index);
   public abstract void updateSummary(int page, int type, int code);
   public abstract void showSummaryPage(int page, int delta);
}
