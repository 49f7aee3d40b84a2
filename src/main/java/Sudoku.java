/*
 * Runs the screen of a 9-by-9 grid puzzle on a MIDP device, on top of the inherited Painter
 * framework. Resources are loaded step by step through loadStage and loadExtras. Each frame,
 * updateFrame advances the timers and then serves exactly one of three things: the modal dialog,
 * the hint menu or the board. handleKeyPress sends keys to the same three targets in the same
 * order of priority, and the paint methods draw them as layers. A game in progress is serialized
 * into the inherited savedGame bytes by saveGame and loadGame. Statistics, daily totals and
 * settings go into savedSettings through saveSettings and loadStats, and each pair must read
 * fields in the order they were written.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Members such as phase, inGame, savedGame, savedSettings, openSavedGame, openSettings,
 * hasSavedGame, submitScore, registerCompletion and drawFrame are used here without being
 * declared, so they come from Painter or above it.
 */
public final class Sudoku extends Painter
{
   // Level parameters
   private static final int[]           baseScores = { 90, 140, 220, 350, 460 };
   /**
    * hintsLeft for a fresh game at each difficulty. For example, difficulty 2 starts with 5 hints.
    */
   private static final int[]           startHints = { 10, 8, 5, 3, 1 };
   /**
    * Points added per hint still unused once the solved puzzle's results appear. For example,
    * difficulty 3 with 3 hints left adds 3 × 25 = 75.
    */
   private static final int[]           timePenalties = { 5, 10, 15, 25, 50 };
   
   // Game house keeping
   private Board                        currentBoard;
   /**
    * Board made for the practice entry and for each challenge level. At preview selection 0 it is
    * the board drawn.
    */
   private Board                        sampleBoard;
   /**
    * One board per difficulty, created in buildMainMenu and indexed by the menu's return code 0 to
    * 4.
    */
   private Board[]                      boards;
   /**
    * Board drawn in the menu preview when the entry after the five difficulties is highlighted.
    */
   private Board                        helpBoard;

   /**
    * Screen size, refreshed at the start of every updateFrame so that layout follows orientation
    * or size changes.
    */
   public static int                    screenWidth;
   public static int                    screenHeight;
   
   /**
    * While true, updateFrame and handleKeyPress feed the hint menu instead of the board.
    */
   private boolean                      menuOpen;
   /**
    * Set by command 1001. While it holds, updateFrame fills one cell every 75 ms, and at the 3 s
    * mark the screen is left with no score recorded.
    */
   private boolean                      gaveUp;
   /**
    * Set when the resume entry (-1) is chosen. Restart then calls loadGame, and case 11/12 keep
    * the restored hints and board instead of resetting them.
    */
   private boolean                      resuming;
   private boolean                      warningShown;
   /**
    * True while the timed sequence started by startLevel runs. A solved board then jumps straight
    * to the next level instead of scoring.
    */
   private boolean                      challengeMode;
   /**
    * Milliseconds since the current puzzle was solved, outside challenge mode. From 3000 onward
    * the results panel shows, hints drain into points and handlePause does nothing.
    */
   private int                          elapsedMs;
   /**
    * Accumulates frame time while gaveUp holds, so one cell is filled per 75 ms step.
    */
   private int                          blinkTimer;
   /**
    * Milliseconds during which handleKeyPress drops every key. It is set to 300 after dialogs or
    * the hint menu close, so the closing key press cannot also act on the board.
    */
   private int                          cooldown;
   /**
    * Unsolved play time in ms. It is used for statistics, the results panel and the four-minute
    * reward rule.
    */
   private int                          levelTime;
   /**
    * Like levelTime, but it stops growing once idleTime reaches 600000 ms (ten minutes without a
    * key). Its whole seconds feed the daily total and the submitted time score.
    */
   private int                          scoreTime;
   /**
    * Reset to 0 by every handled key press.
    */
   private int                          idleTime;
   /**
    * Points for the current puzzle: the base value from case 12 plus any leftover-hint points
    * added after the solve.
    */
   private int                          pendingScore;
   /**
    * Remaining hints. A hint-menu action costs one, and after a solve each remaining hint is
    * turned into points.
    */
   private int                          hintsLeft;
   /**
    * Starts at -1000 so that the first hint-to-points step comes 1300 ms after the results appear,
    * with later steps every 300 ms.
    */
   private int                          penaltyTimer;
   
   // Movement & input
   public static Random                 random = new Random();
   /**
    * When true, the next digit key release is written into the selected cell. Quick mode arms it
    * automatically whenever the selected cell holds a value of 0 or less.
    */
   public static boolean                pencilMode;
   /**
    * Cursor move code 1 to 4 collected from key events. updateFrame hands it to moveCursor and
    * then clears it, so each key moves the cursor once.
    */
   private static int                   pendingDigit;
   /**
    * Digit from the last key press, as given by Device.getDigit, or -1 for a non-digit or command
    * key.
    */
   private static int                   keyDigit;
   /**
    * Milliseconds the current key has been held. It is 0 when no hold is being timed and starts at
    * 1 on a press. Crossing 750 toggles a mark on the selected cell.
    */
   private static int                   holdTime;
   /**
    * 0 selects handleClassicKey and 1 selects handleQuickKey. It is toggled by command 16 and
    * stored in the settings.
    */
   public static int                    inputMode;

   /**
    * Font height reserved at the bottom of the screen; dialog and panel heights subtract it.
    */
   public static int                    bottomBarHeight;
   /**
    * Makes the next updateFrame call showPrompt once, so the soft commands match the new game.
    */
   private static boolean               firstFrame = true;

   // Graphics
   public static Image                  tileImage;
   /**
    * Set from the tile image's height. drawTile also uses it as the width of each frame in the
    * strip.
    */
   public static int                    tileSize = 0;

   /**
    * These arrays are cleared by releaseImages and rebuilt on demand by the null checks in
    * loadStage.
    */
   public static Image[]                backgroundImages;   
   public static Image[]                boxImages;
   public static Image[]                borderImages;
   public static Sprite[]               dialogSprites;
   public static Sprite[]               menuSprites;
   public static Sprite[]               digitSprites;
   public static Sprite[]               cellNumerals;
   public static Sprite[]               buttonSprites;

   // Achievements
   private static int[]                 rewardCounters = new int[2];
   /**
    * When true, pressing '#' during digit input fills an empty cell through the same
    * findEmptyCell/fillCell pair used by giving up.
    */
   private static boolean               markMode = false;
   public static boolean[]              achievements = new boolean[6];
   /**
    * Becomes true once registerCompletion succeeds after a tutorial board. From then on the
    * practice entry shows 0 points and challenge levels score 0.
    */
   public static boolean                completed = false;
   
   public static boolean                practice = false;
   /**
    * Set when a pause-menu entry opens an information dialog. Back from that dialog then reopens
    * the pause menu, and showDialog aligns its button differently.
    */
   private static boolean               confirmPending = false;

   // Dialogs
   private Dialog                       mainMenu;
   /**
    * The modal dialog. While it is set and dialogDelay has run out, it takes all input and the
    * board freezes.
    */
   private Dialog                       dialog;
   private static Dialog                hintMenu;
   /**
    * Milliseconds before dialog becomes visible and receives reset(). While it counts down, the
    * board still updates and dialog input is ignored.
    */
   private int                          dialogDelay;
   /**
    * Only provides the title frame and height of the results panel; drawResults draws the numbers
    * below it.
    */
   private Dialog                       winMenu;
   /**
    * The three statistics pages, rebuilt in onShow when entered from the top.
    */
   private static Dialog[]              summaryPanels;
   
   /**
    * Set when a challenge game is given up. Each frame it clears any dialog until paintGame has
    * drawn the resume banner once.
    */
   private boolean                      resumeNeeded = false;
   /**
    * Set when a long press toggles a mark. In classic mode it swallows type 2 key events until a
    * type 1 event clears it.
    */
   private boolean                      hintShown = false;

   // User interface resource strings
   public static String                 title;
   public static String                 hintsText;
   public static String                 completeTitle;
   public static String                 resumeText;
   public static String                 timeLabel;
   public static String[]               statLabels;

   // Records
   private static int[]                 statistics = new int[15];
   /**
    * Per-day point totals; index 0 is the current day, and updateFrame adds each scored solve to
    * it.
    */
   private static int[]                 bestTimes;
   /**
    * The Config.currentDay value for each entry of bestTimes, at the same index.
    */
   private static int[]                 recordIds;
   /**
    * Number of history entries in use, kept between 1 and 10.
    */
   private static int                   recordCount;

   public Sudoku()
   {
      super();
      // Quick input is the default; loadStats at the end overwrites it if settings exist.
      inputMode = 1;
      bottomBarHeight = Device.getFontHeight();

      screenWidth = Device.getWidth();
      screenHeight = Device.getHeight();
      
      // Seeds the history with today only when no earlier construction or settings load filled it.
      if (recordCount == 0)
      {
         bestTimes = new int[10];
         recordIds = new int[10];
         recordIds[0] = Config.currentDay();
         recordCount = 1;
      }
      
      statLabels = new String[] { Device.getText(51), Device.getText(52), Device.getText(53), Device.getText(54), Device.getText(55) };

      buttonSprites = new Sprite[4];
      short[] elements = Sprite.loadElements(65633);
      buttonSprites[0] = new Sprite(new short[][] { elements, elements, null }, false);

      elements = Sprite.loadElements(65641);
      buttonSprites[1] = new Sprite(new short[][] { elements, elements, null }, false);
      
      elements = Sprite.loadElements(65629);
      buttonSprites[2] = new Sprite(new short[][] { elements, elements, null }, false);
      
      elements = Sprite.loadElements(65655);
      buttonSprites[3] = new Sprite(new short[][] { elements, elements, null }, false);

      // Runs last, so saved values replace the defaults set above.
      loadStats();
   }
   
   /**
    * Drops image references and releases sprites so that the null checks in loadStage reload them
    * later. Any exception simply ends the method.
    */
   public final void releaseImages()
   {
      try
      {
         tileImage = null;
         backgroundImages = null;
         boxImages = null;
         borderImages = null;

         for (int i = 0; i<dialogSprites.length; i++) { if (dialogSprites[i] != null) dialogSprites[i].release(); }
         dialogSprites = null;
         for (int i = 0; i<menuSprites.length; i++) { if (menuSprites[i] != null) menuSprites[i].release(); }
         menuSprites = null;
         for (int i = 0; i<digitSprites.length; i++) { if (digitSprites[i] != null) digitSprites[i].release(); }
         digitSprites = null;
      }
      catch (Exception e) { }
   }

   // Loading resources
   public final void loadStage(int p)
   {
      try
      {
         // Each value of p performs one loading or reset step. Most image and sprite steps skip
         // their work when already loaded, so calling them again reuses what exists. An exception
         // ends the step without a report.
         switch (p)
         {
         // Restart
         case 0:

            // Restart clears all per-game timers and flags. penaltyTimer goes back to -1000 so the
            // hint drain again waits 1300 ms.
            firstFrame = true;
            gaveUp = false;
            menuOpen = false;
            warningShown = false;

            elapsedMs = 0; 
            blinkTimer = 0; 
            levelTime = 0;
            scoreTime = 0;
            idleTime = 0;
            pendingScore = 0;
            pencilMode = false; 
            penaltyTimer = -1000; 

            mainMenu.setSelection(0); 
            mainMenu.update(1); 
   
            // loadGame replaces currentBoard and restores hints and times from the saved bytes.
            if (this.resuming)
            {
               loadGame();
            }
            return;

         // Dialog sprites
         case 1:

            if (dialogSprites == null)
            {
               dialogSprites = new Sprite[2];
               short[] elements = Sprite.loadElements(327776);
               dialogSprites[0] = new Sprite(elements, true);
               elements = Sprite.loadElements(327735);
               dialogSprites[1] = new Sprite(elements, true);
            }
            return;

         // Tile image
         case 2:

            if (tileImage == null)
            {      
               tileImage = Sprite.loadImage(327778, 0, 1);
               // Frames in the tile strip are square, so the strip's height is also each frame's
               // width.
               tileSize = tileImage.getHeight();
            }
            return;

         // In-game menu sprites
         case 3:

            if (menuSprites == null)
            {
               menuSprites = new Sprite[3];
               short[] elements = Sprite.loadElements(327688);
               menuSprites[0] = new Sprite(elements, true);
               elements = Sprite.loadElements(327698);
               menuSprites[1] = new Sprite(elements, true);
               elements = Sprite.loadElements(327760);
               menuSprites[2] = new Sprite(elements, true);
            }
            return;

         // Background images
         case 4:

            if (backgroundImages == null)
            {
               backgroundImages = new Image[3];
               backgroundImages[0] = Sprite.loadImage(327762, 0, 1);
               backgroundImages[1] = Sprite.loadImage(327764, 0, 1);
               backgroundImages[2] = Sprite.loadImage(327748, 0, 1);
            }
            return;
      
         // Puzzle box images
         case 5:

            if (boxImages == null)
            {      
               boxImages = new Image[5];
               boxImages[0] = Sprite.loadImage(327681, 0, 1);
               boxImages[1] = Sprite.loadImage(327683, 0, 1);
               boxImages[2] = Sprite.loadImage(327687, 0, 1);
               boxImages[3] = Sprite.loadImage(327685, 0, 1);
               boxImages[4] = Sprite.loadImage(262228, 0, 1);
            }
            return;

         // Puzzle border images
         case 6:

            if (borderImages == null)
            {
               borderImages = new Image[4];
               borderImages[0] = Sprite.loadImage(262226, 0, 1);
               borderImages[1] = Sprite.loadImage(262224, 0, 1);
               borderImages[2] = Sprite.loadImage(262222, 0, 1);
               borderImages[3] = Sprite.loadImage(262220, 0, 1);
            }
            return;

         // Board resources
         case 7:

            Board.loadResources();
            return;

         // Hint menu
         case 8:

            // Three entries return codes 1 to 3, which updateFrame turns into a reveal, a solve of
            // the selected cell or an error check. Each one costs a hint.
            hintMenu = new Dialog();
            hintMenu.setLayout(0, 4, 0);
            hintMenu.addTitle(Device.getText(61), null, 1);
            hintMenu.setSprite(0, 0, Device.getText(19), buttonSprites[0], 1);
            hintMenu.setSprite(1, 0, Device.getText(20), buttonSprites[0], 2);
            hintMenu.setSprite(2, 0, Device.getText(21), buttonSprites[0], 3);
            hintMenu.setAlign(0, 0);
            hintMenu.setAlign(5, 1);
            // Width and height leave a 20-pixel margin on each side, matching where drawHintMenu
            // paints the panel.
            hintMenu.setPosition(Device.getWidth() - 40, Device.getHeight() - 40 - bottomBarHeight);
            return;

         // Game sprites
         case 9:

            // Unlike the other sprite steps, this one has no null check and recreates the ten
            // sprites on every call.
            digitSprites = new Sprite[10];
            short[] dat = Sprite.loadElements(327717);
            digitSprites[0] = new Sprite(dat, false);
            dat = Sprite.loadElements(327721);
            digitSprites[1] = new Sprite(dat, false);
            dat = Sprite.loadElements(327725);
            digitSprites[2] = new Sprite(dat, false);
            dat = Sprite.loadElements(327739);
            digitSprites[3] = new Sprite(dat, false);
            dat = Sprite.loadElements(327746);
            digitSprites[4] = new Sprite(dat, false);
            dat = Sprite.loadElements(327714);
            digitSprites[5] = new Sprite(dat, false);
            dat = Sprite.loadElements(327710);
            digitSprites[6] = new Sprite(dat, false);
            dat = Sprite.loadElements(327706);
            digitSprites[7] = new Sprite(dat, false);
            dat = Sprite.loadElements(327702);
            digitSprites[8] = new Sprite(dat, false);
            dat = Sprite.loadElements(327730);
            digitSprites[9] = new Sprite(dat, false);
            return;

         // Win dialog
         case 10:

            if (winMenu == null)
            {
               winMenu = new Dialog();
               winMenu.setLayout(0, 1, 0);
               winMenu.setPosition(Device.getWidth() - 40, Device.getHeight() - 40);
            }
            return;

         // Reset game labels
         case 11:

            // Only a new game resets the hint count; a resumed game keeps the count read by
            // loadGame.
            if (!resuming)
            {
               hintsLeft = startHints[currentBoard.difficulty];
            }

            title = Device.getText(40);
            // The label is built once here and rebuilt whenever a hint is spent, so the hint menu
            // always shows the current count.
            hintsText = Device.format(Device.getText(22), new String[] { "" + hintsLeft });
            completeTitle = Device.getText(36);
            resumeText = Device.getText(41);
            timeLabel = Device.getText(37);
            statLabels = new String[] { Device.getText(51), Device.getText(52), Device.getText(53), Device.getText(54), Device.getText(55) };

         // Case 11 has no return, so the labels step always continues into this one.
         case 12:

            // A board is generated only for a fresh non-challenge game. Challenge boards come from
            // startLevel, and resumed boards come from the save.
            if (challengeMode || resuming)
            {
            }
            else
            {
               currentBoard.generate();
            }
            // For example: a non-challenge game at difficulty 1 starts with 140 points, a
            // challenge level before completion gets 25, and a challenge level after completion
            // gets 0.
            pendingScore = 0;
            if (!challengeMode || completed)
            {
               if (!challengeMode)
               {
                  pendingScore = baseScores[currentBoard.difficulty];
               }
            }
            else
            {
               pendingScore = 25;
            }
            return;
         }
      }
      catch (Exception e) { }
   }

   public final void loadExtras(int p)
   {
      try
      {
         switch (p)
         {
         // Post resource loading
         case 0:

            // Registers icons for command codes 27 and 14, the same codes that showPrompt and
            // updateFrame later pass to showCommand.
            Device.registerIcon(27, 4, null, 0);
            Device.registerIcon(14, 5, null, 0);
            return;

         case 1:
            return;

         // Game sprites
         case 2:

            if (cellNumerals == null)
            {
               // The single numeral sprite used by the preview, where frame n - 1 shows value n.
               cellNumerals = new Sprite[1];
               short[] tmp = Sprite.loadElements(327774);
               cellNumerals[0] = new Sprite(tmp, true);
            }
            return;
         }
      }
      catch (Exception e) { }
   }

   // Game loop
   public final int getFpsLimit()
   {
      return 15;
   }

   public final int getSoftKeyIndex()
   {
      return 5;
   }

   /**
    * Advances one frame by delta ms and always returns 0. A visible dialog returns early and
    * freezes everything else. Otherwise either the hint menu or the board is updated.
    */
   public final int updateFrame(int delta)
   {
      screenWidth = Device.getWidth();
      screenHeight = Device.getHeight();

      // Play time counts only until the board is solved. scoreTime also stops once the player has
      // been idle for 600000 ms.
      if ((currentBoard != null) && (!currentBoard.isSolved()))
      {
         levelTime += delta;
         if (idleTime < 600000) scoreTime += delta;
         idleTime += delta;
      }
      
      if (firstFrame)
      {
         showPrompt();
         firstFrame = false;
      }
      if (cooldown > 0) cooldown -= delta;
      
      // In challenge mode, a give-up suppresses dialogs until paintGame clears resumeNeeded.
      if (challengeMode)
      {
         if (resumeNeeded)
         {
            dialog = null;
            dialogDelay = 0;
         }
      }
      if (dialog != null)
      {
         // During the delay the code falls through to the board logic below, so play continues
         // until the dialog appears.
         if (dialogDelay > 0)
         {
            dialogDelay -= delta;
            if (dialogDelay <= 0)
            {
               dialog.reset();
            }
         }
         else
         {
            int[] result;
            if ((result = dialog.update(delta)) != null)
            {
               // Button results: 1 closes the dialog and re-prompts. 5 goes back, either to the
               // pause menu via command 1004 if an information page was open, or out of the dialog
               // into handlePause(true). 13 leaves the screen.
               if (result[0] == 0)
               {
                  if (result[1] == 1)
                  {
                     dialog = null;
                     cooldown = 300;
                     showPrompt();
                  }
                  else if (result[1] == 5)
                  {
                     if (confirmPending)
                     {
                        Sudoku.this.handleCommand(new int[] { 1, 1004 });
                        confirmPending = false;
                     }
                     else
                     {
                        dialog = null;
                        handlePause(true);
                     }
                  }
                  else if (result[1] == 13)
                  {
                     dialog = null;
                     switchScreen();
                  }
               }
               else if (result[0] == 1)
               {
                  // Item results open information dialogs; marking confirmPending makes the later
                  // back action return to the pause menu.
                  confirmPending = true;

                  if (result[1] == 12)
                  {
                     showDialog(Device.getText(11), Device.getText(12), 0, false);
                  }
                  else if (result[1] == 13)
                  {
                     // The text shown for item 13 depends on the current input mode.
                     if (inputMode == 0)
                     {
                        showDialog(Device.getText(34), Device.getText(14), 0, false);
                     }
                     else
                     {
                        showDialog(Device.getText(35), Device.getText(14), 0, false);
                     }
                  }
                  else if (result[1] == 14)
                  {
                     showDialog(Device.getText(15), Device.getText(16), 0, false);
                  }
                  else if (result[1] == 15)
                  {
                     showDialog(Device.getText(17), Device.getText(18), 0, false);
                  }
               }
            }
            return 0;
         }
      }
      if (menuOpen)
      {
         int[] result;
         if ((result = hintMenu.update(delta)) != null)
         {
            if (result[0] == 0)
            {
               if (result[1] == 5)
               {
                  menuOpen = false;
                  showPrompt();
               }
            }
            else if (result[0] == 1)
            {
               // With no hints left, the three actions are refused with a message that appears
               // after 150 ms; the menu stays open and nothing is charged.
               if ((result[1] >= 1) && (result[1] <= 3) && (hintsLeft <= 0))
               {
                  showDialog(Device.getText(39), "", 150, false);
                  return 0;
               }

               if (result[1] == 1) 
               {
                  currentBoard.revealCell();
               }
               else if (result[1] == 2)
               {
                  // When findEmptyCell(true) returns false, fillCell runs first. The selected cell
                  // is then solved and marked with highlight value 5 at the cursor.
                  if (!currentBoard.findEmptyCell(true)) currentBoard.fillCell(true, true);
                  currentBoard.solveSelected(false);
                  currentBoard.highlight[currentBoard.cursorX][currentBoard.cursorY] = 5;
               }
               else if (result[1] == 3)
               {
                  currentBoard.checkErrors(false);
               }
               
               // The cooldown keeps the key that chose the hint from also reaching the board.
               cooldown = 300;
               menuOpen = false;
               showPrompt();
               
               // Hints are charged only after the action has run, and the label is rebuilt so the
               // hint menu shows the new count.
               if ((result[1] >= 1) && (result[1] <= 3)) 
               {
                  hintsLeft--;
                  hintsText = Device.format(Device.getText(22), new String[] { "" + hintsLeft });
               }
            }
         }
      }
      else
      {
         if (holdTime > 0)
         {
            int last = holdTime;
            holdTime += delta;

            // The toggle fires only on the frame the hold crosses 750 ms, because last < 750 holds
            // only once per hold. It applies only while digit entry is armed or in quick mode, and
            // afterwards disarms digit entry.
            if ((last < 750) && (holdTime >= 750) && ((pencilMode) || (inputMode == 1)))
            {
               currentBoard.toggleMark(keyDigit);
               hintShown = true;
               pencilMode = false;
            }
         }

         if (currentBoard != null)
         {
            currentBoard.update(delta);
            // pendingDigit is consumed here and cleared just below, so each move key shifts the
            // cursor once.
            currentBoard.moveCursor(pendingDigit);

            // In quick mode, selecting a cell whose value is 0 or less arms digit entry without a
            // separate key.
            if ((inputMode == 1) && (currentBoard.cells[Board.selectedX][Board.selectedY] <= 0) && (!pencilMode))
            {
               pencilMode = true;
            }
            // The warning flag follows whether digit entry is armed on an empty selected cell;
            // handlePause and the hint-menu key clear it.
            if ((pencilMode) && (currentBoard.cells[Board.selectedX][Board.selectedY] <= 0))
            {
               warningShown = true;
            }
            else 
            {
               warningShown = false;
            }

            pendingDigit = 0;

            if (currentBoard.isSolved()) 
            {
               // In challenge mode a solve moves on at once. The level after 5 makes startLevel
               // end the challenge.
               if (challengeMode)
               {
                  startLevel(currentBoard.level + 1, false);
               }
               else 
               {
                  // The frame is reset only on the first solved frame, while elapsedMs is still 0.
                  if (elapsedMs == 0) Device.resetFrame();
                  int ex = elapsedMs;
                  elapsedMs += delta;
   
                  // The comparison with the previous value makes this block run on exactly one
                  // frame, when the 3 s mark is crossed.
                  if ((ex < 3000) && (elapsedMs >= 3000))
                  {
                     // A given-up game, or a tutorial replayed after completion, leaves the screen
                     // and discards the save without scoring.
                     if (gaveUp || ((currentBoard.tutorial) && (completed)))
                     {
                        savedGame = null;
                        switchScreen();
                     }
                     else
                     {      
                        Device.resetFrame();
                        Device.showCommand(14, 0);
                        // Adds the points to today's history entry. For example, difficulty 0 with
                        // scoreTime 125400 ms adds 90 + 125 = 215. Hint-drain points earned later
                        // are not part of this sum.
                        bestTimes[0] += pendingScore + scoreTime / 1000;
                        recordStats();

                        // With no hints to drain, the continue command is shown right away instead
                        // of after the drain.
                        if (hintsLeft <= 0)
                        {
                           Device.resetFrame();
                           Device.showCommand(1, 0);
                        }
                     }
                  }
               }
            }
            else if (gaveUp)
            {
               blinkTimer += delta;
               if (blinkTimer > 75)
               {
                  // Subtracting 75 rather than zeroing keeps the remainder, so long frames still
                  // average one cell per 75 ms.
                  blinkTimer -= 75;
                  if (!currentBoard.findEmptyCell(true)) currentBoard.fillCell(true, true);
               }
            }

            // Each 300 ms one remaining hint becomes timePenalties[difficulty] points. For
            // example, difficulty 1 with 3 hints adds 30 points over about 1.9 s (1300 + 300 + 300
            // ms).
            if (elapsedMs >= 3000) 
            {
               penaltyTimer += delta; 
               if ((hintsLeft > 0) && (penaltyTimer > 300))
               {
                  penaltyTimer -= 300; 
                  hintsLeft--;
                  pendingScore += timePenalties[currentBoard.difficulty];
                  
                  // The continue command appears when the last hint is converted.
                  if (hintsLeft <= 0)
                  {
                     Device.resetFrame();
                     Device.showCommand(1, 0);
                  }               
               }
            }
         }
         // Dialog sprites animate only on frames without a visible dialog.
         dialogSprites[0].animate(delta);
         dialogSprites[1].animate(delta);
      }
      
      return 0;
   }
   
   /**
    * Serves the main menu. A chosen entry returns -1 for resume, -2 for practice, -3 to rebuild
    * the menu, or a difficulty 0 to 4. Every choice except -3 then enters the game through
    * switchScreen. Exceptions are swallowed and 0 is always returned.
    */
   public final int handleMenuInput(int delta)
   {
      try
      {
         if (mainMenu != null)
         {
            int[] result;
            if ((result = mainMenu.update(delta)) != null)
            {
               if (result[0] == 0)
               {
                  if (result[1] == 13)
                  {
                     closeMenu();
                  }
               }
               else if (result[0] == 1)
               {
                  this.resuming = false;
                  
                  if (result[1] == -1)
                  {
                     this.resuming = true;
                     challengeMode = false;
                  }
                  else if (result[1] == -2)
                  {
                     practice = true;
                     sampleBoard = new Board(true, 0, this);
                     currentBoard = sampleBoard;
                     startLevel(0, false);
                  }
                  else if (result[1] == -3)
                  {
                     this.buildMainMenu();
                     return 0;
                  }
                  else
                  {
                     // The preset board for that difficulty becomes the one played; its puzzle is
                     // generated later in loadStage case 12.
                     currentBoard = boards[result[1]];
                     challengeMode = false;
                     practice = false;
                  }

                  switchScreen();
               }
            }
            // Menu index 6, after removing the resume entry's offset, is the entry shown with
            // helpBoard.
            int selection = mainMenu.selected;
            if (hasSavedGame()) selection--;
            if (selection == 6)
            {
               helpBoard.setMarker(-1);
               return 0;
            }
         }
      }
      catch (Exception e) { }
      return 0;
   }

   // Rendering
   public final void paintGame(Graphics g)
   {
      // Layers are painted bottom to top: background, board, solved banner, hint menu, dialog and
      // results. The results panel therefore covers the rest.
      drawBackground(g);      
      if (currentBoard != null) 
      {
         currentBoard.paint(g, !gaveUp);

         boolean showTitle = currentBoard.isSolved();
         // Challenge levels below 6 move on without a banner.
         if (challengeMode && (currentBoard.level < 6)) showTitle = false;
         
         if (showTitle)
         {
            // The banner is three stacked bands, each inset 2 pixels from the previous one,
            // centred vertically on the screen.
            int th = Config.largeFont.getHeight() + 6;

            g.setColor(0x535C31);
            g.fillRect(0, (screenHeight >> 1) - (th >> 1), screenWidth, th);
            g.setColor(0xEAE14F);
            g.fillRect(0, (screenHeight >> 1) - (th >> 1) + 2, screenWidth, th - 4);
            Dialog.fillPanel(g, 0, (screenHeight >> 1) - (th >> 1) + 4, screenWidth, th - 8, 0x6A9807, 0x9DCE34, 2);
            g.setColor(0xFFFFFF);
            if (!gaveUp) Config.largeFont.drawString(g, title, screenWidth >> 1, (screenHeight >> 1) - (Config.largeFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            else 
            {
               // Clearing the flag here lets updateFrame show dialogs again once the resume text
               // has been drawn.
               if (resumeNeeded) resumeNeeded = false;
               Config.largeFont.drawString(g, resumeText, screenWidth >> 1, (screenHeight >> 1) - (Config.largeFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
         }
      }

      drawHintMenu(g);

      if (dialog != null)
      {
         if (dialogDelay <= 0)
         {
            g.setColor(0x999930);
            g.fillRect(20, 20, Device.getWidth() - 40, Device.getHeight() - 40 - bottomBarHeight);
            Painter.drawFrame(g, 20, 20, Device.getWidth() - 40, Device.getHeight() - 40 - bottomBarHeight, 0);
            dialog.paint(g, 20, 20);
         }
      }
      
      // Results appear only after the 3 s mark for a game that was not given up and that has
      // points.
      if ((elapsedMs >= 3000) && (!gaveUp) && (pendingScore > 0)) drawResults(g);
   }
    
   public final void paintPreview(Graphics g)
   {
      try
      {
         // Draws the menu screen: a miniature of the highlighted board's givens in the upper part
         // and the menu panel below it.
         Dialog.fillPanel(g, 0, 0, screenWidth, screenHeight, 0xBB7722, 0xA34411, 4);

         if (mainMenu != null)
         {
            int selection = mainMenu.selected;
            if (hasSavedGame()) selection--; /* Menu offset due to the resume entry */

            Board previewed = currentBoard;
            // Selection 0 is practice, 1 to 5 are boards[0..4] and 6 is the help board.
            // Highlighting the resume entry (-1) keeps currentBoard, which loadGame filled.
            if (selection == 0) previewed = sampleBoard;
            else if (selection == 6) previewed = helpBoard;
            else if (selection > 0) previewed = boards[selection - 1];
            if (previewed != null) 
            {
               int cx = screenWidth >> 1;
               int cy = screenHeight / 5 + 5;
               // Cell size is two-ninths of a fifth of the height, capped at 11. For example,
               // height 320 gives 64 * 2 / 9 = 14, which becomes 11. With t of 5 or more a 1-pixel
               // gap is left between cells.
               int t = (screenHeight / 5) * 2 / 9;
               if (t > 11) t = 11;
               int r = 0;
               if (t >= 5) r = 1;

               for(int i = 0; i<9; i++)
               {
                  for(int j = 0; j<9; j++)
                  {
                     // Cells are centred on (cx, cy). The shift of -1, 0 or +1 per group of three
                     // adds a pixel between the 3-by-3 boxes.
                     int lx = cx - (9 * t) / 2  + (j * t);
                     int ly = cy - (9 * t) / 2  + (i * t);

                     int shiftX = (j / 3) - 1;
                     int shiftY = (i / 3) - 1;
   
                     lx += shiftX;
                     ly += shiftY;

                     // givens is indexed [column][row], which is why j comes first here.
                     if (previewed.givens[j][i] > 0) g.setColor(0xCD9E54);
                     else if ((i / 3 + j / 3) % 2 == 0) g.setColor(0xDECFA8);
                     else g.setColor(0xE3C87E);
                     g.fillRect(lx + r, ly + r, t - r, t - r);

                     if ((cellNumerals != null) && (previewed.givens[j][i] > 0)) 
                     {
                        cellNumerals[0].setFrame(previewed.givens[j][i] - 1);                        
                        cellNumerals[0].draw(g, lx + t / 2 + 1, ly + t / 2);
                     }
                  }
               }
            }

            // Same panel geometry as buildMainMenu, so the menu items line up with their panel.
            int y = (screenHeight / 5) * 2 + 10;
            int h = screenHeight - 20 - y - bottomBarHeight;
            

            g.setColor(0xB2B74E);
            Dialog.fillPanel(g, 10, y + 10, screenWidth - 20, h, 0x9EA876, 0xC0C233, 4);
            mainMenu.paint(g, 10, y + 10);

            Painter.drawFrame(g, 10, y + 10, screenWidth - 20, h, 0);
         }
      }
      catch (Exception e) { }
   }

   public final void handlePause(boolean showing)
   {
      // Returns before the inherited handling once results are showing, so pausing cannot
      // interrupt the scoring sequence.
      if (warningShown) warningShown = false;
      if (elapsedMs >= 3000) return;

      super.handlePause(showing);
      
      try
      {
         saveSettings();
   
         // Returning in phase 4 disarms digit entry and adds the key cooldown. Returning in phase
         // 2 resets the main menu.
         if (!showing)
         {
            if (phase == 4) 
            {
               pencilMode = false;
               cooldown = 300;
               showPrompt();
            }
            else if (phase == 2) 
            {
               mainMenu.reset();
            }
         }
         else
         {
            // Pausing in phase 4 closes dialogs and menus and stores the game. saveGame skips
            // challenge games and clears the save for given-up ones.
            if (phase == 4) 
            {
               dialog = null;
               menuOpen = false;
               saveGame();
            }
         }
      }
      catch (Exception e) { }
   }

   public final void buildSettingsMenu(Dialog dialog, int firstIndex)
   {   
      // Adds command 1001 (give up), command 1004 (pause menu) and option 16 (input mode),
      // starting at firstIndex. The option's value 1 marks classic input.
      dialog.setIcon(0, buttonSprites[3]);
      dialog.setSprite(firstIndex, 0, Device.getText(57), buttonSprites[2], 1001); 
      dialog.setSprite(firstIndex + 1, 0, Device.getText(262), buttonSprites[1], 1004);
      dialog.addOption(firstIndex + 2, Device.getText(29), buttonSprites[0], new String[] { Device.getText(111), Device.getText(110) }, null, 16);

      if (inputMode != 1) dialog.setValue(firstIndex + 2, 1);
   }

   public final void handleKeyPress(int key, int code)
   {
      // Keys are dropped entirely while the cooldown runs.
      if (cooldown > 0) return;
      
      if ((key == 2) && (hintShown))
      {
         if ((inputMode == 0) && (hintShown)) return;
      }
      if ((key == 1) && (hintShown)) hintShown = false;

      // Any handled key ends idleness, so scoreTime resumes counting.
      idleTime = 0;
      if ((key == 3) && (code == 9)) handlePause(true);

      // A visible dialog takes the key; during its delay the key goes on to the board.
      if (dialog != null)
      {
         if (dialogDelay <= 0)
         {
            dialog.handleKey(code, key);
            return;
         }
      }
      
      if (menuOpen)
      {
         hintMenu.handleKey(code, key);
      }
      else
      {
         if ((currentBoard != null) && (currentBoard.isSolved()))
         {
            if (!gaveUp)
            {
               if (key == 3)
               {
                  // Code 14 skips the drain animation by converting all remaining hints to points
                  // at once.
                  if (code == 14)
                  {
                     pendingScore += hintsLeft * timePenalties[currentBoard.difficulty];
                     hintsLeft = 0;
                     Device.resetFrame();
                     Device.showCommand(1, 0);
                     return;
                  }
                  else if (code == 1)
                  {
                     // Submits the time score and the point score as separate entries.
                     savedGame = null;
                     // Submits the time score and the point score separately, then leaves the
                     // screen.
                     submitScore(scoreTime / 1000, false);
                     submitScore(pendingScore, true);
                     Device.resetFrame();
                     switchScreen();
                     return;
                  }
               }
            }
         }
         else if (key == 3 && Device.getLastKey() != '5')
         {
            // Command keys other than '5' clear the digit. Code 27 opens the hint menu. In
            // challenge mode, codes 14/999 advance a level and 5/998 retry the current one, each
            // with a 500 ms dialog delay.
            keyDigit = -1;
            if (code == 27)
            {
               if (warningShown) warningShown = false;
               menuOpen = true;
               hintMenu.reset();
            }

            if (challengeMode)
            {
               if ((code == 14) || (code == 999))
               {
                  dialog = null;
                  dialogDelay = 500;
                  startLevel(currentBoard.level + 1, false);
                  return;
               }
               if ((code == 5) || (code == 998))
               {
                  dialog = null;
                  dialogDelay = 500;
                  startLevel(currentBoard.level, true);
                  return;
               }
            }
         }
         else if (!gaveUp)
         {
            // A '5' key event of type 0 is treated as a digit press rather than a command.
            if ((Device.getLastKey() == '5') && (Device.getLastKeyType() == 0)) 
            {
               key = 0;
               code = Device.getLastKey();
            }

            if (key == 0 || code == -8)
            {
               // Code -8 is entered as the digit '0'.
               if (code == -8) code = '0';

               keyDigit = Device.getDigit(code);               
               if (markMode)
               {
                  if ((code == '#') && (!currentBoard.findEmptyCell(true))) currentBoard.fillCell(true, true);
               }
            }

            if (inputMode == 0) handleClassicKey(key, code);
            else if (inputMode == 1) handleQuickKey(key, code);
         }
      }
   }
   
   public final void routeMenuEvent(int type, int code)
   {
      if (mainMenu != null)
      {
         mainMenu.handleKey(code, type);
      }
   }

   public final void handleCommand(int[] command)
   {
      // Command 1001 gives up and resumes play so the auto-fill runs. Command 16 switches input
      // mode and saves. Command 1004 builds the pause menu with items 12 to 14 and shows it
      // without delay.
      if (command[0] == 1)
      {
         if (command[1] == 1001)
         {
            gaveUp = true;
            if (challengeMode) resumeNeeded = true;
            handlePause(false);
            Device.resetFrame();
         }
         else if (command[1] == 16) 
         {         
            if (inputMode == 1) inputMode = 0;
            else inputMode = 1;
            saveSettings();
         }
         else if (command[1] == 1004)
         {
            handlePause(false);
            dialog = new Dialog();
            dialog.setLayout(0, 4, 0);
            dialog.addTitle(Device.getText(262), null, 1);
            dialog.setSprite(0, 0, Device.getText(12), buttonSprites[0], 12);
            dialog.setSprite(1, 0, Device.getText(14), buttonSprites[0], 13);
            dialog.setSprite(2, 0, Device.getText(16), buttonSprites[0], 14);
            dialog.setAlign(0, 0);
            dialog.setAlign(5, 1);
            dialog.setPosition(screenWidth - 40, screenHeight - 40 - bottomBarHeight);
            dialog.reset();
         }
      }
   }

   public final void buildMenu(Dialog dialog, int firstIndex)
   {
      if (buttonSprites != null)
      {
         // The same input-mode option as in buildSettingsMenu. Without loaded button sprites, the
         // cast selects the Image[] overload with no image.
         dialog.addOption(firstIndex, Device.getText(29), buttonSprites[0], new String[] { Device.getText(111), Device.getText(110) }, null, 16);
      }
      else
      {
         dialog.addOption(firstIndex, Device.getText(29), (Image[])null, new String[] { Device.getText(111), Device.getText(110) }, null, 16);         
      }

      if (inputMode != 1) dialog.setValue(firstIndex, 1);
   }

   public final void onMenuSelected(int[] command)
   {
      if (command[0] == 1)
      {
         if (command[1] == 16) 
         {         
            if (inputMode == 1) inputMode = 0;
            else inputMode = 1;
         }
         // Settings are saved for every command of type 1, whether or not the mode changed.
         saveSettings();
      }
   }

   public final int checkReward()
   {
      // Returns at most one reward code per solve. 1 comes every third non-practice solve at
      // difficulty 4. 0 comes after five solves under 240000 ms, unless 1 was already returned.
      // For example, counters [4, 2] with a fast difficulty-4 solve return 1 and leave [5, 0], and
      // the next fast solve returns 0 and leaves [1, 0].
      if ((!gaveUp) && (!challengeMode) && (!currentBoard.tutorial))
      {
         int retVal = -1;
         if ((currentBoard.difficulty == 4) && (!practice))
         {
            rewardCounters[1]++;
            if (rewardCounters[1] >= 3)
            {
               rewardCounters[1] = 0;
               retVal = 1;
            }
         }

         if (levelTime < 240000) rewardCounters[0]++;
         if ((rewardCounters[0] >= 5) && (retVal == -1))
         {
            rewardCounters[0] -= 5;
            retVal = 0;
         }

         saveSettings();
         return retVal;
      }
      return -1;
   }

   public final int getCommandCode()
   {
      return -1;
   }

   // Settings and records
   public final void resetStatistics()
   {
      // Clears all progress and then seeds the history with today as its only entry. Nothing is
      // saved here.
      for (int i = 0; i<achievements.length; i++) achievements[i] = false;
      completed = false;
      rewardCounters[0] = 0;
      rewardCounters[1] = 0;

      for (int i = 0; i<statistics.length; i++) statistics[i] = 0;
      for (int i = 0; i<bestTimes.length; i++) { bestTimes[i] = 0; }
      for (int i = 0; i<recordIds.length; i++) { recordIds[i] = 0; }
      
      recordIds[0] = Config.currentDay();
      recordCount = 1;
   }
   
   public final void reloadLabels()
   {
      super.reloadLabels();
      // Rebuilds the difficulty names after the inherited labels reload.
      statLabels = new String[] { Device.getText(51), Device.getText(52), Device.getText(53), Device.getText(54), Device.getText(55) };
   }
   
   private void recordStats()
   {
      try
      {
         // Non-tutorial solves update the count and total time, then the per-difficulty count at
         // index 2 + difficulty and the best time at index 7 + difficulty, where 0 means no time
         // yet.
         if (!currentBoard.tutorial)
         {
            statistics[0]++;
            statistics[1] += levelTime;
            if (currentBoard.difficulty == 0)
            {
               statistics[2]++;
               if ((statistics[7] == 0) || (levelTime < statistics[7])) statistics[7] = levelTime;
            }
            else if (currentBoard.difficulty == 1)
            {
               statistics[3]++;
               if ((statistics[8] == 0) || (levelTime < statistics[8])) statistics[8] = levelTime;
            }
            else if (currentBoard.difficulty == 2)
            {
               statistics[4]++;
               if ((statistics[9] == 0) || (levelTime < statistics[9])) statistics[9] = levelTime;
            }
            else if (currentBoard.difficulty == 3)
            {
               statistics[5]++;
               if ((statistics[10] == 0) || (levelTime < statistics[10])) statistics[10] = levelTime;
            }
            else if (currentBoard.difficulty == 4)
            {
               statistics[6]++;
               if ((statistics[11] == 0) || (levelTime < statistics[11])) statistics[11] = levelTime;
            }
         }
         else
         {
            // A tutorial replayed after completion gets no hints to convert into points.
            if (completed) hintsLeft = 0;
            if (registerCompletion()) completed = true;
         }
         saveSettings();
      }
      catch (Exception e) { }
   }

   public final int getPageCount()
   {
      // Matches the three summaryPanels built in onShow.
      return 3;
   }

   public final void paintStatsPanel(Graphics g, int index)
   {
      try
      {
         // Centres a Config.screenWidth by Config.contentHeight panel on the device screen.
         int panelX = (Device.getWidth() - Config.screenWidth) / 2;
         int panelY = (Device.getHeight() - Config.contentHeight) / 2;

         g.setColor(0xB2B74E);
         g.fillRect(panelX, panelY, Config.screenWidth, Config.contentHeight);
         Painter.drawFrame(g, panelX, panelY, Config.screenWidth, Config.contentHeight, 0);
   
         summaryPanels[index].paint(g, panelX, panelY);
         int statY = summaryPanels[index].height + 10;
         int statW = Config.screenWidth - 10;
         int statH = Config.contentHeight - statY;
   
         if (index == 0)
         {
            int[] tmp = new int[10];
            int idx = 0;
            // Copies the history in reverse, so the oldest day comes first and today, index 0,
            // comes last.
            for (int i = recordCount - 1; i >= 0; i--) { tmp[idx] = bestTimes[i]; idx++; }
            drawScoreList(g, panelX + 5, panelY + statY, statW, statH, tmp);
         }
         else if (index == 1)
         {
            drawStatList(g, panelX + 5, panelY + statY, statW, statH, new int[] { statistics[2], statistics[3], statistics[4], statistics[5], statistics[6] }, statLabels);
         }
      }
      catch (Exception e) { }
   }
   
   public final void onShow(int pageIndex, boolean topDown)
   {
      super.onShow(pageIndex, topDown);
      try
      {
         // Reloading the settings may also shift the history when a new day has started.
         loadStats();
         
         if (topDown)
         {
            // The third page's text lists total solves, total time and the best time per
            // difficulty, formatted by formatTime.
            String novText = Device.getText(42) + " " + statistics[0];
            novText += "\\n" + Device.getText(43) + " " + formatTime(statistics[1]);
            novText += "\\n\\n" + Device.getText(62);
            novText += "\\n" + Device.getText(51) + " " + formatTime(statistics[7]);
            novText += "\\n" + Device.getText(52) + " " + formatTime(statistics[8]);
            novText += "\\n" + Device.getText(53) + " " + formatTime(statistics[9]);
            novText += "\\n" + Device.getText(54) + " " + formatTime(statistics[10]);
            novText += "\\n" + Device.getText(55) + " " + formatTime(statistics[11]);
   
            summaryPanels = new Dialog[3];
            summaryPanels[0] = new Dialog();
            summaryPanels[0].setLayout(1, 1, 0);
            summaryPanels[0].addTitle(Device.getText(58) + " " + "1 / 3", null, 1);
            summaryPanels[0].setPosition(Config.screenWidth, Config.contentHeight);
   
            summaryPanels[1] = new Dialog();
            summaryPanels[1].setLayout(1, 1, 0);
            summaryPanels[1].addTitle(Device.getText(58) + " " + "2 / 3", null, 1);
            summaryPanels[1].setPosition(Config.screenWidth, Config.contentHeight);
   
            summaryPanels[2] = new Dialog();
            summaryPanels[2].setLayout(1, 1, 0);
            summaryPanels[2].addTitle(Device.getText(58) + " " + "3 / 3", null, 1);
            summaryPanels[2].setItem(0, 1, novText, null, 1);
            summaryPanels[2].setPosition(Config.screenWidth, Config.contentHeight);
         }
      }
      catch (Exception e) { }
   }

   public final void updateSummary(int summaryPanelIndex, int direction, int value)
   {
      // Only the text page, index 2, reacts to keys.
      if (summaryPanelIndex == 2)
      {
         summaryPanels[2].handleKey(value, direction);
      }
   }

   public final void showSummaryPage(int index, int pageNumber)
   {
      summaryPanels[index].update(pageNumber);
   }

   // GUI and helpers
   public final void buildMainMenu()
   {
      // Builds the main menu: an optional resume entry, practice, five difficulties and one more
      // entry, returning -1, -2, 0 to 4 and -3. When a save exists, it is loaded into currentBoard
      // so the preview can show it.
      super.buildMainMenu();

      int count = 5; 
      boards = new Board[5];
      for (int i = 0; i<boards.length; i++) { boards[i] = new Board(i, this); }

      sampleBoard = new Board(true, 0, this);
      count++;
      if (hasSavedGame()) count++;
      helpBoard = new Board((short)0, this);
      count++;

      int id = 0;
      mainMenu = new Dialog();
      mainMenu.setLayout(0, count, 0);
      mainMenu.addTitle(Device.getText(59), null, 1);

      if (hasSavedGame())
      {
         mainMenu.setItem(id++, 0, Device.getText(60), null, -1);
         loadGame();
      }

      int total = 0;
      // The practice entry shows 25 points until completion and 0 afterwards, matching the score
      // set in loadStage.
      if (!completed) total = 25;

      mainMenu.addOption(id++, Device.getText(50), (Image[])null, new String[] { "" + total + Device.getText(49) }, null, -2);
      mainMenu.addOption(id++, Device.getText(51), (Image[])null, new String[] { "" + baseScores[0] + Device.getText(49) }, null, 0);
      mainMenu.addOption(id++, Device.getText(52), (Image[])null, new String[] { "" + baseScores[1] + Device.getText(49) }, null, 1);
      mainMenu.addOption(id++, Device.getText(53), (Image[])null, new String[] { "" + baseScores[2] + Device.getText(49) }, null, 2);
      mainMenu.addOption(id++, Device.getText(54), (Image[])null, new String[] { "" + baseScores[3] + Device.getText(49) }, null, 3);
      mainMenu.addOption(id++, Device.getText(55), (Image[])null, new String[] { "" + baseScores[4] + Device.getText(49) }, null, 4);
      mainMenu.setItem(id, 0, Device.getText(56), null, -3);

      int y = (screenHeight / 5) * 2 + 10;
      int h = screenHeight - 20 - y - bottomBarHeight;
      mainMenu.setAlign(0, 0);
      mainMenu.setAlign(13, 1);
      mainMenu.setPosition(screenWidth - 20, h);
      mainMenu.reset();
   }

   private void showPrompt()
   {
      // Chooses the soft commands for the current state, first match winning: the dialog, the
      // results (command 1), the hint menu, normal play (9 and 27) or the challenge controls (14
      // and 5).
      Device.resetFrame();

      if ((dialog != null) && (dialogDelay <= 0))
      {
         dialog.reset();
      }
      else if (elapsedMs >= 3000)
      {
         if (dialogDelay <= 0) Device.showCommand(1, 0);
      }
      else if (menuOpen)
      {
         hintMenu.reset();
      }
      else if ((gaveUp) || (!challengeMode) || (currentBoard.level >= 5))
      {
         if ((gaveUp) || (dialogDelay > 0))
         {
         }
         else if ((currentBoard != null) && (currentBoard.isSolved()))
         {
         }
         else
         {
            Device.showCommand(9, 0);
            Device.showCommand(27, 0);
         }
      }
      else if (dialogDelay <= 0)
      {
         Device.showCommand(14, 0);
         Device.showCommand(5, 0);
      }
   }

   private void startLevel(int level, boolean valueChanged)
   {
      // Levels 0 to 5 each announce themselves with a dialog that appears after 500 ms. From level
      // 6 on, challenge mode ends and the current board stays.
      if (level == 0) showDialog(Device.getText(23), Device.getText(50), 500, valueChanged);
      if (level == 1) showDialog(Device.getText(24), Device.getText(50), 500, valueChanged);
      if (level == 2) showDialog(Device.getText(25), Device.getText(50), 500, valueChanged);
      if (level == 3) showDialog(Device.getText(26), Device.getText(50), 500, valueChanged);
      if (level == 4) 
      {
         showDialog(Device.getText(27), Device.getText(50), 500, valueChanged);
      }
      if (level == 5) 
      { 
         showDialog(Device.getText(28), Device.getText(50), 500, valueChanged);
      }
      if (level >= 6)
      {
         challengeMode = false;
         saveSettings();
         return;
      }
      
      // Each level gets a new board built with the level number.
      sampleBoard = new Board(true, level, this);
      currentBoard = sampleBoard;

      challengeMode = true;
      showPrompt();
   }

   public final void showDialog(String value, String title, int transition, boolean cancelButton)
   {
      // A one-item text dialog sized to the 20-pixel margins. With transition 0 it appears at
      // once; otherwise dialogDelay holds it back for that many ms.
      dialog = new Dialog();
      dialog.setLayout(1, 1, 0);
      if (title.length() > 0) dialog.addTitle(title, null, 1);
      dialog.setItem(0, 1, value, null, 1);
      dialog.setPosition(Device.getWidth() - 40, Device.getHeight() - 40 - bottomBarHeight);
      if (!confirmPending) dialog.setAlign(1, 0);      
      else dialog.setAlign(5, 1);

      if (cancelButton)
      {
         dialog.setAlign(13, 1);
      }

      dialogDelay = transition;

      if (transition == 0) dialog.reset();
   }

   public static void drawTile(Graphics g, int index, int x, int y)
   {
      try
      {
         // The tile image is a horizontal strip of square frames. Clipping to one frame and
         // shifting left by index * tileSize shows frame index; for example, index 3 with tileSize
         // 20 draws the strip at x - 60. The clip is left set for the caller.
         if (tileImage != null)
         {
            g.setClip(x, y, tileSize, tileSize);
            g.drawImage(tileImage, x - index * tileSize, y, Graphics.LEFT | Graphics.TOP);
         }
      }
      catch (Exception e) { System.out.println("Error in Sudoku::drawTile(): " + e); }
   }

   public static void drawBoardFrame(Graphics g, int x, int y)
   {
      try
      {
         // Draws a 3-by-3 grid of box images with 2-pixel gaps over a filled panel. Table l picks
         // the image for each box, row by row. Four border images are then placed around the
         // edges.
         if (boxImages != null)
         {      
            int t = boxImages[0].getWidth();
            int[] l = { 0, 1, 2, 3, 4, 1, 0, 3, 0 };
   
            x -= 1;
            y -= 1;
   
            Dialog.fillPanel(g, x-1, y-1, t*3+6, t*3+6, 0x385B5D, 0x656B36, 4);
   
            for (int i = 0; i<3; i++)
            {
               for (int j = 0; j<3; j++)
               {
                  g.drawImage(boxImages[l[i*3+j]], x+j*t+j*2, y+i*t+i*2, Graphics.LEFT | Graphics.TOP);
               }
            }

            int h = borderImages[1].getHeight();
            g.drawImage(borderImages[0], x-1, y+t*3+5, Graphics.LEFT | Graphics.TOP);
            g.drawImage(borderImages[1], x-1, y-1-borderImages[1].getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawImage(borderImages[2], x+t*3+5, y-h, Graphics.LEFT | Graphics.TOP);
            g.drawImage(borderImages[3], x-1-borderImages[3].getWidth(), y-h, Graphics.LEFT | Graphics.TOP);
         }
      }
      catch (Exception e) { System.out.println("Error in Sudoku::drawBoardFrame(): " + e); }
   }

   // Internal utilities
   private static void drawBackground(Graphics g)
   {
      // The top quarter of the screen is tiled with image 0. The first row at or below the quarter
      // mark uses image 1 and every later row uses image 2. All columns step by image 0's width.
      int center = screenHeight / 4;
      boolean toggle = false;

      int w = backgroundImages[0].getWidth();
      int index;

      // Rows advance by the height of the image drawn in that row
      for (int y = 0; y<screenHeight; y += backgroundImages[index].getHeight())
      {
         index = 0;

         if (y >= center) 
         {
            if (toggle) index = 2;
            else 
            { 
               index = 1; 
               toggle = true;
            }
         }
            
         for (int x = 0; x<screenWidth; x += w)
         {
            g.drawImage(backgroundImages[index], x, y, Graphics.LEFT | Graphics.TOP);
         }
      }
   }

   private void drawHintMenu(Graphics g)
   {
      // The hint count is drawn near the bottom of the panel, above the reserved bar.
      if (!menuOpen) return;

      g.setColor(0x999930);
      Dialog.fillPanel(g, 20, 20, screenWidth - 40, screenHeight - 40 - bottomBarHeight, 0x9EA876, 0xC0C233, 4);
      Painter.drawFrame(g, 20, 20, screenWidth - 40, screenHeight - 40 - bottomBarHeight, 0);
      hintMenu.paint(g, 20, 20);

      Config.smallFont.drawString(g, hintsText, screenWidth >> 1, screenHeight - 20 - Device.getFontHeight() - Config.smallFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
   }

   public final void paint(Graphics g)
   {
      // During play only paintGame draws; the inherited painter handles all other screens.
      if (inGame) paintGame(g);
      else super.paint(g);
   }

   private void drawResults(Graphics g)
   {
      try
      {
         // The results are stacked centred under the winMenu title: the label and play time, the
         // hints label and count, then the label and points. Each label uses the small font and
         // each value the large one.
         g.setColor(0x939F32);
         g.fillRect(20, 20, Device.getWidth() - 40, Device.getHeight() - 40);

         winMenu.paint(g, 20, 20);
         Painter.drawFrame(g, 20, 20, Device.getWidth() - 40, Device.getHeight() - 40, 0);

         int offset = 0;
         int y = 20 + winMenu.height + 5;
         g.setColor(0x000000);
         Config.smallFont.drawString(g, completeTitle, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
         offset = Config.smallFont.getHeight() + 3;
         Config.largeFont.drawString(g, formatTime(levelTime), screenWidth >> 1, y + offset, Graphics.HCENTER | Graphics.TOP);
         offset += Config.largeFont.getHeight() + 5;
         Config.smallFont.drawString(g, Device.format(Device.getText(22), new String[] { "" }), screenWidth >> 1, y + offset, Graphics.HCENTER | Graphics.TOP);
         offset += Config.smallFont.getHeight() + 3;
         Config.largeFont.drawString(g, "" + hintsLeft, screenWidth >> 1, y + offset, Graphics.HCENTER | Graphics.TOP);
         offset += Config.largeFont.getHeight() + 5;
         Config.smallFont.drawString(g, timeLabel, screenWidth >> 1, y + offset, Graphics.HCENTER | Graphics.TOP);
         offset += Config.smallFont.getHeight() + 3;
         Config.largeFont.drawString(g, "" + pendingScore, screenWidth >> 1, y + offset, Graphics.HCENTER | Graphics.TOP);
      }
      catch (Exception e) { }
   }

   private void handleClassicKey(int type, int keyCode)
   {
      // mapKey results 52, 54, 50 and 56 become move codes 3, 4, 1 and 2. On a press, moves apply
      // only while digit entry is disarmed.
      int gk = Device.mapKey(keyCode);
      int dig = Device.getDigit(keyCode);

      if (type == 0)
      {
         if ((!pencilMode) && (dig != -1))
         {
            if (gk == 52) pendingDigit = 3;
            if (gk == 54) pendingDigit = 4;
            if (gk == 50) pendingDigit = 1;
            if (gk == 56) pendingDigit = 2;
         }

         // A hold is timed only while digit entry is armed, so in classic mode a long press
         // toggles a mark only after arming.
         if (holdTime == 0)
         {
            if (pencilMode) holdTime = 1;
         }
      }
      else if (type == 1)
      {
         if (keyDigit != -1)
         {
            // On release, an armed cell takes the digit and disarms. An unarmed key with mapKey 53
            // arms an empty cell, but only when no hold was timed.
            if (pencilMode)
            {
               currentBoard.enterDigit(keyDigit);
               pencilMode = false;
            }
            else if (gk == 53)
            {
               if (holdTime == 0) 
               {
                  if (currentBoard.cells[Board.selectedX][Board.selectedY] <= 0) 
                  {
                     pencilMode = true;
                  }
               }
            }
            holdTime = 0;
         }
      }
      else if (type == 2)
      {
         if (!pencilMode)
         {
            if (gk == 52) pendingDigit = 3;
            if (gk == 54) pendingDigit = 4;
            if (gk == 50) pendingDigit = 1;
            if (gk == 56) pendingDigit = 2;
         }
      }
   }

   private void handleQuickKey(int type, int keyCode)
   {
      // Every press starts hold timing. A digit released before 750 ms is entered; a longer hold
      // is left to the toggle in updateFrame.
      if (type == 0)
      {
         if (holdTime == 0) holdTime = 1;
      }
      else if (type == 1)
      {
         if (keyDigit != -1) 
         {
            // A released key with no digit value moves the cursor instead.
            if (Device.getDigit(keyCode) == -1)
            {
               int g = Device.mapKey(keyCode);
               if (g == 52) pendingDigit = 3;
               if (g == 54) pendingDigit = 4;
               if (g == 50) pendingDigit = 1;
               if (g == 56) pendingDigit = 2;               
            }
            else
            {
               if (holdTime < 750)
               {
                  currentBoard.enterDigit(keyDigit);
               }
            }
         }
         else
         {
            int g = Device.mapKey(keyCode);
            if (g == 52) pendingDigit = 3;
            if (g == 54) pendingDigit = 4;
            if (g == 50) pendingDigit = 1;
            if (g == 56) pendingDigit = 2;
         }
         holdTime = 0;
      }
      else if (type == 2)
      {
         if (keyDigit == -1) 
         {
            int g = Device.mapKey(keyCode);
            if (g == 52) pendingDigit = 3;
            if (g == 54) pendingDigit = 4;
            if (g == 50) pendingDigit = 1;
            if (g == 56) pendingDigit = 2;            
         }
      }
   }

   private void saveGame()
   {
      // Writes the difficulty and hints as bytes, the two times as ints, then 7 bytes for each of
      // the 81 cells (given, value, flags, four marks), then the practice flag: 578 bytes in all.
      // loadGame reads the same order, so both must change together.
      if (challengeMode) return;
      if (gaveUp)
      {
         savedGame = null;
         return;
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try
      {
         dos.writeByte(currentBoard.difficulty);
         dos.writeByte(hintsLeft);
         dos.writeInt(levelTime);
         dos.writeInt(scoreTime);
         // The loops run x outside and y inside while indexing [y][x], the same order loadGame
         // uses.
         for (int x = 0; x<9; x++)
         {
            for (int y = 0; y<9; y++)
            {
               dos.writeByte(currentBoard.givens[y][x]);
               dos.writeByte(currentBoard.cells[y][x]);
               dos.writeByte(currentBoard.flags[y][x]);
               for (int i = 0; i<4; i++) 
               {
                  dos.writeByte(currentBoard.marks[y][x][i]);
               }
            }
         }
         dos.writeBoolean(practice);
      }
      catch (IOException e) { }

      savedGame = baos.toByteArray();
   }

   private void loadGame()
   {
      DataInputStream dis = null;
      // With no save this does nothing. On a short or broken save the loop stops at the exception,
      // leaving the rest of the board unfilled.
      if ((dis = openSavedGame()) != null)
      {
         try
         {
            byte difficulty = dis.readByte();
            currentBoard = new Board(difficulty, this);
            hintsLeft = dis.readByte();
            levelTime = dis.readInt();
            scoreTime = dis.readInt();
            for (int x = 0; x<9; x++)
            {
               for (int y = 0; y<9; y++)
               {
                  currentBoard.givens[y][x] = dis.readByte();
                  currentBoard.cells[y][x] = dis.readByte();
                  currentBoard.flags[y][x] = dis.readByte();
                  for (int i = 0; i<4; i++) currentBoard.marks[y][x][i] = dis.readByte();
               }
            }
            practice = dis.readBoolean();
            // Marks the board as restored from the save.
            currentBoard.restored = true;
         }
         catch (IOException e) { }
      }
   }

   private void saveSettings()
   {
      // Writes completed, the six achievements, 15 statistics, the history count and its (day,
      // total) pairs, the input mode and both reward counters. loadStats reads them back in this
      // order.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try
      {
         dos.writeBoolean(completed);
         for (int i = 0; i<achievements.length; i++) 
         {
            dos.writeBoolean(achievements[i]);
         }
         for (int i = 0; i<statistics.length; i++) 
         {
            dos.writeInt(statistics[i]);
         }
         dos.writeInt(recordCount);
         for (int i = 0; i<recordCount; i++) 
         {
            dos.writeInt(recordIds[i]);
            dos.writeInt(bestTimes[i]);
         }
         dos.writeInt(inputMode);
         for (int i = 0; i<rewardCounters.length; i++) 
         {
            dos.writeInt(rewardCounters[i]);
         }
      }
      catch (IOException e) { }

      savedSettings = baos.toByteArray();
   }

   private void loadStats()
   {
      try
      {
         DataInputStream dis = null;
         if ((dis = openSettings()) != null)
         {
            completed = dis.readBoolean();
            // Reads a fixed six achievements, matching the array's length when written.
            for (int i = 0; i<6; i++) { achievements[i] = dis.readBoolean(); }
            for (int i = 0; i<statistics.length; i++) { statistics[i] = dis.readInt(); }
            recordCount = dis.readInt();
            bestTimes = new int[10];
            recordIds = new int[10];
            for (int i = 0; i<recordCount; i++) 
            {
               recordIds[i] = dis.readInt();
               bestTimes[i] = dis.readInt();
            }
            // On a new day the entries shift up by one and today is inserted at 0 with a total of
            // 0. For example, 3 entries become 4. With 10 entries, items 0 to 8 move to 1 to 9,
            // the oldest is dropped and the count stays 10.
            if (recordIds[0] == Config.currentDay())
            {
            }
            else 
            {
               int l = recordCount < 10 ? recordCount : 9;
               if (recordCount >= 10) recordCount = 10;
               for (int i = l; i > 0; i--) { recordIds[i] = recordIds[i-1]; bestTimes[i] = bestTimes[i-1]; }
               recordIds[0] = Config.currentDay();
               bestTimes[0] = 0; 
               if (recordCount < 10) recordCount++; 
            }
            // Read after the history adjustment, which reads no data, so the stream stays aligned
            // with the write order.
            inputMode = dis.readInt();
            for (int i = 0; i<rewardCounters.length; i++) 
            {
               rewardCounters[i] = dis.readInt();
            }
         }
      }
      catch (IOException e) { }
   }

   // Utilities
   public static int randomInt(int limit)
   {
      // The remainder of nextInt lies strictly between -limit and limit, so its absolute value is
      // in 0 to limit - 1. A limit of 0 throws ArithmeticException.
      return Math.abs(random.nextInt() % limit);
   }

   private static String formatTime(int ms)
   {
      // Hours are shown only when non-zero and are not padded. Minutes and seconds always have two
      // digits: 65000 ms gives "01:05" and 3725000 ms gives "1:02:05".
      int elapsed = ms / 1000;
      int hours = elapsed / 3600;
      int left = elapsed - hours * 3600;
      int minutes = left / 60;
      int seconds = left - minutes * 60;

      String result = "";
      if (hours > 0) result += "" + hours + ":";
      if (minutes < 10) result += "0";
      result += "" + minutes + ":";
      if (seconds < 10) result += "0";
      result += "" + seconds;

      return result;
   }
}
