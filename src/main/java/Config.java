/*
 * Drives the menu and dialog screens: it builds Dialog panels into a 109-slot array indexed by
 * screen id, loads sprites a few at a time through loadStep, turns key presses and panel results
 * into screen changes, and paints the current screen over a scrolling map. Handlers never switch
 * screens directly; they write nextScreen, and update applies it through changeScreen at the start
 * of the next frame, while paint draws nothing as long as a change is pending. Ids below 1000 show
 * a panel; 1000 to 1005 are map states where a cursor glides between points through
 * setTargetPosition and advanceAnim. Requests for the outer loop go into pendingState, which
 * update copies to activeState and returns. The final loadStep step builds the panels and menu bar
 * that update and paint dereference.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Config {
	/**
	 * Screen being shown: -1 for none, values below 1000 index panels, and 1000 to 1005 are map
	 * states handled by updateGame.
	 */
	public int	currentScreen	= -1;
	/**
	 * Pending screen change, or -1 for none. update applies it before anything else, and both
	 * handleKey and paint bail out while it is set.
	 */
	public int	nextScreen		= -1;
	/**
	 * Screen to resume when the pause panel 99 is left through command 15; pauseGame stores it.
	 */
	public int	savedScreen;
	/**
	 * When true, changeScreen keeps the new panel's state instead of resetting it. Back (command
	 * 5) and resume (command 15) set it.
	 */
	private boolean	needsRedraw;

	/**
	 * Shared sprite table of 271 entries indexed by sprite id; step 0 of loadStep also hands it to
	 * progress.sprites.
	 */
	public static Sprite[]	sprites;
	/**
	 * Load state per sprite id: 0 unmarked, 1 marked by markSprite, 4 marked by markSpriteOnce, 2
	 * and 5 loaded from 1 and 4. releaseImages frees only state 2, so sprites loaded from state 4
	 * stay in memory.
	 */
	private byte[]			spriteStates;
	/**
	 * Per-star divisor for the time bar in buildChoicePanel when the session has slots outside
	 * gameMode 1; entry 0 is never used because the bar needs one to four stars.
	 */
	public static int[]		timeLimits = { 0, 28500, 48000, 60000, 120000 };
	/**
	 * Per-star divisor for the time bar in every other case.
	 */
	public static int[]		levelCosts = {0, 2700, 4500, 5600, 11100};

	/**
	 * Titles for the menu bar panels. Only entries 0 to 4 are filled by buildMenuBar; the rest
	 * stay null.
	 */
	private String[] labels;
	
	// focus transitions of the main menu cursor, indexed by the current focus
	private static final byte[] leftMoves  = { 3, 3, 3, 4, 0 };
	private static final byte[] rightMoves = { 4, 4, 4, 0, 3 };
	/**
	 * From focus 0 up gives 2 and down gives 1. In gameMode 1 handleKey applies the same table a
	 * second time whenever it lands on 1, so focus 2 pressed up goes 2 to 1 to 0.
	 */
	private static final byte[] upMoves    = { 2, 0, 1, 2, 2 };
	private static final byte[] downMoves  = { 1, 2, 0, 1, 1 };
	
	/**
	 * Selected main menu entry. It indexes menuPanels and selects the case in handleMenuAction; it
	 * is 11 while a player is picked on screen 1002.
	 */
	private int				focusIndex;			
	/**
	 * Twice the height of the first menu bar panel; scrollOffset moves between 0 and this value to
	 * slide the bar in and out.
	 */
	private static int			scrollLimit;
	/**
	 * Progress of the cursor glide from 0 to 1024; 1024 means the cursor sits on its target.
	 */
	private int				animProgress;
	/**
	 * Cursor position in the units produced by Painter.toPixel; every caller converts it back with
	 * Painter.toScreen before comparing or drawing.
	 */
	private int curX;
	private int curY;
	/**
	 * Glide target and start, in the same units as curX and curY, set together by
	 * setTargetPosition.
	 */
	private int				targetX;
	private int				targetY;
	private int				startX;
	private int				startY;	
	/**
	 * State request raised during this frame. update moves it into activeState and clears it, so a
	 * request is returned for exactly one update.
	 */
	private int pendingState = 0;
	private int activeState = 0;
	
	/**
	 * Every dialog, indexed by its screen id; many slots stay null when their feature is off.
	 */
	private Dialog[]		panels;
	/**
	 * Shrink amount in pixels for the zoom-in effect; panels draw their contents only once it is
	 * 0.
	 */
	private int				slideOffset;
	/**
	 * True while tickSlide grows the panel back to full size.
	 */
	private boolean			sliding;
	/**
	 * Direction of the sideways slide between cell screens: 1 after left, -1 after right, 0 when
	 * idle.
	 */
	private int				slideDir;
	/**
	 * Remaining sideways offset of the slide, reduced by 35 each update.
	 */
	private int				slideDist;
	/**
	 * Cell screen the slide started from, painted next to the new one until the slide ends.
	 */
	private int				slideFrom;
	
	/**
	 * Map background and tile images. They are loaded once in loadStep step 1 and cleared by
	 * releaseImages.
	 */
	private static Image bg;
	private static Image tileImage;
	
	/**
	 * Matches counted in the current compare round; showResultMessage reports it and the end of
	 * round adds it to progress.
	 */
	private int				correctCount;
	/**
	 * Session entry picked on screen 1002; left and right wrap it within session.count.
	 */
	private int				playerIndex;
	/**
	 * Slot picked by pickRandomSlot for the current question, or -1 when none is left.
	 */
	private int			hintType;
	/**
	 * True when the compared entry is paused; the panel then opens to the left of its position and
	 * board frames use corner style 8.
	 */
	private boolean			flipped;
	/**
	 * Milliseconds left before an answer on screens 5 and 6 is judged; -1 or below means no answer
	 * pending.
	 */
	private int	countdown	= -1;
	/**
	 * Text and kind of the answer box on board screens: kind 1 and 2 pick the box colour and are
	 * compared with the entry flag.
	 */
	private String			message;
	private int messageType;
	/**
	 * Text values handed to the outer loop along with a pendingState request.
	 */
	public String[] inputs = new String[3];
	
	/**
	 * Row that holds the selected entry in each of the five cell panels, so the check icon can be
	 * moved off it later.
	 */
	private int[] savedCounts;
	/**
	 * Resource offset per sprite id, read in step 0; 0 or -1 means the id has no data and is
	 * skipped.
	 */
	private int[] resourceOffsets;
	
	/**
	 * Waypoints for the intro walk in map cells; x is multiplied by 24 and y by 12, the same
	 * factors paintBackdrop uses for the map size.
	 */
	private static final int[][] moveTable = { { 23, 21 }, { 19, 23 }, { 13, 25 }, { 9, 26 } };
	/**
	 * Waypoint the intro walk is heading to.
	 */
	private int						pathIndex;	
	/**
	 * Milliseconds spent in the intro walk, or the wait on screen 1004.
	 */
	private int animTimer;
	
	/**
	 * Menu bar panels, one per menu entry, plus entry 11 for the player name shown on screen 1002.
	 */
	private Dialog[] menuPanels;
	/**
	 * Title strip drawn across the top; it shows while overlayShown is set, until overlayTimer
	 * runs out, and only on map screens.
	 */
	private Dialog overlayPanel;
	private boolean overlayShown;
	private int overlayTimer;
	/**
	 * Two overlay types per map cell, taken from the session after it loads; paintBackdrop picks
	 * overlay sprites from them.
	 */
	private byte[] cellTypes;
	private static Image icon;
	/**
	 * Questions asked in the current compare round; more than five ends the round.
	 */
	private int hintCount;
	/**
	 * Text read from panel 77 and handed out with state request 6.
	 */
	public static String pendingWarnings;
	
	/**
	 * Screen to go back to when the login prompt 101 is dismissed.
	 */
	private int returnState;
	/**
	 * Guards the reward counter so it is raised at most once per Config instance.
	 */
	private boolean rewardGiven;
	/**
	 * Set when panel 93 is opened from the reward offer 102, so back on 93 returns to 102 once.
	 */
	private boolean hintPending;
	/**
	 * Cell screen to return to after the locked-entry notice 104.
	 */
	private int pendingReturn;
	/**
	 * Label of the action button on the tip panel 8 and the action it runs: 5 login, 6 switch
	 * mode, 25 open the hot link.
	 */
	private String alertText;
	private int alertType;
	/**
	 * True while the cursor scrolls toward a player before showing screen 0, 1 or 8; the glide
	 * then runs at double speed.
	 */
	private boolean transitioning;
	/**
	 * Set by handleKey on the map menu and consumed on the next update, so the menu action runs
	 * inside the update loop.
	 */
	private static boolean backPressed;
	
	/**
	 * Current offset of the menu bar below its resting place; 0 is fully shown.
	 */
	private int scrollOffset;
	public static boolean showBonus;

	public static boolean firstRun = true;
	public static FontRenderer largeFont;
	public static FontRenderer smallFont;

	/**
	 * Lets paintFrame draw the centred box only once each time a shrink starts.
	 */
	private static boolean backdropDrawn = true;

	/**
	 * When false the intro ends on the exit panel 43 instead of the map menu.
	 */
	public boolean canExit = true;

	/**
	 * Milliseconds since the zoom-in started.
	 */
	private int elapsed;
	/**
	 * Height of the band drawn by paintFrame, derived from the progress sprite height in the final
	 * load step.
	 */
	private int menuHeight;
	/**
	 * Panel width shared by all dialogs: the device width less 50 and less twice the padding.
	 * contentHeight is the device height less one font line, 100 and twice the padding.
	 */
	public static int screenWidth;
	public static int contentHeight;
	private int headerHeight;
	/**
	 * Names listed on panel 67 and the labels passed out when one is chosen; the same index
	 * selects from both.
	 */
	public String[] choices;
	public String[] extraLabels;
	
	public Config() {
		// With a 240 pixel wide device and padding 5 this gives 240 - 50 - 10 = 180.
		screenWidth = Device.getWidth() - 50 - (Painter.getPadding() << 1);
		contentHeight = Device.getHeight() - Device.getFontHeight() - 100 - (Painter.getPadding() << 1);
	}

	/**
	 * Marks the sprites the menus draw so that later loadStep steps build them. Ids passed to
	 * markSpriteOnce get state 4 and survive releaseImages.
	 */
	private void loadSprites() {
		PlayerProgress.markSprites(this);
		
		int iconIndex = 3;
		
		markSprite(iconIndex);
		markSprite(248);
		markSprite(239);
		markSprite(240);
		markSprite(241);
		markSprite(242);
		markSprite(243);
		markSprite(244);
		markSprite(245);
		markSprite(251);
		markSprite(252);
		markSprite(249);
		markSprite(250);
		markSprite(253);
		markSprite(254);		
		markSprite(258);
		markSprite(257);
		markSprite(266);
		markSpriteOnce(256);
		markSprite(265);
		markSprite(262);
		markSprite(261);
		markSpriteOnce(263);
		markSprite(259);
		markSprite(255);	
		markSprite(-1);
		markSprite(260);
		markSprite(264);
		markSpriteOnce(267);
		markSprite(268);
	}

	/**
	 * Chooses at most one message for the tip panel in order of priority: a first-run overlay
	 * check, a changed hot code, a random unlock offer, then a random tip. With a message it fills
	 * panel 8 and switches to it; otherwise it moves to the map menu on entry 0.
	 */
	private void buildAlertPanel() {
		String message = null;
		alertText = null;
		
		alertType = -1;
		
		// Runs once per session object: loaded is set whatever the result, and firstRun is static,
		// so the overlay question is asked once per program run.
		if (DCCafeSudoku.online && DCCafeSudoku.gameMode != 1) {
			if (firstRun && !DCCafeSudoku.session.loaded) {
				if (DCCafeSudoku.session.hasOverlay(true)) {
					message = Device.getText(236);
					alertText = Device.getText(81);
					alertType = 5;
				} else {
					DCCafeSudoku.session.setOnline(false);
				}
				DCCafeSudoku.session.loaded = true;
			}
			firstRun = false;
		}
		
		// A changed hot code is shown once; clearing hotChanged first keeps it from coming back on
		// the next call.
		if (message == null && DCCafeSudoku.hotChanged) {
			DCCafeSudoku.hotChanged = false;			
			message = DCCafeSudoku.hotCode;			
			if (DCCafeSudoku.hotLinkLabel != null) {
				alertText = DCCafeSudoku.hotLinkLabel;
				alertType = 25;
			}
		}		
		
		// The unlock offer appears on about half the calls, decided by the parity of the next
		// random value.
		if (DCCafeSudoku.online && message == null && DCCafeSudoku.progress.isUnlocked()
				&& DCCafeSudoku.gameMode != 1 && !DCCafeSudoku.session.hasSlots() && (Painter.nextRandom() % 2) == 0) {
			message = Device.getText(361);
			alertText = Device.getText(65);
			alertType = 6;
		}
		
		if (message == null) {
			// Selector 0 is a daily tip, 1 a hint tip, 2 to 4 the hot code, 5 to 7 other tips.
			// Selector 8, or any branch whose condition fails, leaves message null and falls
			// through to the map menu.
			int selector = Painter.nextRandom() % 9;
			if (DCCafeSudoku.dailyOn && selector == 0) {
				message = Device.getText(352);
			} else if (DCCafeSudoku.online && DCCafeSudoku.session.hasSlots() && DCCafeSudoku.hintsEnabled && selector == 1) {
				if (DCCafeSudoku.session.hintCount > 0) {
					message = Device.getText(353);
				} else {
					message = Device.getText(354);
				}
			} else if (DCCafeSudoku.hasHotLink && selector >= 2 && selector <= 4) {
				message = DCCafeSudoku.hotCode;				
				if (DCCafeSudoku.hotLinkLabel != null) {
					alertText = DCCafeSudoku.hotLinkLabel;
					alertType = 25;
				}
			} else if (DCCafeSudoku.online && DCCafeSudoku.session.hasSlots() && selector == 5) {
				message = Device.getText(358);
			} else if (selector == 6) {
				message = Device.getText(357);
			} else if (selector == 7) {
				message = Device.getText(356);
			}
		}
		
		// A non-empty profile name gets a leading space so the formatted text reads naturally next
		// to the preceding word.
		if (message != null && message.length() > 0) {
			String name = DCCafeSudoku.progress.profileName;
			
			if (DCCafeSudoku.progress.profileName != null && DCCafeSudoku.progress.profileName.length() > 0) {
				name = " " + name;
			}
			
			message = Device.format(message, new String[] {
				name
			});
			// With no action label, command 14 sits on slot 0 and returns to the map. With one,
			// command 102 takes slot 0 and 14 moves to slot 1.
			panels[8] = createBlankPanel(2, 1, -1);
			panels[8].setItem(0, 1, message, null, 0);
			panels[8].setAlign(14, 0);
			
			if (alertText != null) {
				Device.setLabel(102, alertText);
				panels[8].setAlign(102, 0);
				panels[8].setAlign(14, 1);
			}
			
			panels[8].setPosition(screenWidth, Device.getHeight() >> 1);
			nextScreen = 8;
			return;
		}
		
		selectItem(0, false);
	}

	/**
	 * Allocates a fresh array on each call, so with kind other than -1 only the selected group and
	 * the shared panels below exist afterwards. Kinds: 1 top, 2 cells, 3 board, 4 records, 5
	 * options, 6 help, 7 about.
	 */
	public final void buildPanels(int kind) {
		panels = new Dialog[109];
		
		if (kind == -1 || kind == 2) {
			buildCellPanels();
		}
		if (kind == -1 || kind == 4) {
			buildRecordsPanel();
		}
		if (kind == -1 || kind == 1) {
			buildTopPanels();
		}
		if (kind == -1 || kind == 3) {
			buildBoardPanel();
		}
		if (kind == -1 || kind == 6) {
			buildHelpPanel();
		}
		if (kind == -1 || kind == 5) {
			buildOptionsPanels();
		}
		if (kind == -1 || kind == 7) {
			buildAboutPanel();
		}
		// Level panels depend on the lock state rather than on kind, so they are built for any
		// kind while progress is locked.
		if (!DCCafeSudoku.progress.isUnlocked() && panels[36] == null) {
			buildLevelPanels();
		}

		// Exit confirmation: command 2 requests program exit, command 7 returns to the main menu
		// 74.
		panels[46] = createPanel(107, 108, null, 2, 7);
		if (DCCafeSudoku.online) {
			panels[21] = createPanel(242, 241, null, 1, 0);
			if (!DCCafeSudoku.session.hasSlots() || DCCafeSudoku.gameMode == 1) {
				panels[40] = createPanel(245, 246, null, 2, 7);
				panels[41] = createPanel(245, 247, null, 2, 7);
			}
		}
		panels[65] = createPanel(343, -1, null, 1, 0);
		
		{
			// Rows are filled through a running slot counter, so optional entries shift the later
			// rows up instead of leaving gaps. Items carry the screen or action id that
			// updateMenuState acts on.
			int slot = 0;
			if (DCCafeSudoku.smsEnabled) {
				panels[74] = createBlankPanel(0, 8, 359);
			} else {
				panels[74] = createBlankPanel(0, 8, -1);
			}
			
			if (DCCafeSudoku.smsEnabled) {
				Sprite accountIcon = sprites[265];
				String user;
				if ((user = Device.getAccount().getUser()) != null) {
					panels[74].setSprite(slot++, 0, user, accountIcon, 518);
				}
			}
			
			if (DCCafeSudoku.smsEnabled) {
				panels[74].setSprite(slot++, 0, Device.getText(360), sprites[259], 508);
			} else {
				panels[74].setSprite(slot++, 0, Device.getText(205), sprites[259], 508);
			}
			panels[74].setSprite(slot++, 0, Device.getText(213), sprites[257], 1001);
			if (DCCafeSudoku.dailyOn) {
				panels[74].setSprite(slot++, 0, Device.getText(89), sprites[265], 507);
			}
			panels[74].setSprite(slot++, 0, Device.getText(105), sprites[255], 78);
			panels[74].setSprite(slot, 0, Device.getText(262), sprites[262], 75);
			// Places the main menu below the logo, leaving room for one font line and 30 pixels of
			// spacing.
			panels[74].setPosition(screenWidth - 30, Device.getHeight() - DCCafeSudoku.logoImage.getHeight() - 10 - 20 - Device.getFontHeight());
			panels[74].setAlign(0, 0);
			panels[74].setAlign(5, 1);
		}
		
		if (DCCafeSudoku.online) {
			panels[42] = createPanel(291, 292, null, 12, 13);
		} else {
			panels[42] = createPanel(291, 293, null, 12, 13);			
		}
		panels[43] = createPanel(294, 295, null, 12, 0);
		panels[44] = createPanel(296, 297, null, 1, 0);
		// Bonus offer 76 leads to the code entry 77, whose command 504 passes the text out with
		// state request 6.
		if (DCCafeSudoku.online && showBonus) {
			panels[76] = createPanel(283, 284, null, 2, 7);
			panels[77] = createBlankPanel(0, 2, 286);
			panels[77].setInput(0, 0, "", Device.getText(332), null, 20, 0);
			panels[77].setItem(1, 0, Device.getText(331), null, 504);
			panels[77].setAlign(1, 0);
			panels[77].setAlign(5, 1);
			panels[77].setPosition(screenWidth, contentHeight);
		}
		if (DCCafeSudoku.online) {
			panels[19] = createPanel(282, 235, null, 2, 7);
			panels[20] = createPanel(348, 234, null, 2, 7);
			
			panels[100] = createPanel(391, 392, null, 1, 0);
			panels[101] = createPanel(282, 394, null, 1, 5);
			
			panels[102] = createPanel(363, 396, null, 2, 7);
			panels[103] = createPanel(363, 120, null, 1, 0);
		}
		
		// Pause screen: command 15 resumes savedScreen, and while it shows updateMenuState stops
		// the answer countdown.
		panels[99] = new Dialog();
		panels[99].setLayout(1, 1, 3);
		panels[99].setItem(0, 1, Device.getText(116), null, 0);
		panels[99].setPosition(screenWidth, contentHeight);
		panels[99].setAlign(15, 0);
		panels[99].setAlign(-1, 1);
		
		
		// With property 10 absent or set to "nolink" the panel shows only text 104; otherwise it
		// uses text 91 and command 20, which opens that address.
		if (DCCafeSudoku.smsEnabled) {
			String url = Device.getProperty(10);
			if (url == null || url.equals("nolink")) {
				panels[70] = createPanel(90, 104, null, 0, 5);
			} else {
				panels[70] = createPanel(90, 91, null, 20, 5);
			}
		}	
	}

	/**
	 * Builds the locked-progress notice 36, the level options 16 and, when online, the name entry
	 * 90, the account menu 80 and the login form 83.
	 */
	private void buildLevelPanels() {
		panels[36] = createPanel(243, 244, null, 1, 5);
		panels[16] = createBlankPanel(0, 3, 197);
		panels[16].addOption(0, Device.getText(201), (Image[])null, new String[] {
			Device.getText(202), Device.getText(203)
		}, null, 501);
		String[] options = {
			Device.getText(199),
			Device.getText(200)
		};
		// Subtraction binds tighter than the shift, so this is half of height minus one font line:
		// 320 and 20 give 150.
		int height = Device.getHeight() - Device.getFontHeight() >> 1;
		panels[16].addOption(1, Device.getText(198), (Image[])null, options, null, 500);
		panels[16].setPosition(screenWidth, height);
		panels[16].setAlign(4, 0);
		panels[16].setAlign(10, 1);
		// Name entry 90 is submitted from handleKey only when the text has at least three
		// characters.
		if (DCCafeSudoku.online) {
			panels[90] = createBlankPanel(0, 1, 305);
			panels[90].setInput(0, 0, null, Device.getText(285), null, 12, 0);
			panels[90].setPosition(screenWidth, contentHeight);
			panels[90].setAlign(3, 0);
			panels[90].setAlign(5, 1);
			
			panels[80] = createBlankPanel(0, 2, 291);
			panels[80].setItem(0, 0, Device.getText(298), null, 16);
			panels[80].setItem(1, 0, Device.getText(299), null, 83);
			panels[80].setPosition(screenWidth, contentHeight);
			panels[80].setAlign(0, 0);
			panels[80].setAlign(5, 1);
			
			panels[83] = new Dialog();
			panels[83].setLayout(0, 3, 0);
			panels[83].addTitle(Device.getText(323), null, 1);
			panels[83].setInput(0, 0, "", Device.getText(285), null, 12, 0);
			panels[83].setInput(1, 3, "", Device.getText(324), null, 4, 0);
			panels[83].setItem(2, 0, Device.getText(323), null, 509);
			panels[83].setAlign(0, 0);
			panels[83].setAlign(5, 1);
			panels[83].setPosition(screenWidth, Device.getHeight() - (Device.getFontHeight() + 10) * 2);
			panels[83].layout();
		}
	}

	/**
	 * About panel: text 211 formatted with an extra line when SMS is on, the icon image, then text
	 * 212.
	 */
	private void buildAboutPanel() {
		Dialog menu;
		(menu = new Dialog()).setLayout(1, 3, 0);
		menu.addTitle(Device.getText(210), null, 1);
		String text;
		if (DCCafeSudoku.smsEnabled) {
			text = Device.format(Device.getText(211), new String[] {
				"\\n" + Device.getText(455) });
		} else {
			text = Device.format(Device.getText(211), new String[] {
				"",
			});
		}
		menu.setItem(0, 1, text, null, 0);
		// The icon is loaded once and cached in a static until releaseImages clears it.
		if (icon == null) {
			icon = Device.getImage(65550);
		}
		menu.setItem(1, 1, null, new Image[] {
			icon
		}, 0);
		menu.setItem(2, 1, Device.getText(212), null, 0);
		menu.setAlign(5, 1);
		menu.setPosition(screenWidth, contentHeight);
		panels[17] = menu;
	}

	/**
	 * Options list 78: row 4 is the sound toggle, row 7 the language list when more than one
	 * exists, row 8 the reset confirmation 37, and Painter fills rows from 9 on.
	 */
	private void buildOptionsPanels() {
		Dialog menu;
		setupSoundToggle(menu = createBlankPanel(0, 20, 105));
		if (Device.getLevelNames().length > 1) {
			menu.setSprite(7, 0, Device.getText(112), sprites[261], 79);
		}
		menu.setSprite(8, 0, Device.getText(113), sprites[267], 37);
		if (DCCafeSudoku.online) {
			panels[37] = createPanel(86, 114, null, 2, 7);
		} else {
			panels[37] = createPanel(113, 115, null, 2, 7);
		}
		// Rows from index 9 onward come from Painter; selections that are not 102, 79 or 37 are
		// passed back to Painter.onMenuSelected.
		Painter.get().buildMenu(menu, 9);
		menu.setPosition(screenWidth, contentHeight);
		menu.setAlign(0, 0);
		menu.setAlign(5, 1);
		panels[78] = menu;
		
		// Each language row carries item 101; any selection on panel 79 runs applyLanguage with
		// the selected row.
		if (Device.getLevelNames().length > 1) {
			String[][] languages = Device.getLevelNames();
			panels[79] = createBlankPanel(0, languages.length, 112);
			panels[79].setAlign(0, 0);
			panels[79].setAlign(5, 1);
			for (int i = 0; i < languages.length; i++) {
				panels[79].setItem(i, 0, languages[i][0], null, 101);
			}
			panels[79].setPosition(screenWidth, contentHeight);
		}
	}

	/**
	 * Help menu 75: rows 0 to 3 are topics from addHelpTopic, and rows 10 to 12 open panels 23 to
	 * 25 depending on online and hint settings.
	 */
	private void buildHelpPanel() {
		{
			panels[75] = createBlankPanel(0, 13, 262);
			// Consecutive pairs are the title id and body id of a topic; the loop reads the first
			// four pairs, so topic 0 uses title 12 and body 11.
			int[] addresses = {	12, 11, 14, 13, 16, 15, 18, 17, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
			for (int i = 0; i < 4; i++) {
				addHelpTopic(i, addresses[i << 1], addresses[(i << 1) | 1]);
			}
		}
		panels[75].setSprite(10, 0, Device.getText(263), sprites[262], 23);
		if (DCCafeSudoku.online) {
			panels[23] = createPanel(263, 264, null, 0, 5);
		} else {
			panels[23] = createPanel(263, 265, null, 0, 5);
		}
		if (DCCafeSudoku.hintsEnabled && DCCafeSudoku.online) {
			panels[75].setSprite(11, 0, Device.getText(266), sprites[262], 24);
			panels[24] = createPanel(266, 267, null, 0, 5);
		}
		if (DCCafeSudoku.online) {
			panels[75].setSprite(12, 0, Device.getText(268), sprites[262], 25);
			panels[25] = createPanel(268, 269, null, 0, 5);
		}		
		panels[75].setPosition(screenWidth, contentHeight);
		panels[75].setAlign(0, 0);
		panels[75].setAlign(5, 1);
	}
	
	/**
	 * Builds the compare-round panels: 0 ask, 1 greeting, 2 result, 3 and 4 right and wrong, 5 and
	 * 6 question and follow-up, plus the name entry 10 and its confirmation 9.
	 */
	private void buildTopPanels() {
		panels[22] = createPanel(206, 248, null, 12, 5);
		panels[0] = createPanel(206, -1, null, 2, 7);
		panels[0].setPosition(screenWidth, Device.getHeight() >> 1);
		panels[1] = createBlankPanel(2, 1, 250);
		panels[1].setItem(0, 1, Device.format(Device.getText(251), new String[] {
			"" + DCCafeSudoku.progress.profileName,
			"" + DCCafeSudoku.progress.getLabel() }), null, 0);
		panels[1].setAlign(1, 0);
		panels[1].setPosition(screenWidth, Device.getHeight() >> 1);
		panels[5] = createPanel(252, -1, null, 2, 7);
		panels[5].setPosition(screenWidth, Device.getHeight() >> 1);
		panels[6] = createPanel(254, -1, null, 2, 7);
		panels[6].setPosition(screenWidth, Device.getHeight() >> 1);
		panels[3] = createPanel(255, 256, null, 12, 28);
		panels[3].setPosition(screenWidth, Device.getHeight() >> 1);
		panels[4] = createPanel(257, 258, null, 12, 28);
		panels[4].setPosition(screenWidth, Device.getHeight() >> 1);
		panels[2] = createPanel(261, -1, null, 1, 0);
		panels[2].setPosition(screenWidth, Device.getHeight() >> 1);
		// Name entry prefilled with the current label; handleKey submits it through confirmName.
		panels[10] = createBlankPanel(0, 2, 215);
		panels[10].setInput(0, 1, DCCafeSudoku.progress.getLabel(), Device.getText(227), null, 255, 1);
		panels[10].setPosition(screenWidth, Device.getHeight() >> 1);
		panels[10].setAlign(1, 0);
		panels[9] = createPanel(226, 229, null, 1, 0);
	}

	/**
	 * Board menu 68 uses fixed row numbers, so rows for disabled features stay empty. Online
	 * outside gameMode 1 it also builds the account and settings panels.
	 */
	private void buildBoardPanel() {
		panels[45] = createPanel(208, 249, null, 12, 5);
		panels[68] = createBlankPanel(0, 8, 272);
		if (DCCafeSudoku.online) {
			if (DCCafeSudoku.hintsEnabled && DCCafeSudoku.gameMode != 1 && DCCafeSudoku.session.hasSlots()) {
				panels[68].setItem(0, 0, Device.getText(216), null, 502);
			}
			if (DCCafeSudoku.gameMode == 1) {
				// Row 1 is added unless baseUrl is an empty string.
				if (ServiceClient.baseUrl != null && ServiceClient.baseUrl.length() > 0 || ServiceClient.baseUrl == null) {
					panels[68].setItem(1, 0, Device.getText(348), null, 41);
				}
			} else {
				panels[68].setItem(1, 0, Device.getText(220), null, 10);
				
				panels[68].setItem(2, 0, Device.getText(362), null, 513);
				panels[98] = createPanel(363, 378, null, 2, 7);
				panels[94] = createPanel(363, 372, null, 1, 0);
				panels[95] = createPanel(363, 373, null, 1, 0);
				
				panels[97] = new Dialog();
				panels[97].setLayout(0, 2, 0);
				panels[97].addTitle(Device.getText(363), null, 1);
				panels[97].setItem(0, 0, Device.getText(374), null, 93);
				panels[97].setItem(1, 0, Device.getText(375), null, 515);
				panels[97].setAlign(0, 0);
				panels[97].setAlign(5, 1);
				panels[97].setPosition(screenWidth, contentHeight);								
				
				panels[93] = new Dialog();
				panels[93].setLayout(0, 3, 0);
				panels[93].addTitle(Device.getText(363), null, 1);
				panels[93].setInput(0, 2, Device.getProperty(8), Device.getText(322), null, 12, 0);
				panels[93].setItem(1, 0, Device.getText(321), null, 510);
				panels[93].setAlign(0, 0);
				panels[93].setAlign(5, 1);
				panels[93].setPosition(screenWidth, contentHeight);
				
				panels[96] = new Dialog();
				panels[96].setLayout(0, 3, 0);
				panels[96].addTitle(Device.getText(363), null, 1);
				panels[96].setInput(0, 3, "", Device.getText(324), null, 4, 0);
				panels[96].setItem(1, 0, Device.getText(321), null, 514);
				panels[96].setAlign(0, 0);
				panels[96].setAlign(5, 1);
				panels[96].setPosition(screenWidth, contentHeight);
				
				// Row 4 opens the settings list, or the login prompt when a login is pending.
				panels[68].setItem(4, 0, Device.getText(218), null, 504);
				panels[68].setItem(5, 0, Device.getText(217), null, 66);
				panels[66] = createBlankPanel(0, 2, 217);
				panels[66].setInput(0, 1, "", Device.getText(222), null, 24, 0);
				panels[66].setAlign(1, 0);
				panels[66].setAlign(5, 1);
				panels[66].setItem(1, 0, Device.getText(217), null, 503);				
				panels[66].setPosition(screenWidth, contentHeight);
				panels[38] = createPanel(224, 225, null, 2, 7);		
				buildSettingsPanels();
			}
		}
		// Row 3 opens the level info panel 69, built right after.
		panels[68].setItem(3, 0, Device.getText(219), null, 69);
		buildChoicePanel();
		
		if (DCCafeSudoku.dailyOn) {
			panels[68].setItem(6, 0, Device.getText(89), null, 507);
		}
		
		panels[68].setAlign(0, 0);
		panels[68].setAlign(5, 1);
		panels[68].setPosition(screenWidth, contentHeight);
	}

	/**
	 * Adds help topic row and its panel 26 + row; a topic whose body text is null or empty gets
	 * neither. Row 3 gets extra online and hint text appended.
	 */
	private void addHelpTopic(int row, int titleId, int bodyId) {
		String text = Device.getText(bodyId);
		if (text != null && text.length() > 0) {			
			if (row == 3) {
				if (DCCafeSudoku.online) {
					text = text + Device.getText(271);
				}
				if (DCCafeSudoku.online && DCCafeSudoku.hintsEnabled) {
					text = text + Device.getText(270);
				}				
			}
			// The row's item id equals its panel index, so the default navigation in
			// updateMenuState opens it directly.
			panels[75].setSprite(row, 0, Device.getText(titleId), sprites[262], 26 + row);
			panels[26 + row] = createPanel(titleId, -1, null, 0, 5);
			panels[26 + row].setItem(0, 1, text, null, 0);
			panels[26 + row].setPosition(screenWidth, contentHeight);
		}
	}

	/**
	 * Adds the two-state sound option at row 4 with item 102; value 0 stands for audio state 0 and
	 * 1 for anything else.
	 */
	public static void setupSoundToggle(Dialog menu) {
		menu.addOption(4, Device.getText(109), sprites[263], new String[] {
			Device.getText(110), Device.getText(111) }, null, 102);
		menu.setValue(4, Device.getAudioState() == 0 ? 0 : 1);
	}

	/**
	 * body -1 means no body text, and args are formatted in when given. A non-zero rightCommand is
	 * bound to soft-key slot 1 and a non-zero leftCommand to slot 0.
	 */
	public static Dialog createPanel(int title, int body, String[] args, int leftCommand, int rightCommand) {
		Dialog dialog = createBlankPanel(1, 1, title);
		if (body != -1) {
			String text = Device.getText(body);
			if (args != null) {
				text = Device.format(text, args);
			}
			dialog.setItem(0, 1, text, null, 0);
		}
		dialog.setPosition(screenWidth, contentHeight);
		if (rightCommand != 0) {
			dialog.setAlign(rightCommand, 1);
		}
		if (leftCommand != 0) {
			dialog.setAlign(leftCommand, 0);
		}
		return dialog;
	}

	/**
	 * Records menu 85: row 0 is a local action, row 1 the record list or the local record, row 2
	 * the online tables when online outside gameMode 1.
	 */
	public final void buildRecordsPanel() {
		panels[85] = createBlankPanel(0, 5, 287);
		panels[85].setItem(0, 0, Device.getText(349), null, 516);
		panels[48] = buildSlotPanel(0);
		if (DCCafeSudoku.online) {
			panels[85].setItem(1, 0, Device.getText(289), null, 86);
			// Two rows more than the session holds; row 0 is the local record, so the loop below
			// starts at entry 1.
			panels[86] = createBlankPanel(0, 2 + DCCafeSudoku.session.count, 0);
			panels[86].addTitle(Device.getText(326), null, 1);
			panels[86].setItem(0, 0, Device.getText(330), null, 48);

			if (DCCafeSudoku.session.hasSlots()) {
				// Only entries that have counts get a row and a record panel 48 + i; the others
				// leave a gap.
				for (int i = 1; i < DCCafeSudoku.session.count; i++) {
					if (DCCafeSudoku.session.getProgress(i).getTotalCount() > 0) {
						panels[86].setItem(i, 0, DCCafeSudoku.session.getProgress(i).profileName, null, 48 + i);
						panels[48 + i] = buildSlotPanel(i);
					}
				}
			}
			panels[86].setAlign(0, 0);
			panels[86].setAlign(5, 1);
			panels[86].setPosition(screenWidth, contentHeight);
		} else {
			panels[85].setItem(1, 0, Device.getText(330), null, 48);
		}

		if (DCCafeSudoku.online && DCCafeSudoku.gameMode != 1) {
			panels[85].setItem(2, 0, Device.getText(325), null, 511);
		}
		panels[85].setAlign(0, 0);
		panels[85].setAlign(5, 1);
		panels[85].setPosition(screenWidth, contentHeight);
	}

	/**
	 * Builds the reward record for a session entry with two passes over pendingRewards: the first
	 * counts two rows (icon and text) for each reward with a positive count, the second fills
	 * them. Two such rewards give rows 6 and a 7-row layout.
	 */
	private static Dialog buildSlotPanel(int index) {
		Dialog menu = new Dialog();
		int rows = 2;
		Enumeration keys;
		if (DCCafeSudoku.pendingRewards != null) {
			keys = DCCafeSudoku.pendingRewards.keys();
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				Vector row1;
				int count;
				if ((row1 = (Vector) DCCafeSudoku.pendingRewards.get(key)) != null
						&& (count = DCCafeSudoku.session.getProgress(index).getCount(key.intValue())) > 0) {
					rows++;
					rows++;
				}
			}
		}
		// One row more than counted; the first pass adds rows even where the icon sprite is
		// missing, so some rows can stay empty.
		menu.setLayout(2, rows + 1, 0);
		if (index == 0) {
			menu.addTitle(Device.getText(330), null, 1);
			// rows still equal to 2 means the local player has no rewards, so a placeholder text
			// is shown.
			if (rows == 2) {
				menu.setItem(0, 1, Device.getText(395), null, 0);
			}
		} else {
			menu.addTitle(DCCafeSudoku.session.getName(index), null, 1);
		}
		if (DCCafeSudoku.pendingRewards != null && rows > 2) {
			keys = DCCafeSudoku.pendingRewards.keys();
			int row = 0;
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				Vector entry;
				if ((entry = (Vector) DCCafeSudoku.pendingRewards.get(key)) != null) {
					String title = (String) entry.elementAt(0);
					int icon = ((Integer) entry.elementAt(1)).intValue();
					int value;
					if ((value = DCCafeSudoku.session.getProgress(index).getCount(key.intValue())) > 0) {
						// The icon row is skipped when its sprite is not loaded, but the text row
						// is always added.
						if (DCCafeSudoku.iconSprites[icon] != null) {
							menu.setSprite(row++, 1, "", DCCafeSudoku.iconSprites[icon], 0);
						}
						String line = Device.format(Device.getText(275), new String[] {
								title, "" + value });
						menu.setItem(row++, 1, line, null, 0);
					}
				}
			}
		}
		menu.setPosition(screenWidth, contentHeight);
		menu.setAlign(5, 1);
		return menu;
	}

	/**
	 * Level info panel 69: title, a star row, the time bar for one to four stars, and in modes
	 * other than 1 the player label with a command that requests state 5.
	 */
	private void buildChoicePanel() {
		panels[69] = new Dialog();
		panels[69].setLayout(1, 7, 1);
		if (DCCafeSudoku.gameMode != 1) {
			panels[69].addTitle(DCCafeSudoku.session.currentName, null, 1);
		} else {
			panels[69].addTitle(Device.getText(339), null, 1);
		}
		int stars = DCCafeSudoku.session.level;
		// Five cells, each the sprite width plus 2 pixels: with stars at 3 the first three show
		// cellSprite and the last two barCap.
		Image starImg = Image.createImage((DCCafeSudoku.cellSprite.getWidth() + 2) * 5,
				DCCafeSudoku.cellSprite.getHeight() + 3);
		Graphics g = starImg.getGraphics();
		g.setColor(0xB2B74E);
		g.fillRect(0, 0, starImg.getWidth(), starImg.getHeight());
		int offsetX = DCCafeSudoku.cellSprite.getAnchorX();
		for (int j = 0; j < 5; j++) {
			if (j < stars) {
				DCCafeSudoku.cellSprite.draw(g, offsetX, 0);
			} else {
				DCCafeSudoku.barCap.draw(g, offsetX, 0);
			}
			offsetX += DCCafeSudoku.cellSprite.getWidth() + 2;
		}
		panels[69].setItem(2, 1, null, new Image[] {
				starImg }, 0);
		// The bar shows only from one to four stars (entry 0 of the tables is 0). Its fill width is
		// barWidth * (limit - used) / limit, where used = getTimeLeft() - baseTime. At one star with
		// timeLimits, 14250 used of 28500 fills half; the clip keeps the fill to that width.
		if (stars > 0 && stars < 5) {
			panels[69].setItem(3, 1, Device.getText(336), null, 0);
			Image img = Image.createImage(DCCafeSudoku.barFrame.getWidth() + 2,
					DCCafeSudoku.barFrame.getHeight() + 3);
			// Time used since baseTime; the larger it is, the shorter the fill.
			int index = DCCafeSudoku.session.getTimeLeft() - DCCafeSudoku.session.baseTime;
			int width;
			if (DCCafeSudoku.gameMode != 1 && DCCafeSudoku.session.hasSlots()) {
				width = DCCafeSudoku.barWidth * (timeLimits[stars] - index) / timeLimits[stars];
			} else {
				width = DCCafeSudoku.barWidth * (levelCosts[stars] - index) / levelCosts[stars];
			}
			Graphics g2 = img.getGraphics();
			g2.setColor(0xB2B74E);
			g2.fillRect(0, 0, img.getWidth(), img.getHeight());
			DCCafeSudoku.barFrame.draw(g2, DCCafeSudoku.barFrame.getAnchorX(), 0);
			// Clipping to the computed width draws only that part of the full fill sprite.
			g2.setClip(0, 0, width, DCCafeSudoku.barFrame.getHeight());
			DCCafeSudoku.barFill.draw(g2, DCCafeSudoku.barFrame.getAnchorX(), 0);
			panels[69].setItem(4, 1, null, new Image[] {
					img }, 0);
		}
		// Command 29 on slot 0 runs goTo(5).
		if (DCCafeSudoku.gameMode != 1) {
			panels[69].setItem(5, 1, Device.format(Device.getText(335), new String[] {
					DCCafeSudoku.session.playerLabel }), null, 0);
			panels[69].setItem(6, 1, Device.getText(456), null, 0);			
			panels[69].setAlign(29, 0);
		}
		panels[69].setAlign(5, 1);
		panels[69].setPosition(screenWidth, contentHeight);
	}

	/**
	 * Settings list 67: one row per choice except the current name, then the custom entry 89 and
	 * command 505. Panel 89 is the free-text entry.
	 */
	private void buildSettingsPanels() {
		int size = 2;
		if (choices != null) {
			size = 2 + choices.length;
		}
		panels[67] = createBlankPanel(0, size, 228);
		
		if (choices != null) {
			for (int i = 0; i < choices.length; i++) {
				// The current name's row is left empty; the row index doubles as the item id so
				// extraLabels can be indexed by it.
				if (!choices[i].equals(DCCafeSudoku.session.currentName)) {
					panels[67].setItem(i, 0, choices[i], null, i);
				}
			}
		}
		// The last two rows stay fixed at size - 2 and size - 1 so they follow the choices.
		panels[67].setItem(size - 2, 0, Device.getText(233), null, 89);
		panels[67].setItem(size - 1, 0, Device.getText(334), null, 505);
		
		panels[67].setAlign(0, 0);
		panels[67].setAlign(5, 1);
		panels[67].setPosition(screenWidth, contentHeight);
		
		panels[89] = createBlankPanel(0, 2, -1);
		panels[89].addTitle(Device.getText(331), null, 1);
		panels[89].setInput(0, 0, "", Device.getText(332), null, 24, 0);
		panels[89].setItem(1, 0, Device.getText(331), null, 504);
		panels[89].setAlign(0, 0);
		panels[89].setAlign(5, 1);
		panels[89].setPosition(screenWidth, contentHeight);		
	}

	/**
	 * Builds the five cell panels 11 to 15, one per slot kind, listing every named entry of the
	 * progress table in table order. Each row's item id is the table index, which the selection
	 * handler compares with getPreviousIndex and the current slot.
	 */
	private void buildCellPanels() {
		if (savedCounts == null) {
			savedCounts = new int[5];
		}
		int[] counts = new int[5];
		// Panel titles come from PlayerProgress by kind, 0 to 4.
		for (int i = 11; i < 16; i++) {
			panels[i] = createBlankPanel(0, 15, 0);
			panels[i].addTitle(PlayerProgress.getButtonLabel(i - 11), null, 1);
		}
		// counts is raised before use, so rows of each kind are numbered from 1 and a kind's Nth
		// entry lands on row N.
		for (int j = 0; j < PlayerProgress.getTableSize(); j++) {
			String label;
			if ((label = DCCafeSudoku.progress.getCardName(j)).length() > 0) {
				int type = DCCafeSudoku.progress.getSlotKind(j);
				counts[type]++;
				// Entries past the previous index are drawn with sprite 241 and marked; choosing
				// one opens the notice 104.
				if (j > DCCafeSudoku.progress.getPreviousIndex()) {
					panels[11 + type].setSprite(counts[type], 0, label, sprites[241], j);
					panels[11 + type].markItem(counts[type], 1);
				} else {
					Dialog dialog;
					int position;
					String text;
					Sprite icon;
					// Entries whose bit is set show sprite 242; otherwise only the currently
					// selected slot gets sprite 240, and its row is saved for later icon moves.
					if (PlayerProgress.isBitSet(j)) {
						dialog = panels[11 + type];
						position = counts[type];
						text = label;
						icon = sprites[242];
					} else {
						int isSelected;
						if ((isSelected = DCCafeSudoku.progress.getSlot(type) == j ? 1 : 0) != 0) {
							savedCounts[type] = counts[type];
						}
						dialog = panels[11 + type];
						position = counts[type];
						text = label;
						icon = isSelected != 0 ? sprites[240] : null;
					}
					dialog.setSprite(position, 0, text, icon, j);
				}
			}
		}
		for (int i = 11; i < 16; i++) {
			int height = Device.getHeight() - Device.getFontHeight() >> 1;
			panels[i].setPosition(screenWidth, height);
			panels[i].setAlign(0, 0);
			panels[i].setAlign(10, 1);
		}
		// Notice for entries that cannot be chosen yet; back returns to pendingReturn.
		panels[104] = createPanel(350, 351, null, 0, 5);
	}

	/**
	 * titleId -1 means no title; otherwise it is the title text id.
	 */
	private static Dialog createBlankPanel(int kind, int rows, int titleId) {
		Dialog dialog = new Dialog();
		dialog.setLayout(kind, rows, 0);
		if (titleId != -1) {
			dialog.addTitle(Device.getText(titleId), null, 1);
		}
		return dialog;
	}

	/**
	 * Steps 0 to 2 set up, steps 3 to 273 each cover sprite id step - 3 (0 to 270), and step 274
	 * builds the screens.
	 */
	public static int getLoadStepCount() {
		return 275;
	}

	/**
	 * Runs one step of the staged load and returns the next step to run. A skipping sprite step
	 * can return a number well past step + 1.
	 */
	public final int loadStep(int step) {
		// Step 0 reads one offset per id from 1 to 270; index 0 stays 0, so sprite 0 is never
		// built.
		if (step == 0) {
			if (sprites == null) {
				sprites = new Sprite[271];
			}
			DCCafeSudoku.progress.sprites = sprites;
			DataInputStream stream = Device.openStream(327780);
			try {
				resourceOffsets = new int[271];
				spriteStates = new byte[271];
				for (int i = 1; i < 271; i++) {
					resourceOffsets[i] = stream.readInt();
				}
				stream.close();
			} catch (IOException ignored) {}
			for (int i = 0; i < sprites.length; i++) {
				if (spriteStates[i] == 3) {
					sprites[i] = null;
					spriteStates[i] = 0;
				}
			}
			// Marking happens after the offsets are read and before the sprite steps, which load
			// only marked ids.
			loadSprites();
		} else if (step == 1) {
			if (bg == null) {
				bg = Sprite.loadImage(196613, 0, 1);
			}
			if (tileImage == null) {
				tileImage = Sprite.loadImage(196611, 0, 1);
			}
		} else if (step == 2) {
			// Marks every sprite used by the 110 map cells so paintBackdrop finds them loaded.
			DCCafeSudoku.session.load(sprites, bg);
			cellTypes = DCCafeSudoku.session.cellTypes;
			Device.markLoaded(65557);

			int[][] cells = DCCafeSudoku.session.cells;
			for (int i = 0; i < 110; i++) {
				if (cells[i][0] != 0) {
					markSprite(Stage.spriteIndexOf(cells[i][0]));
				}
			}
		} else if (step < getLoadStepCount() - 1) {
			// load at most one sprite per step, skipping entries without data
			int frameIndex = step - 3;
			// Ids with no data are passed over inside this call, so several empty ids cost one
			// step; the loop stops on the last sprite step and returns it, leading straight to the
			// final step.
			do {
				if (resourceOffsets[frameIndex] != -1 && resourceOffsets[frameIndex] != 0) {
					if (resourceOffsets[frameIndex] == -1) {
						sprites[frameIndex] = null;
						return step + 1;
					}
					// Ids outside this menu list are built from their element data. Listed ids are
					// built with the same frames repeated three times; only 260 of them gets the
					// looping flag.
					if (frameIndex != 240 && frameIndex != 258 && frameIndex != 257 && frameIndex != 266 && frameIndex != 256 && frameIndex != 265 && frameIndex != 262
							&& frameIndex != 261 && frameIndex != 263 && frameIndex != 259 && frameIndex != 255 && frameIndex != -1 && frameIndex != 260 && frameIndex != 267
							&& frameIndex != 268 && frameIndex != 264 && frameIndex != 240 && frameIndex != 241 && frameIndex != 242) {
						// Unmarked ids are not built; the step just ends.
						if (spriteStates[frameIndex] != 1 && spriteStates[frameIndex] != 4) {
							return step + 1;
						}
						// These ids are created with the looping flag and are animated every frame
						// by update.
						boolean infinite = frameIndex == 254 || frameIndex == 253 || frameIndex == 251 || frameIndex == 252 || frameIndex == 250 || frameIndex == 249 || frameIndex == 243
								|| frameIndex == 244 || frameIndex == 245;
						if (sprites[frameIndex] == null) {
							sprites[frameIndex] = new Sprite(Sprite.loadElements(resourceOffsets[frameIndex]), infinite);
						}
						if (spriteStates[frameIndex] == 1) {
							spriteStates[frameIndex] = 2;
						} else {
							spriteStates[frameIndex] = 5;
						}
						return step + 1;
					}
					if (spriteStates[frameIndex] != 1 && spriteStates[frameIndex] != 4) {
						return step + 1;
					}
					// An already built sprite is kept and only its state advances, so a reload
					// after releaseImages rebuilds just the freed ones.
					if (sprites[frameIndex] == null) {
						short[] frames = Sprite.loadElements(resourceOffsets[frameIndex]);
						sprites[frameIndex] = new Sprite(new short[][] {
								frames, frames, frames }, frameIndex == 260);
					}
					// State 1 becomes 2 (freed later by releaseImages) and 4 becomes 5 (kept).
					if (spriteStates[frameIndex] == 1) {
						spriteStates[frameIndex] = 2;
					} else {
						spriteStates[frameIndex] = 5;
					}
					return step + 1;
				}
				step++;
				sprites[frameIndex] = null;
				frameIndex = step - 3;
			} while (step != getLoadStepCount() - 1);
			return step;
		} else {
			// Final step: derives layout heights, builds every panel and the menu bar, then picks
			// the first screen unless one was already requested.
			headerHeight = DCCafeSudoku.progress.getSpriteHeight() + 20;
			menuHeight = (DCCafeSudoku.progress.getSpriteHeight() >> 1) + 5;
			buildPanels(-1);
			buildMenuBar();
			// Locked progress starts on the main menu 74 with exit disabled; unlocked progress
			// starts at the tip screen 1000.
			if (nextScreen == -1) {
				if (!DCCafeSudoku.progress.isUnlocked()) {
					canExit = false;
					nextScreen = 74;
				} else {
					canExit = true;
					nextScreen = 1000;
				}
			}
			// allowPause overrides the start with the intro walk: 1005 online with unlocked
			// progress, 1003 otherwise.
			if (DCCafeSudoku.session.allowPause) {
				if (DCCafeSudoku.online && DCCafeSudoku.progress.isUnlocked()) {
					nextScreen = 1005;
				} else {
					nextScreen = 1003;
				}
				overlayTimer = 0;
			} else {
				// Without the intro the cursor is placed on menu point 0 with no glide, and the
				// title strip shows for 10000 ms when slots exist.
				animProgress = 1024;
				focusIndex = 0;
				menuPanels[focusIndex].reset();
				curX = Painter.toPixel(DCCafeSudoku.session.getX(0));
				curY = Painter.toPixel(DCCafeSudoku.session.getY(0));
				if (DCCafeSudoku.session.hasSlots()) {
					buildOverlayPanel();
					overlayShown = true;
					overlayTimer = 10000;
				}
			}
		}

		return step + 1;
	}

	/**
	 * Replaces the title strip with one naming the current session and level; nothing happens when
	 * the session has no slots.
	 */
	public final void buildOverlayPanel() {
		if (DCCafeSudoku.session.hasSlots()) {
			overlayPanel = null;
			overlayPanel = new Dialog();
			overlayPanel.setLayout(1, 1, 1);
			overlayPanel.addTitle(Device.format(Device.getText(345), new String[] { DCCafeSudoku.session.currentName,
					"" + DCCafeSudoku.session.level }), null, 1);
			overlayPanel.setPosition(Device.getWidth(), Device.getHeight());
		}
	}

	/**
	 * Builds one menu bar panel per label; panel 11 is rebuilt with an empty title because
	 * showPrompt writes the player name into it.
	 */
	public final void buildMenuBar() {
		labels = new String[14];
		labels[0] = Device.getText(205);
		labels[2] = Device.getText(207);
		labels[3] = Device.getText(208);
		labels[4] = Device.getText(209);
		labels[1] = Device.getText(206);
		// Two thirds of the width, or less when the arrow sprite needs room on both sides: width
		// 240 with a 20 pixel arrow gives min(160, 200) = 160.
		int maxWidth = Device.getWidth() / 3 << 1;
		int panelWidth;
		if (sprites[251] != null) {
			panelWidth = Math.min(maxWidth, Device.getWidth() - (sprites[251].getWidth() << 1));
		} else {
			panelWidth = Device.getWidth() - (Device.getWidth() >> 4);
		}
		// Fifteen slots, of which 0 to 13 are filled.
		menuPanels = new Dialog[15];
		for (int idx = 0; idx < 14; idx++) {
			menuPanels[idx] = new Dialog();
			menuPanels[idx].setLayout(2, 1, 1);
			menuPanels[idx].addTitle(labels[idx], null, 1);
			menuPanels[idx].setPosition(panelWidth, 100);
		}
		menuPanels[11] = new Dialog();
		menuPanels[11].setLayout(2, 1, 1);
		menuPanels[11].addTitle("", null, 1);
		menuPanels[11].setPosition(panelWidth, 100);
		// The bar starts fully pushed out of view and slides in as paintMenuBar lowers
		// scrollOffset.
		scrollLimit = menuPanels[0].totalHeight << 1;
		scrollOffset = scrollLimit;
	}

	/**
	 * Marks an id for loading only when unmarked, so an id already marked through markSpriteOnce
	 * keeps state 4. Ids outside 1 to 270 are ignored.
	 */
	public final void markSprite(int spriteId) {
		if (spriteId > 0 && spriteId < 271 && spriteStates[spriteId] == 0) {
			spriteStates[spriteId] = 1;
		}
	}

	private void markSpriteOnce(int i) {
		if (i > 0 && i < 271 && spriteStates[i] == 0) {
			spriteStates[i] = 4;
		}
	}

	/**
	 * For type 0 the mapped key action decides direction and back. For type 3, Device.getKeyState
	 * decides back (0) or enter (2 and 3).
	 */
	public final void handleKey(int type, int keyId) {
		// primary and secondary come from the mapped key, enter only from type 3 events.
		boolean primary = false;
		boolean secondary = false;
		boolean enter = false;
		
		// This exit request is checked before the pending-change guard, so it works even while a
		// screen change is queued.
		if (type == 3 && keyId == 5 && currentScreen == 74) {
			AppMidlet.getInstance().exitRequested = true;
		}
		
		// Keys are dropped while a screen change is pending, since currentScreen may not match
		// what is about to be shown.
		if (nextScreen != -1) {
			return;
		}
		// When the last key was 53 of type 0, the event is handled as that key, whatever type
		// arrived.
		if (Device.getLastKey() == 53 && Device.getLastKeyType() == 0) {
			type = 0;
			keyId = Device.getLastKey();
		}
		int key = Device.mapKey(keyId);
		
		if (type == 0) {
			if (key == 53) {
				secondary = true;
			}
		}
		
		// The secondary key also counts as primary when it has no label on slot 1.
		if (secondary && Device.getKeyLabel(keyId, 1) == null) {
			primary = true;
		}
		
		if (type == 3) {
			int keyType = Device.getKeyState(keyId);
			if (keyType == 0) {
				secondary = true;
			}
			if (keyType == 2 || keyType == 3) {
				enter = true;
			}
		}
		// Panel screens: left and right slide between cell screens, confirm keys submit the two
		// name panels, and all other keys go to the panel unless a language change or option exit
		// is in progress.
		if (currentScreen < 1000) {
			if (type == 0 && isCellScreen(currentScreen) && (key == 52 || key == 54)) {
				startSlide(key);
				return;
			} else if ((primary || type == 3 && keyId == 1) && currentScreen == 90) {
				String name;
				if ((name = panels[90].getText(0)).length() >= 3) {
					submitName(name);
					return;
				}
			} else if ((primary || type == 3 && keyId == 1) && currentScreen == 10) {
				confirmName();
				return;
			} else if (pendingState != 19 && activeState != 21 && currentScreen != -1) {
				panels[currentScreen].handleKey(keyId, type);
				return;
			}
		} else if (currentScreen == 1001) {
			if (secondary) {
				backPressed = true;
				return;
			} else if (type == 0) {
				if (key == 50) {
					focusIndex = upMoves[focusIndex];
					if (DCCafeSudoku.gameMode == 1 && focusIndex == 1) {
						focusIndex = upMoves[focusIndex];
					}
				} else if (key == 56) {
					focusIndex = downMoves[focusIndex];
					if (DCCafeSudoku.gameMode == 1 && focusIndex == 1) {
						focusIndex = downMoves[focusIndex];
					}
				} else if (key == 52) {
					focusIndex = leftMoves[focusIndex];
					if (DCCafeSudoku.gameMode == 1 && focusIndex == 1) {
						focusIndex = leftMoves[focusIndex];
					}
				} else if (key == 54) {
					focusIndex = rightMoves[focusIndex];
					if (DCCafeSudoku.gameMode == 1 && focusIndex == 1) {
						focusIndex = rightMoves[focusIndex];
					}
				}
				// The glide starts from the cursor's current point, so pressing again mid-glide
				// redirects it smoothly.
				setTargetPosition(Painter.toScreen(curX), Painter.toScreen(curY), DCCafeSudoku.session.getX(focusIndex), DCCafeSudoku.session.getY(focusIndex));
				menuPanels[focusIndex].reset();
				return;
			} else if (enter) {
				nextScreen = 74;
				return;
			}
		} else if (currentScreen == 1002) {
			if (transitioning) {
				return;
			} else if (secondary && !transitioning) {
				showSelectedRow();
				return;
			} else if (enter && !transitioning) {
				selectItem(1, false);
				return;
			} else if (type == 0 && !transitioning && (key == 52 || key == 54)) {
				if (key == 52) {
					playerIndex--;
					if (playerIndex < 0) {
						playerIndex = DCCafeSudoku.session.count - 1;
					}
					showPrompt();
				} else {
					playerIndex++;
					if (playerIndex >= DCCafeSudoku.session.count) {
						playerIndex = 0;
					}
					showPrompt();
				}
				setTargetPosition(Painter.toScreen(curX), Painter.toScreen(curY), DCCafeSudoku.session.getScreenX(playerIndex), DCCafeSudoku.session.getScreenY(playerIndex));
				return;
			}
		} else {
			if (secondary) {
				if (currentScreen == 1003) {
					nextScreen = 42;
				} else if (currentScreen == 1004) {
					if (!canExit) {
						nextScreen = 43;
					} else {
						selectItem(0, false);
					}
				} else if (currentScreen == 1005) {
					if (DCCafeSudoku.hintsEnabled) {
						nextScreen = 47;
					} else {
						selectItem(0, false);
					}
				}
			}
		}
	}

	/**
	 * Takes screen coordinates, stores them in pixel units and restarts the glide from progress 0.
	 */
	private void setTargetPosition(int startXValue, int startYValue, int targetXValue, int targetYValue) {
		curX = Painter.toPixel(startXValue);
		curY = Painter.toPixel(startYValue);
		startX = curX;
		startY = curY;
		targetX = Painter.toPixel(targetXValue);
		targetY = Painter.toPixel(targetYValue);
		animProgress = 0;
	}

	/**
	 * Left slides to the previous cell screen and right to the next, wrapping between 11 and 15:
	 * right on 15 gives 11.
	 */
	private void startSlide(int key) {
		int screen = currentScreen;
		slideDir = key == 52 ? 1 : -1;
		slideFrom = currentScreen;
		// The slide distance is the width less the side margin: width 240 and screenWidth 180 give
		// 240 - 30 = 210, which tickSlide consumes in six updates.
		slideDist = Device.getWidth() - (Device.getWidth() - screenWidth >> 1);
		if (key == 54) {
			if (++screen > 15) {
				screen = 11;
			}
		} else if (key == 52 && --screen < 11) {
			screen = 15;
		}
		nextScreen = screen;
	}

	/**
	 * Glides the cursor to a menu point and switches to the map menu. checkWelcomeBack runs after
	 * nextScreen is set, so its notice screen 65 replaces 1001; that notice's command 1 then goes
	 * to 1001.
	 */
	private void selectItem(int index, boolean fade) {
		setTargetPosition(Painter.toScreen(curX), Painter.toScreen(curY), DCCafeSudoku.session.getX(index), DCCafeSudoku.session.getY(index));
		nextScreen = 1001;
		checkWelcomeBack();
		focusIndex = index;
		menuPanels[focusIndex].reset();
	}

	/**
	 * Fills the question panel 0 for the chosen player and starts the scroll; when it ends, update
	 * shows screen 1 for player 0 and screen 0 otherwise.
	 */
	private void showSelectedRow() {
		PlayerProgress entry = DCCafeSudoku.session.getProgress(playerIndex);
		String message = Device.format(Device.getText(306), new String[] { entry.getLabel() });
		panels[0].addTitle(entry.profileName, null, 1);
		panels[0].setItem(0, 1, message, null, 0);
		panels[0].setPosition(screenWidth, Device.getHeight() >> 1);
		startScrollToPlayerAndClamp();
		correctCount = 0;
	}

	/**
	 * Puts the chosen player's name in the bar panel 11 and restarts sprite 253 from frame 0.
	 */
	private void showPrompt() {
		menuPanels[11].addTitle(DCCafeSudoku.session.getProgress(playerIndex).profileName, null, 1);
		menuPanels[11].setPosition(Device.getWidth() >> 1, 100);
		sprites[253].setFrame(0);
	}

	/**
	 * Picks one of four texts by whether every slot is used and whether the count is exactly 1,
	 * then shows the result panel 2.
	 */
	private void showResultMessage() {
		PlayerProgress entry = DCCafeSudoku.session.getProgress(playerIndex);
		String message;
		// allSlotsUsed selects texts 310 and 309 over 308 and 307.
		if (entry.allSlotsUsed()) {
			if (correctCount == 1) {
				message = Device.format(Device.getText(310), new String[] { "" + correctCount });
			} else {
				message = Device.format(Device.getText(309), new String[] { "" + correctCount });
			}
		} else if (correctCount == 1) {
			message = Device.format(Device.getText(308), new String[] { "" + correctCount });
		} else {
			message = Device.format(Device.getText(307), new String[] { "" + correctCount });
		}
		panels[2].addTitle(entry.profileName, null, 1);
		panels[2].setItem(0, 1, message, null, 0);
		panels[2].setPosition(screenWidth, Device.getHeight() >> 1);
		nextScreen = 2;
	}

	public static boolean isCellScreen(int currentScreen) {
		if (currentScreen >= 11 && currentScreen <= 15) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the focused map menu entry. Entries that need unlocked progress send locked players to
	 * notice 36 instead.
	 */
	private void handleMenuAction() {
		needsRedraw = false;
		switch (focusIndex) {
		default:
			break;
		case 8:
			selectItem(8, false);
			pendingState = 3;
			break;
		// Entry 1 compares with other players on screen 1002, or shows panel 22 when the session
		// has no slots.
		case 1:
			hintType = 0;
			if (!DCCafeSudoku.session.hasSlots()) {
				nextScreen = 22;
			} else {
				nextScreen = 1002;
			}
			break;
		case 0:
			nextScreen = 1001;
			pendingState = 1;
			break;
		case 5:
			nextScreen = 78;
			break;
		// Entry 3 picks the board menu by mode: level info 69 offline without daily, the board
		// menu 68 in gameMode 1 or with slots, a one-time bonus offer 76, or panel 45.
		case 3:
			if (!DCCafeSudoku.progress.isUnlocked()) {
				nextScreen = 36;
				return;
			}
			if (!DCCafeSudoku.dailyOn && !DCCafeSudoku.online) {
				nextScreen = 69;
			} else if (DCCafeSudoku.gameMode == 1) {
				nextScreen = 68;
			} else {
				if (showBonus) {
					nextScreen = 76;
					showBonus = false;
					return;
				}
				if (!DCCafeSudoku.session.hasSlots()) {
					nextScreen = 45;
				} else {
					nextScreen = 68;
				}
			}
			break;
		case 9:
			pendingState = 31;
			break;
		case 6:
			nextScreen = 75;
			break;
		// Entry 2 clears the new-entry bits before opening the first cell screen, so no row starts
		// marked.
		case 2:
			if (!DCCafeSudoku.progress.isUnlocked()) {
				nextScreen = 36;
			} else {
				DCCafeSudoku.progress.clearBits();
				nextScreen = 11;
			}
			break;
		case 4:
			if (!DCCafeSudoku.progress.isUnlocked()) {
				nextScreen = 36;
			} else {
				nextScreen = 85;
			}
			break;
		case 10:
			showTwoLines(Device.getText(92), Device.getText(338));

			selectItem(10, false);
			pendingState = 2;
			break;
		case 7:
			nextScreen = 17;
			break;
		}
	}

	/**
	 * Asks the next question of a compare round. The round ends with the result message when no
	 * slot is left or after five questions, and hintCount is reset for the next round.
	 */
	private void showEntryDetail() {
		String hintText;
		PlayerProgress entry = DCCafeSudoku.session.getProgress(playerIndex);
		hintType = entry.pickRandomSlot();
		hintCount++;
		if (hintType == -1 || hintCount > 5) {
			hintCount = 0;
			showResultMessage();
			return;
		}
		panels[5].addTitle(DCCafeSudoku.session.getName(playerIndex), null, 1);
		hintText = Device.getText(PlayerProgress.hintTexts[hintType]);
		// Types 3, 0 and 1 insert a name: the entry's own name when its flag is 1, otherwise a
		// name picked for comparison. Other types use the text unformatted.
		if (hintType == 3) {
			if (entry.getFlag(hintType) == 1) {
				hintText = Device.format(hintText, new String[] { entry.getSlotName(4) });
			} else {
				hintText = Device.format(hintText, new String[] { entry.pickNameFor(4) });
			}
		} else if (hintType == 0) {
			boolean exclude = entry.getFlag(hintType) == 1;
			hintText = Device.format(hintText, new String[] { entry.pickRandomName(exclude) });
		} else if (hintType == 1) {
			if (entry.getFlag(hintType) == 1) {
				hintText = Device.format(hintText, new String[] { entry.getSlotName(2) });
			} else {
				hintText = Device.format(hintText, new String[] { entry.pickNameFor(2) });
			}
		}
		panels[5].setItem(0, 1, hintText, null, 0);
		panels[5].setPosition(screenWidth, Device.getHeight() >> 1);
		nextScreen = 5;
	}

	/**
	 * One frame: apply the pending screen, tick the slides, update the scroll, panel or map state,
	 * run the title strip timer, animate shared sprites, then publish the state request. Returns
	 * activeState for the caller.
	 */
	public final int update(int delta) {
		if (nextScreen != -1) {
			changeScreen(nextScreen);
			nextScreen = -1;
		}
		// The slide ticks before the screen update so a new panel starts shrunk on its first
		// paint.
		tickSlide(delta);
		if (transitioning) {
			if (animProgress < 1024) {
				advanceAnim(delta);
			} else {
				// changeScreen(8) runs before transitioning is cleared, so it lays out panel 8
				// instead of starting another scroll.
				if (currentScreen == 8) {
					changeScreen(8);
				} else if (playerIndex == 0) {
					nextScreen = 1;
				} else {
					nextScreen = 0;
				}
				transitioning = false;
			}
		} else if (currentScreen < 1000) {
			updateMenuState(delta);
		} else {
			updateGame(delta);
		}
		
		// The title strip counts down only while it is visible; otherwise the overlay sprite 260
		// animates when the session reports an overlay.
		if (isOverlayShown()) {
			overlayPanel.update(DCCafeSudoku.pendingDelta);
			overlayTimer -= delta;
			if (overlayTimer <= 0) {
				overlayShown = false;
			}
		} else {
			if (DCCafeSudoku.session.hasOverlay(false)) {
				sprites[260].animate(DCCafeSudoku.pendingDelta);
			}
		}
		sprites[254].animate(DCCafeSudoku.pendingDelta);
		sprites[253].animate(DCCafeSudoku.pendingDelta);
		sprites[243].animate(DCCafeSudoku.pendingDelta);
		sprites[244].animate(DCCafeSudoku.pendingDelta);
		sprites[245].animate(DCCafeSudoku.pendingDelta);
		// A request is returned for one update: if pendingState is 3, this update returns 3 and
		// clears pendingState, and the next sees 0 differ from 3 and returns 0. States other than
		// 0, 2, 3 and 17 also set currentScreen to -1.
		if (pendingState != activeState) {
			activeState = pendingState;
			pendingState = 0;
			if (activeState != 3 && activeState != 2 && activeState != 0 && activeState != 17) {
				currentScreen = -1;
			}
		}
		return activeState;
	}

	/**
	 * Per-frame work for the map states 1000 to 1005; 1000 only decides between the tip panel and
	 * the map menu.
	 */
	private void updateGame(int delta) {
		switch (currentScreen) {
		case 1000:
			buildAlertPanel();
			break;
		// Map menu: ticks the session and arrows, advances the glide, and runs a queued menu
		// action.
		case 1001:
			DCCafeSudoku.session.tick(DCCafeSudoku.pendingDelta);
			sprites[251].animate(DCCafeSudoku.pendingDelta);
			sprites[252].animate(DCCafeSudoku.pendingDelta);
			sprites[250].animate(DCCafeSudoku.pendingDelta);
			sprites[249].animate(DCCafeSudoku.pendingDelta);
			menuPanels[focusIndex].update(DCCafeSudoku.pendingDelta);
			if (animProgress < 1024) {
				advanceAnim(delta);
			}
			if (backPressed) {
				handleMenuAction();
				backPressed = false;
			}
			break;
		case 1002:
			DCCafeSudoku.session.tick(DCCafeSudoku.pendingDelta);
			menuPanels[11].update(DCCafeSudoku.pendingDelta);
			advanceAnim(delta);
			break;
		// Intro walk: at each waypoint it either ends (after 4000 ms or on the last waypoint, (9,
		// 26) = (216, 312) in screen units) or heads to the next one.
		case 1003:
		case 1005:
			animTimer += delta;
			if (animProgress < 1024) {
				advanceAnim(delta);
			} else {
				pathIndex++;
				// pathIndex is raised before the test, so on reaching waypoint 3 it becomes 4, but
				// the position match ends the walk before the table is read again.
				if (animTimer >= 4000 || moveTable[3][0] * 24 == Painter.toScreen(curX) && moveTable[3][1] * 12 == Painter.toScreen(curY)) {
					if (currentScreen == 1003) {
						nextScreen = 42;
					} else if (DCCafeSudoku.hintsEnabled) {
						nextScreen = 47;
					} else {
						selectItem(0, false);
					}
				} else {
					setTargetPosition(Painter.toScreen(curX), Painter.toScreen(curY), moveTable[pathIndex][0] * 24,
							moveTable[pathIndex][1] * 12);
				}
			}
			break;
		// Waits on the player's spot after the glide; animTimer starts at 4000 except after the
		// name entry, so only that case waits 4000 ms.
		case 1004:
			if (animProgress < 1024) {
				advanceAnim(delta);
			} else {
				animTimer += delta;
				if (animTimer >= 4000) {
					if (!canExit) {
						nextScreen = 43;
					} else {
						selectItem(0, false);
					}
				}
			}
			break;
		}
	}

	/**
	 * Per-frame work for panel screens: the answer countdown, the walk on screen 42, then the
	 * panel's result. A result with first element 0 carries a command id, one with 1 an item id.
	 */
	private void updateMenuState(int delta) {
		// The countdown stops while the pause panel 99 shows, so a paused answer is not judged.
		if (countdown >= 0) {
			if (currentScreen != 99) {
				countdown -= delta;
			}
			if (countdown < 0) {
				// On the question screen a matching flag counts as correct and shows 3, a mismatch
				// shows 4; on the follow-up screen the answer is stored and the next question
				// follows.
				if (currentScreen == 5) {
					if (DCCafeSudoku.session.getProgress(playerIndex).getFlag(hintType) == messageType) {
						correctCount++;
						nextScreen = 3;
					} else {
						nextScreen = 4;
					}
				} else {
					DCCafeSudoku.progress.setFlag(hintType, messageType);
					showEntryDetail();
				}
			}
		}
		
		// Screen 42 walks the cursor through the waypoints and stops at the last one.
		if (currentScreen == 42) {			
			if (animProgress < 1024) {
				advanceAnim(delta);
			} else if (pathIndex < moveTable.length - 1) {
				pathIndex++;
				setTargetPosition(Painter.toScreen(curX), Painter.toScreen(curY), moveTable[pathIndex][0] * 24,
						moveTable[pathIndex][1] * 12);
			}			
		}
		
		// Any non-null result clears needsRedraw; cases 5 and 15 set it again.
		int[] update = panels[currentScreen].update(DCCafeSudoku.pendingDelta);
		if (update != null) {
			needsRedraw = false;
		}
		// Commands. Cases 10, 28 and 30 that do not return fall through to the confirm block after
		// the switch, which handles the level options and cell screens.
		if (update != null && update[0] == 0) {
			switch (update[1]) {
			case 1:
				if (currentScreen == 44) {
					canExit = true;
					selectItem(0, false);
					pendingState = 20;
				} else if (currentScreen == 7) {
					nextScreen = 68;
				} else if (currentScreen == 9) {
					nextScreen = 68;
				} else if (currentScreen == 105) {
					nextScreen = 78;
				} else if (currentScreen == 36) {
					if (DCCafeSudoku.online) {
						nextScreen = 80;
					} else {
						nextScreen = 16;
					}
				} else if (currentScreen == 1) {
					nextScreen = 1002;
				} else if (currentScreen == 2) {
					// Ends a round. The correct count is added to progress, and the cell panels
					// are rebuilt when hasPending reports true.
					if (correctCount > 0) {
						DCCafeSudoku.bonusEarned = true;
					}
					DCCafeSudoku.progress.advanceBy(correctCount);
					if (DCCafeSudoku.progress.hasPending()) {
						buildCellPanels();
					}
					nextScreen = 1002;
				} else if (currentScreen == 101) {
					pendingState = 22;
				} else if (currentScreen == 65) {
					nextScreen = 1001;
				} else if (currentScreen != 83 && currentScreen != 16 && currentScreen != 82 && currentScreen != 66 && currentScreen != 89 && (currentScreen < 48 || currentScreen > 64)) {
					selectItem(focusIndex, true);
				}
				return;
			// Command 2 mostly confirms; on the question screens it answers with messageType 1 and
			// starts a 1500 ms countdown, blocked while a previous answer is pending.
			case 2:
				if (currentScreen == 46) {
					AppMidlet.getInstance().exitRequested = true;
				} else if (currentScreen == 19) {
					goTo(5);
					return;
				} else if (currentScreen == 18) {
					goTo(5);
				} else if (currentScreen == 47) {
					showTwoLines(Device.format(Device.getText(311), new String[] {
							DCCafeSudoku.session.playerLabel }),
							Device.format(Device.getText(337), new String[] { DCCafeSudoku.session.playerLabel }));
					selectItem(0, false);
					pendingState = 2;
				} else if (currentScreen == 40 || currentScreen == 41 || currentScreen == 20) {
					DCCafeSudoku.gameMode = 0;
					DCCafeSudoku.pendingLogin = false;
					pendingState = 6;
				} else if ((currentScreen == 5 || currentScreen == 6) && countdown <= 0) {
					countdown = 1500;
					messageType = 1;
					message = Device.getText(65);
					Device.resetFrame();
				} else if (currentScreen == 0) {
					DCCafeSudoku.session.getProgress(playerIndex).prepareCompare(DCCafeSudoku.progress);
					showEntryDetail();
				} else if (currentScreen == 37) {
					overlayPanel = null;
					overlayShown = false;
					pendingState = 4;
				} else if (currentScreen == 76) {
					nextScreen = 77;
				} else if (currentScreen == 102) {
					buildResultScreen();
					hintPending = true;
					nextScreen = 93;
				}
				return;
			// Command 5 goes back one level; the return target depends on the screen and, for
			// several, on online mode or account type.
			case 5:
				needsRedraw = true;
				if (currentScreen == 79) {
					nextScreen = 78;
				} else if (currentScreen == 90) {
					nextScreen = 16;
				} else if (currentScreen == 80) {
					nextScreen = 42;
				} else if (currentScreen == 78) {
					nextScreen = 74;
					pendingState = 21;
				} else if (currentScreen != 17 && currentScreen != 75 && currentScreen != 70) {
					if (currentScreen == 89) {
						nextScreen = 67;
					} else if (DCCafeSudoku.online
							&& (currentScreen == 67 || currentScreen == 82 || currentScreen == 69 || currentScreen == 66)) {
						nextScreen = 68;
					} else if (!DCCafeSudoku.online && currentScreen == 69) {
						if (!DCCafeSudoku.dailyOn) {
							selectItem(focusIndex, true);
						} else {
							nextScreen = 68;
						}
					} else if (currentScreen == 97 || currentScreen == 98) {
						nextScreen = 82;
					} else if (currentScreen == 96) {
						nextScreen = 97;
					} else if (currentScreen == 93) {
						// Account type 0 goes back to the reward offer once when it came from
						// there, otherwise to the results 82; other account types go to 97.
						if (DCCafeSudoku.getAccountType() == 0) {
							if (hintPending) {
								hintPending = false;
								nextScreen = 102;
							} else {
								nextScreen = 82;
							}
						} else {
							nextScreen = 97;
						}						
					} else if (currentScreen == 23 || currentScreen == 24 || currentScreen == 25 || (currentScreen >= 26 && currentScreen <= 35)) {
						nextScreen = 75;
					} else if (currentScreen == 86) {
						nextScreen = 85;
					} else if (currentScreen >= 48 && currentScreen <= 64) {
						if (DCCafeSudoku.online && DCCafeSudoku.gameMode != 1) {
							nextScreen = 86;
						} else {
							nextScreen = 85;
						}
					} else if (currentScreen == 36) {
						nextScreen = 42;
					} else if (currentScreen == 104) {
						nextScreen = pendingReturn;
					} else if (currentScreen == 83) {
						nextScreen = 80;
					} else if (currentScreen == 92) {
						nextScreen = 91;
					} else if (currentScreen == 101) {
						nextScreen = returnState;
					} else if (currentScreen == 91) {
						pendingState = 15;
						nextScreen = 85;
					} else {
						selectItem(focusIndex, true);
					}
				} else {
					nextScreen = 74;
				}
				return;
			// Command 6 always opens the exit confirmation.
			case 6:
				nextScreen = 46;
				return;
			case 7:
				if (currentScreen == 46) {
					nextScreen = 74;
				} else if (currentScreen == 37) {
					nextScreen = 78;
				} else if (currentScreen == 19 || currentScreen == 20) {
					nextScreen = 1004;
					pendingState = 20;
				} else if ((currentScreen == 5 || currentScreen == 6) && countdown <= 0) {
					countdown = 1500;
					message = Device.getText(70);
					messageType = 2;
					Device.resetFrame();
				} else if (currentScreen == 76) {
					if (!DCCafeSudoku.progress.isUnlocked()) {
						nextScreen = 36;
					} else {
						if (!DCCafeSudoku.session.hasSlots()) {
							nextScreen = 41;
						}
					}
				} else if (currentScreen == 0) {
					nextScreen = 1002;
				} else if (currentScreen == 102) {
					nextScreen = 103;
				} else if (currentScreen != 5 && currentScreen != 6) {
					if (currentScreen == 41) {
						pendingState = 20;
					}
					selectItem(focusIndex, true);
				}
				return;
			case 10:
				break;
				
			// Command 12 continues: on the right and wrong screens it asks a follow-up when a free
			// slot or an unset flag exists, otherwise the next question.
			case 12:
				if (currentScreen == 22) {
					nextScreen = 40;
				} else if (currentScreen == 45) {
					nextScreen = 41;
				} else if (currentScreen == 42) {
					if (DCCafeSudoku.online) {
						nextScreen = 80;
					} else {
						nextScreen = 16;
					}
				} else if (currentScreen == 43) {
					nextScreen = 44;
				} else if (currentScreen == 3 || currentScreen == 4) {
					// For hintType below 5 a new free slot is looked up; above that the current
					// type is checked for a set flag.
					if (hintType < 5) {
						hintType = DCCafeSudoku.progress.findFreeSlot(false);
						if (hintType != -1) {
							panels[6].setItem(0, 1, Device.getText(PlayerProgress.hintTexts[hintType] + 1), null, 0);
							panels[6].setPosition(screenWidth, Device.getHeight() >> 1);
							nextScreen = 6;
						} else {
							showEntryDetail();
						}
					} else if (!DCCafeSudoku.progress.isFlagSet(hintType)) {
						panels[6].setItem(0, 1, Device.getText(PlayerProgress.hintTexts[hintType] + 1), null, 0);
						panels[6].setPosition(screenWidth, Device.getHeight() >> 1);
						nextScreen = 6;
					} else {
						showEntryDetail();
					}
				} else if (currentScreen == 82) {
					nextScreen = 97;
				}
				return;
			case 13:
				nextScreen = 74;
				return;
			case 14:
				if (currentScreen == 8) {
					selectItem(0, true);
				}
				return;
			case 15:
				needsRedraw = true;
				// Resume returns to savedScreen. pendingMode 12 and 5 also request a state, and for
				// 5 currentScreen is set to 85 first. The cue plays except when returning to 78,
				// 37, 79 or 105.
				if (currentScreen == 99) {
					if (DCCafeSudoku.pendingMode == 12) {
						pendingState = 3;
						nextScreen = savedScreen;
					} else if (DCCafeSudoku.pendingMode == 5) {
						pendingState = 17;
						currentScreen = 85;
						nextScreen = savedScreen;
						playCue();
					} else {
						nextScreen = savedScreen;
						if (savedScreen != 78 && savedScreen != 37 && savedScreen != 79 && savedScreen != 105) {
							playCue();
						}
					}
				}
				return;
			// Command 20 opens the address in property 10 unless it is "nolink".
			case 20:
				if (currentScreen == 70) {
					String url;
					if (!(url = Device.getProperty(10)).equals("nolink")) {
						DCCafeSudoku.openUrl(url);
					}
				}
				return;
			// Command 30 on the results 82 goes to 93; elsewhere it falls into case 28.
			case 30:
				if (currentScreen == 82) {
					nextScreen = 93;
					return;
				}
			// On the right and wrong screens this ends the round; on others it reaches the confirm
			// block below.
			case 28:
				if (currentScreen == 3 || currentScreen == 4) {
					hintCount = 0;
					showResultMessage();
					return;
				}
				break;
			case 29:
				goTo(5);
				return;
			// Command 102 runs the action set by buildAlertPanel. If opening the hot link throws,
			// the link is turned off so it is not offered again.
			case 102:
				if (alertType == 5) {
					goTo(5);
				} else if (alertType == 6) {
					DCCafeSudoku.gameMode = 0;
					DCCafeSudoku.pendingLogin = false;
					pendingState = 6;
				} else if (alertType == 25) {				
					try {
						DCCafeSudoku.openUrl(DCCafeSudoku.hotLinkUrl);
					} catch (Exception e) {
						DCCafeSudoku.hasHotLink = false;
						DCCafeSudoku.hotChanged = false;
					}			
				}
				return;
			default:
				return;
			}
			
			// Confirm on the level options 16: online it asks for a name or submits the queued one
			// with state request 18; offline it unlocks progress and plays the arrival on screen
			// 1004.
			if (currentScreen == 16) {
				if (DCCafeSudoku.online) {
					if (DCCafeSudoku.pendingName == null) {
						nextScreen = 90;
					} else {
						submitName(DCCafeSudoku.pendingName);
						DCCafeSudoku.pendingName = null;
						pendingState = 18;
					}
				} else {
					DCCafeSudoku.progress.setUnlocked(true);
					buildCellPanels();
					nextScreen = 1004;
				}
			} else if (isCellScreen(currentScreen)) {
				if (DCCafeSudoku.online && DCCafeSudoku.progress.hasPending()
						&& DCCafeSudoku.session.hasSlots() && DCCafeSudoku.gameMode != 1) {
					nextScreen = 19;
				} else if (DCCafeSudoku.online && DCCafeSudoku.progress.hasPending()
						&& DCCafeSudoku.gameMode != 1) {
					nextScreen = 20;
				} else {
					if (DCCafeSudoku.progress.hasPending()) {
						pendingState = 20;
					} else {
						DCCafeSudoku.saveProgress();
					}
					nextScreen = 1004;
				}
			}
			return;
		}
		
		// Item selections. On cell screens the item id is the progress table index; elsewhere it
		// is usually the next screen or an action id.
		if (update != null && update[0] == 1) {
			if (currentScreen >= 11 && currentScreen <= 15) {
				int index = currentScreen - 11;
				// Entries past the previous index cannot be chosen; the notice 104 remembers this
				// screen to come back to.
				if (update[1] > DCCafeSudoku.progress.getPreviousIndex()) {
					pendingReturn = currentScreen;
					nextScreen = 104;
				} else if (update[1] != DCCafeSudoku.progress.getSlot(index)) {
					DCCafeSudoku.progress.setSlot(index, update[1]);
					int oldIndex = savedCounts[currentScreen - 11];
					int newIndex = panels[currentScreen].selected;
					panels[currentScreen].setIcon(newIndex, sprites[240]);
					panels[currentScreen].setIcon(oldIndex, null);
					PlayerProgress.setBit(update[1], false);
					savedCounts[currentScreen - 11] = newIndex;
					panels[currentScreen].setSelection(newIndex);
					panels[currentScreen].setPosition(panels[currentScreen].width, panels[currentScreen].height);
					panels[currentScreen].layout();
				}
			} else {
				// Other panels: per-screen handling of item ids; the default case treats any
				// positive id as a screen number.
				switch (currentScreen) {
				case 16:
					if (update[1] == 500) {
						int state = panels[16].getValue(1);
						DCCafeSudoku.progress.variant = state;
					} else if (update[1] == 501) {
						int state = panels[16].getValue(0);
						DCCafeSudoku.progress.generation = state;
					}
					break;
				// Item 515 continues by account type; other ids on 97 are screen numbers.
				case 97:
					if (update[1] == 515) {
						if (DCCafeSudoku.getAccountType() == 2) {
							nextScreen = 96;
						} else {
							goTo(16);
						}
					} else {
						nextScreen = update[1];
					}
					break;
				case 96:
					if (update[1] == 514) {
						inputs[0] = DCCafeSudoku.progress.profileName;
						inputs[1] = panels[96].getText(0);
						pendingState = 14;
					}
					break;
				case 93:
					if (update[1] == 510) {
						inputs[0] = panels[93].getText(0);
						pendingState = 11;
					}
					break;
				// The selected row number is passed out as the chosen table.
				case 91:
					if (update[1] == 512) {
						goTo(13);
						inputs[0] = "" + panels[91].selected;
					}
					break;
				// Items 504 and 66 need a finished login; with one pending the login prompt 101
				// opens and remembers this screen.
				case 68:
					if (update[1] == 504) {
						if (DCCafeSudoku.pendingLogin) {
							returnState = currentScreen;
							nextScreen = 101;
						} else {
							buildSettingsPanels();
							nextScreen = 67;
						}
					} else if (DCCafeSudoku.hintsEnabled && update[1] == 502) {
						showTwoLines(Device.format(Device.getText(311),
								new String[] { DCCafeSudoku.session.playerLabel }),
								Device.format(Device.getText(337),
										new String[] { DCCafeSudoku.session.playerLabel }));
						nextScreen = 68;
						pendingState = 2;
					} else if (DCCafeSudoku.dailyOn && update[1] == 507) {
						nextScreen = 68;
						pendingState = 3;
					} else if (update[1] == 513) {
						buildResultScreen();
						nextScreen = 82;
					} else if (update[1] == 66) {
						if (DCCafeSudoku.pendingLogin) {
							returnState = currentScreen;
							nextScreen = 101;
						} else {
							nextScreen = update[1];
						}						
					} else {
						nextScreen = update[1];
					}					
					break;
				case 66:
					if (update[1] == 503) {
						goTo(8);
						inputs[0] = panels[66].getText(0);
					}
					break;
				case 89:
					if (update[1] == 504 && panels[89].getText(0).length() > 0) {
						goTo(9);						
						inputs[0] = panels[89].getText(0);						
					}
					break;
				// Item 89 opens the free-text entry, 505 requests state 10, and any other item is
				// a choice index whose label is passed out with state request 9.
				case 67:
					if (update[1] == 89) {
						nextScreen = update[1];
					} else if (update[1] == 505) {
						goTo(10);
					} else {
						goTo(9);						
						inputs[0] = extraLabels[update[1]];
					}
					break;
				case 85:
					if (update[1] == 511) {
						openRecords();
					} else if (update[1] == 516) {
						nextScreen = 85;
						pendingState = 17;
					} else {
						nextScreen = update[1];
					}
					break;
				// Main menu items: 506, 507, 502, 508 and 518 raise state requests; 1001 with
				// locked progress starts the intro walk 1003; other ids are screen numbers.
				case 74:
					if (update[1] == 506) {
						goTo(5);
						return;
					}
					if (DCCafeSudoku.dailyOn && update[1] == 507) {
						nextScreen = 74;
						pendingState = 3;
						return;
					}
					
					if (DCCafeSudoku.hintsEnabled && update[1] == 502) {
						showTwoLines(Device.getText(92), Device.getText(338));
						nextScreen = 74;
						pendingState = 2;
						needsRedraw = true;						
					} else if (update[1] == 508) {
						nextScreen = 74;
						pendingState = 1;
					} else if (update[1] == 518) {
						pendingState = 31;
					} else if (update[1] == 1001 && !DCCafeSudoku.progress.isUnlocked()) {
						nextScreen = 1003;						
					} else {
						nextScreen = update[1];
					}
					break;
				case 75:
					nextScreen = update[1];
					break;
				case 77:
					if (update[1] == 504) {
						if (panels[77].getText(0).length() > 0) {
							goTo(6);
							pendingWarnings = panels[77].getText(0);
						}
					}				
					break;
				case 78:
					if (update[1] == 102) {
						// Value 0 maps to audio state 0 and the other value to 3; the state is
						// saved and a confirmation tone plays.
						int soundMode = panels[78].getValue(4) == 0 ? 0 : 3;
						Device.setAudioState(soundMode);
						Device.saveAudioState(soundMode);
						Device.playTone(65557, 1);
					} else if (update[1] == 79) {
						nextScreen = 79;
					} else if (update[1] == 37) {
						nextScreen = 37;
					} else {
						Painter.get().onMenuSelected(update);
					}
					break;
				case 79:
					applyLanguage();
					break;
				case 83:
					if (update[1] == 509) {
						inputs[0] = panels[83].getText(0);
						inputs[1] = panels[83].getText(1);
						pendingState = 7;
						DCCafeSudoku.pendingLogin = false;
						showBonus = false;
					}
					break;
				// Ids of 0 or below do nothing.
				default:
					if (update[1] > 0) {
						nextScreen = update[1];
					}
					break;
				}
			}
		}
	}

	/**
	 * Stores the chosen language row, applies it and requests state 19, which also holds back
	 * panel keys in handleKey for that frame.
	 */
	private void applyLanguage() {
		DCCafeSudoku.selectedSlot = panels[79].selected;
		Device.resetFrame();
		Device.setSelectedLevel(DCCafeSudoku.selectedSlot);
		DCCafeSudoku.hasHotLink = false;
		nextScreen = 78;
		pendingState = 19;
	}

	/**
	 * Online tables need unlocked progress and session slots; otherwise the notice 36 or panel 40
	 * is shown.
	 */
	private void openRecords() {
		if (!DCCafeSudoku.progress.isUnlocked()) {
			nextScreen = 36;
		} else if (!DCCafeSudoku.session.hasSlots()) {
			nextScreen = 40;
		} else {
			goTo(12);
		}
	}

	/**
	 * Rejects empty or all-space names; an accepted one becomes the label, is confirmed on panel 9
	 * and flags the group for saving.
	 */
	private void confirmName() {
		String name;
		if (!isNotBlank(name = panels[10].getText(0))) {
			return;
		}
		DCCafeSudoku.progress.label = name;
		String message = Device.format(Device.getText(229), new String[] { DCCafeSudoku.progress.getLabel() });
		panels[9].setItem(0, 1, message, null, 0);
		panels[9].setPosition(screenWidth, Device.getHeight() >> 1);
		nextScreen = 9;
		DCCafeSudoku.groupDirty = true;
	}

	/**
	 * Only the space character counts as blank; an empty string returns false.
	 */
	private static boolean isNotBlank(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != ' ') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Zoom-in: the offset falls from screenWidth - 10 to 0 over 512 ms. With screenWidth 180 and
	 * elapsed 256, progress is 90 and the offset 90. elapsed is read before it is raised, so the
	 * offset lags one frame.
	 */
	private void tickSlide(int delta) {
		if (sliding) {
			int progress = screenWidth * Math.min(elapsed, 512) >> 9;
			elapsed += delta;			
			slideOffset = Math.min(screenWidth - progress, screenWidth - 10);
			if (slideOffset < 0) {
				slideOffset = 0;
				sliding = false;
			}
		}
		// The sideways slide ends when slideDist reaches 0 and slideDir is cleared.
		if (slideDir != 0) {
			slideDist -= 35;
			if (slideDist <= 0) {
				slideDist = 0;
				slideDir = 0;
			}
		}
	}

	/**
	 * Scrolls the map so the compared player sits beside the dialog. On screen 8 it first makes
	 * sure a second session entry exists, filled with defaults; then the glide starts at double
	 * speed.
	 */
	private void startScrollToPlayerAndClamp() {
		int targetX = 0;
		int targetY = 0;
		// On screen 8 the target is entry 1; with focus 11 it is the chosen player. Otherwise the
		// target stays at 0, 0.
		if (currentScreen == 8) {
			if (DCCafeSudoku.session.count < 2) {
				DCCafeSudoku.session.resize(2);
				DCCafeSudoku.session.getProgress(1).generation = 0;
				DCCafeSudoku.session.getProgress(1).profileName = Device.getText(253);
				DCCafeSudoku.session.getProgress(1).setCell(0, 10);
				DCCafeSudoku.session.getProgress(1).setCell(1, 0);
				DCCafeSudoku.session.getProgress(1).setCell(2, 3);
				DCCafeSudoku.session.getProgress(1).setCell(3, 4);
				DCCafeSudoku.session.getProgress(1).setCell(4, 5);
				DCCafeSudoku.session.refresh();
			}
			targetX = DCCafeSudoku.session.getScreenX(1);
			targetY = DCCafeSudoku.session.getScreenY(1);
			flipped = DCCafeSudoku.session.isPaused(1);
		} else if (focusIndex == 11) {
			targetX = DCCafeSudoku.session.getScreenX(playerIndex);
			targetY = DCCafeSudoku.session.getScreenY(playerIndex);
			flipped = DCCafeSudoku.session.isPaused(playerIndex);
		}
		// The panel point lies a third of the width to the right of the player, or to the left
		// when the player is paused.
		int panelX = targetX + Device.getWidth() / 3;
		if (flipped) {
			panelX = targetX - Device.getWidth() / 3;
		}
		int viewCenterY = Device.getHeight() >> 1;
		// Addition binds before the shift: height 320 gives centre 160, and a 40 pixel sprite
		// moves the target up by (160 + 40) >> 1 = 100.
		targetY -= viewCenterY + DCCafeSudoku.progress.getSpriteHeight() >> 1;
		// The start Y is clamped at 0 so the glide never begins above the map.
		setTargetPosition(Painter.toScreen(curX), Math.max(Painter.toScreen(curY), 0), panelX, targetY);
		transitioning = true;
		Device.resetFrame();
	}

	/**
	 * Switches to a screen and prepares it. The map states can redirect: 1001 becomes 21 on a
	 * pending exit or 102 at the fifth reward, so code after this uses currentScreen rather than
	 * screen.
	 */
	private void changeScreen(int screen) {
		// Panels other than cell and board screens open with the zoom-in effect.
		boolean restorePanel = !isCellScreen(screen) && !isBoardScreen(screen);
		int prevScreen = currentScreen;
		currentScreen = screen;
		// Leaving a cell screen clears the new-entry marks of that kind, except when going to the
		// notice 104 or the pause panel 99, which return to it.
		if (isCellScreen(prevScreen) && screen != 104 && screen != 99) {
			for (int i = 0; i < PlayerProgress.getTableSize(); i++) {
				if (DCCafeSudoku.progress.getSlotKind(i) == prevScreen - 11
						&& PlayerProgress.isBitSet(i)) {
					panels[prevScreen].clearMark(i);
					PlayerProgress.setBit(i, false);
				}
			}
		}

		// The reward counter rises once per instance, up to 5; at exactly 5 with account type 0
		// the offer 102 shows and the counter moves to 6 so it shows once.
		if (screen == 1001) {
			if (DCCafeSudoku.session.hasSlots() && !rewardGiven) {
				rewardGiven = true;
				if (DCCafeSudoku.rewardCount < 5) {
					DCCafeSudoku.rewardCount++;
				}
			}
			if (DCCafeSudoku.session.pendingExit) {
				DCCafeSudoku.session.pendingExit = false;
				currentScreen = 21;
				restorePanel = false;
			} else {
				if (DCCafeSudoku.rewardCount == 5 && DCCafeSudoku.getAccountType() == 0) {
					currentScreen = 102;
					DCCafeSudoku.rewardCount++;
				} else {
					menuPanels[focusIndex].layout();
					Device.resetFrame();
					Device.showCommand(0, 0);
					Device.showCommand(13, 0);
				}
			}
		} else if (screen == 1003) {
			Device.resetFrame();			
			Device.showCommand(14, 0);
			pathIndex = 1;
			animTimer = 0;
			setTargetPosition(moveTable[0][0] * 24, moveTable[0][1] * 12, moveTable[pathIndex][0] * 24,
					moveTable[pathIndex][1] * 12);
		} else if (screen == 1004) {
			Device.resetFrame();
			Device.showCommand(14, 0);
			
			// Only arrival from the name entry waits; animTimer 4000 makes updateGame leave on the
			// first frame after the glide.
			if (prevScreen == 90) {
				animTimer = 0;
			} else {
				animTimer = 4000;
			}
			setTargetPosition(Painter.toScreen(curX), Painter.toScreen(curY),
					DCCafeSudoku.session.getScreenX(0),
					DCCafeSudoku.session.getScreenY(0) - DCCafeSudoku.progress.getSpriteHeight());
		} else if (screen == 1005) {
			Device.resetFrame();
			Device.showCommand(14, 0);
			int actionId = DCCafeSudoku.sessionReady ? 342 : 341;
			panels[47] = createPanel(340, actionId, new String[] { DCCafeSudoku.session.currentName }, 2, 7);
			pathIndex = 1;
			animTimer = 0;
			setTargetPosition(moveTable[0][0] * 24, moveTable[0][1] * 12, moveTable[pathIndex][0] * 24,
					moveTable[pathIndex][1] * 12);
		} else if (screen == 1002) {
			setTargetPosition(Painter.toScreen(curX), Painter.toScreen(curY),
					DCCafeSudoku.session.getScreenX(playerIndex),
					DCCafeSudoku.session.getScreenY(playerIndex));
			Device.resetFrame();
			Device.showCommand(0, 0);
			Device.showCommand(5, 0);
			showPrompt();
			focusIndex = 11;
			menuPanels[focusIndex].reset();
		} else if (screen != prevScreen && (screen == 78 || screen == 37 || screen == 79)) {
			AppMidlet.pauseAudio();
		}
		
		// Screen 8 starts the scroll toward the player unless one is already running.
		if (currentScreen == 8 && !transitioning) {
			startScrollToPlayerAndClamp();
		} else {
			if (currentScreen < 1000) {
				if (restorePanel) {
					slideOffset = (screenWidth << 1) / 3;
					elapsed = 0;
					sliding = true;
				} else {
					slideOffset = 0;
					sliding = false;
				}
				// With needsRedraw set the panel keeps its state; the flag is then cleared except
				// on the options panel or while activeState is 2.
				if (!needsRedraw) {
					panels[currentScreen].reset();
				} else if (currentScreen != 78 && activeState != 2) {
					needsRedraw = false;
				}
				panels[currentScreen].layout();
				// The name panels always take input focus; others only when their content scrolls.
				if (screen == 10) {
					panels[currentScreen].setActive(true);
					return;
				}
				if (screen == 90) {
					panels[currentScreen].setActive(true);
					return;
				}
				if (panels[currentScreen].isScrollable()) {
					panels[currentScreen].setActive(true);
				}
			}
		}
	}

	/**
	 * Moves the cursor glide forward by delta milliseconds, twice as fast during scrolls, so a
	 * glide takes 1024 ms or 512 ms. Positions blend start and target through Painter.mix, and the
	 * end snaps exactly to the target.
	 */
	private void advanceAnim(int delta) {
		if (transitioning) {
			animProgress += delta << 1;
		} else {
			animProgress += delta;
		}
		if (animProgress < 1024) {
			curX = (Painter.mix(1024 - animProgress, startX) + Painter.mix(animProgress, targetX)) >> 2;
			curY = (Painter.mix(1024 - animProgress, startY) + Painter.mix(animProgress, targetY)) >> 2;
		} else {
			curX = targetX;
			curY = targetY;
			animProgress = 1024;
		}
	}

	/**
	 * Paints by screen group: map states and scrolls, board screens 0 to 8, plain panels, or cell
	 * screens 11 to 16. The title strip is painted last on top and replaces the overlay sprite.
	 */
	public final void paint(Graphics g) {
		// Nothing is drawn while a change is pending, so a half-prepared screen never shows.
		if (nextScreen != -1) {
			return;
		}
		// The intro screens 1003 to 1005 and scrolls draw the map without the menu bar.
		if (currentScreen > 1000 || transitioning) {
			paintBackdrop(g, false);
			if (currentScreen != 1003 && currentScreen != 1004 && currentScreen != 1005 && !transitioning) {
				paintMenuBar(g);
			}
		} else if (isBoardScreen(currentScreen)) {
			paintBoard(g);
		} else if (!isCellScreen(currentScreen) && currentScreen != 16) {
			if (currentScreen == 104) {
				Dialog.fillPanel(g, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
			} else {
				// The tile pattern is drawn once after scrollNeeded is set and then left on screen
				// for later frames.
				if (DCCafeSudoku.scrollNeeded) {
					DCCafeSudoku.scrollNeeded = false;
					paintBackdrop(g, true);
				}
				// The bar keeps sliding away while panels are shown, until scrollOffset reaches
				// scrollLimit.
				if (scrollOffset < scrollLimit) {
					paintMenuBar(g);
				}
			}
			paintPanel(g);
		} else {
			paintCellScreen(g);
		}
		if (isOverlayShown()) {
			Painter.drawFrame(g, 0, 0, Device.getWidth(), overlayPanel.totalHeight, 0);
			overlayPanel.paint(g, 0, 0);
			return;
		}
		if (DCCafeSudoku.session.hasOverlay(false)) {
			sprites[260].draw(g, sprites[260].getAnchorX(), sprites[260].getAnchorY());
		}
	}

	/**
	 * The title strip shows only on map screens, because isPlaying is true below 1000.
	 */
	public final boolean isOverlayShown() {
		if (overlayShown && !isPlaying()) {
			return true;
		}
		return false;
	}

	/**
	 * Board panel at the top centre over the map, then a coloured answer box while the countdown
	 * is at 300 ms or more, so the box goes away in the last 300 ms.
	 */
	private void paintBoard(Graphics g) {
		paintBackdrop(g, false);
		int width = panels[currentScreen].width;
		int height = panels[currentScreen].height;
		int x = Device.getWidth() - width >> 1;
		int y = 10;
		paintBackdrop(g, x, y, width, height, flipped ? 8 : 4);
		panels[currentScreen].paint(g, x, y);
		if (countdown >= 300) {
			int messageX = Device.getWidth() >> 1;
			int messageY = Device.getHeight() >> 1;
			int boxWidth = (Device.getWidth() >> 1) - 20;
			int boxHeight = Device.getHeight() >> 2;
			int cornerStyle = 8;
			// For a paused player the box moves to the left edge and the corner style flips.
			if (DCCafeSudoku.session.isPaused(playerIndex)) {
				messageX = 20;
				cornerStyle = 4;
			}
			if (messageType == 2) {
				g.setColor(0xCF6435);
			} else {
				g.setColor(0x81CF35);
			}
			g.fillRect(messageX, messageY, boxWidth, boxHeight);
			Painter.drawFrame(g, messageX, messageY, boxWidth, boxHeight, cornerStyle);
			g.setColor(0);
			int textX = messageX + (boxWidth - largeFont.stringWidth(message) >> 1);
			int textY = messageY + (boxHeight - largeFont.getHeight() >> 1);
			largeFont.drawString(g, message, textX, textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Centres the current panel, or places it below the logo on the main menu. While zooming in it
	 * shrinks both sides by slideOffset around the centre, down to 5 pixels, and draws contents
	 * only at full size.
	 */
	private void paintPanel(Graphics g) {
		int panelWidth = panels[currentScreen].width;
		int panelHeight = panels[currentScreen].height;
		int panelX = Device.getWidth() - panelWidth >> 1;
		int panelY = Device.getHeight() - panelHeight >> 1;
		if (currentScreen == 74) {
			g.drawImage(DCCafeSudoku.logoImage, Device.getWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);
			panelY = DCCafeSudoku.logoImage.getHeight() + 10 + 10;
		}
		if (slideOffset != 0) {
			int cx = Device.getWidth() >> 1;
			int cy = panelY + (panelHeight >> 1);
			panelHeight = Math.max(panelHeight - slideOffset, 5);
			panelY = cy - (panelHeight >> 1);
			panelWidth = Math.max(panelWidth - slideOffset, 5);
			panelX = cx - (panelWidth >> 1);
		}
		paintBackdrop(g, panelX, panelY, panelWidth, panelHeight, 0);
		if (slideOffset == 0) {
			panels[currentScreen].paint(g, panelX, panelY);
		}
	}

	/**
	 * Anchors the cell panel above the bottom font line. While zooming in the bottom edge stays
	 * fixed and the panel grows upward; during a sideways slide the old and new panels are drawn
	 * side by side.
	 */
	private void paintCellScreen(Graphics g) {
		int panelWidth = panels[currentScreen].width;
		int panelHeight = panels[currentScreen].height;
		int panelX = Device.getWidth() - panelWidth >> 1;
		int panelY = Device.getHeight() - Device.getFontHeight() - panelHeight - 5;
		
		if (slideOffset != 0) {
			int oldHeight = panelHeight;
			panelHeight = Math.max(panelHeight - slideOffset, 5);
			panelY = panelY + oldHeight - panelHeight;
			panelWidth = Math.max(panelWidth - slideOffset, 5);
		}	
		paintFrame(g);
		if (currentScreen >= 11 && currentScreen <= 15) {
			int screenIndex = currentScreen - 11;
			int iconX = panelX + panelWidth;
			sprites[239].setFrame(screenIndex);
			sprites[239].draw(g, iconX, panelY - 3);
			iconX -= sprites[239].getAnchorX();
			int iconY = panelY - 3 - sprites[239].getAnchorY() + (sprites[239].getHeight() >> 1);
			sprites[251].draw(g, iconX, iconY);
			iconX += sprites[239].getWidth();
			sprites[252].draw(g, iconX, iconY);
		}
		// After right (-1) the old panel starts in place and the new one enters from the right:
		// width 240, panelX 30 and slideDist 210 put the old at 30 and the new at 240, and both
		// move left as slideDist falls.
		if (slideDir == -1) {
			paintBackdrop(g, panelX - (Device.getWidth() - panelX - slideDist), panelY, panelWidth, panelHeight, 0);
			panels[slideFrom].paint(g, panelX - (Device.getWidth() - panelX - slideDist), panelY);
			paintBackdrop(g, panelX + slideDist, panelY, panelWidth, panelHeight, 0);
			panels[currentScreen].paint(g, panelX + slideDist, panelY);
		} else if (slideDir == 1) {
			paintBackdrop(g, panelX + (Device.getWidth() - panelX - slideDist), panelY, panelWidth, panelHeight, 0);
			panels[slideFrom].paint(g, panelX + (Device.getWidth() - panelX - slideDist), panelY);
			paintBackdrop(g, panelX - slideDist, panelY, panelWidth, panelHeight, 0);
			panels[currentScreen].paint(g, panelX - slideDist, panelY);
		} else {
			paintBackdrop(g, panelX, panelY, panelWidth, panelHeight, 0);
			if (slideOffset == 0) {
				panels[currentScreen].paint(g, panelX, panelY);
			}
		}
	}

	/**
	 * Screens 0 to 8 are the compare-round boards drawn over the map.
	 */
	private static boolean isBoardScreen(int currentScreen) {
		if (currentScreen >= 0 && currentScreen <= 8) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the map around the cursor, clamped to the map edges: a 20-cell-wide map is 480 pixels,
	 * so on a 240 pixel screen offsetX stays between 0 and 240. Then it draws cell sprites and
	 * their extras; forceRedraw covers everything with the tile image.
	 */
	public final void paintBackdrop(Graphics g, boolean forceRedraw) {
		int screenWidth = Device.getWidth();
		int screenHeight = Device.getHeight();
		int scrollX = Painter.toScreen(curX) - (screenWidth >> 1);
		int scrollY = Painter.toScreen(curY) - (screenHeight >> 1);
		int offsetX = Math.min(Math.max(scrollX, 0), DCCafeSudoku.session.mapWidth * 24 - screenWidth);
		int offsetY = Math.min(Math.max(scrollY, 0), DCCafeSudoku.session.mapHeight * 12 - screenHeight);
		DCCafeSudoku.session.background.draw(g, 0, 0, screenWidth, screenHeight, offsetX, offsetY);
		int[][] cells = DCCafeSudoku.session.cells;
		for (int i = 0; i < 110; i++) {
			int[] cell;
			if ((cell = cells[i])[0] != 0) {
				int spriteIndex = Stage.spriteIndexOf(cell[0]);
				Sprite sprite;
				if ((sprite = sprites[spriteIndex]) != null) {
					int posY = cell[2] - offsetY;
					int posX = cell[1] - offsetX;
					// draw only when the sprite overlaps the visible area
					if (posX - sprite.getAnchorX() < screenWidth && posY - sprite.getAnchorY() < screenHeight
							&& posX - sprite.getAnchorX() > -sprite.getWidth()
							&& posY - sprite.getAnchorY() > -sprite.getHeight()) {
						sprite.draw(g, posX, posY);
					}
					// Cell types 1 to 3 and 45 to 47 draw the session entries whose hintCount
					// equals this cell index; 45 to 47 pass the second flag, and the chosen player
					// on screen 1002 is highlighted.
					switch (cell[0]) {
					case 1:
					case 2:
					case 3:
					case 45:
					case 46:
					case 47:
						for (int j = 0; j < DCCafeSudoku.session.count; j++) {
							PlayerProgress entry;
							if ((entry = DCCafeSudoku.session.getProgress(j)).hintCount == i) {
								entry.drawTiles(g, posX, posY, cell[0] == 45 || cell[0] == 46 || cell[0] == 47, currentScreen == 1002
										&& j == playerIndex, false);
							}
						}
						break;
					// Cell types 18 to 20 draw two overlays, at offsets read from the sprite's
					// frame data starting 2 past frameStart with a stride of 5.
					case 18:
					case 19:
					case 20: {
						short[] frames = sprite.getFrames();
						int offset = sprite.getFrameStart();
						offset += 2;
						int base = i << 1;
						for (int k = 0; k < 2; k++) {
							// cellTypes holds two entries per cell starting at index 2i: type 1
							// uses sprite 243, 2 uses 244, any other non-zero uses 245, and 0
							// draws nothing.
							if (cellTypes[base] != 0) {
								Sprite overlay = sprites[245];
								switch (cellTypes[base]) {
								case 1:
									overlay = sprites[243];
									break;
								case 2:
									overlay = sprites[244];
									break;
								default:
									break;
								}
								int oy = posY + frames[offset + 1];
								int ox = posX + frames[offset];
								if (ox - overlay.getAnchorX() < screenWidth && oy - overlay.getAnchorY() < screenHeight
										&& ox - overlay.getAnchorX() > -overlay.getWidth()
										&& oy - overlay.getAnchorY() > -overlay.getHeight()) {
									overlay.draw(g, ox, oy);
								}
							}
							base++;
							offset += 5;
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
		// Tiles start at 0, 0 and repeat in image-size steps until past the right and bottom
		// edges.
		if (forceRedraw) {
			for (int x = 0; x < Device.getWidth(); x += tileImage.getWidth()) {
				for (int y = 0; y < Device.getHeight(); y += tileImage.getHeight()) {
					g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Background for cell screens and screen 16: the filled screen shrinks with slideOffset, and a
	 * band sits at frameY. The centred box is drawn once per shrink and re-armed once the offset
	 * returns to 0.
	 */
	private void paintFrame(Graphics g) {
		boolean isCellContext = currentScreen >= 11 && currentScreen <= 15;
		int frameX = Device.getWidth() / 5 - slideOffset;
		// The shift applies to the whole sum: height 320, font 20 and sprite 40 give (300 + 80) >>
		// 2 = 95.
		int frameY = Device.getHeight() - Device.getFontHeight() + (DCCafeSudoku.progress.getSpriteHeight() << 1) >> 2;
		int border = frameY - menuHeight - 5;
		if (slideOffset > 0 && backdropDrawn) {
			paintCenteredBox(g);
			backdropDrawn = false;
		}
		if (slideOffset <= 0 && !backdropDrawn) {
			backdropDrawn = true;
		}
		Dialog.fillPanel(g, 0, 0, Device.getWidth(), Device.getHeight() - (slideOffset << 1), 12285730, 10699793, 4);
		g.setColor(196, 119, 35);
		g.fillRect(0, frameY - menuHeight, Device.getWidth(), 3);
		g.fillRect(0, border, Device.getWidth(), menuHeight - 5);
		if (isCellContext || currentScreen == 16) {
			sprites[3].draw(g, frameX, frameY);
			DCCafeSudoku.progress.drawTiles(g, frameX, frameY, false, false, true);
		}
	}

	/**
	 * Board screens get one colour pair and all other panels another; the frame style is passed
	 * through.
	 */
	private void paintBackdrop(Graphics g, int x, int y, int width, int height, int cornerStyle) {
		if (isBoardScreen(currentScreen)) {
			Dialog.fillPanel(g, x, y, width, height, 16043373, 16051417, 4);
		} else {
			Dialog.fillPanel(g, x, y, width, height, 0x9EA876, 0xC0C233, 4);
		}
		Painter.drawFrame(g, x, y, width, height, cornerStyle);
	}

	/**
	 * Slides the bar 10 pixels per paint, up on map screens and down on panels, then draws it with
	 * side arrows; up and down arrows are left out on the player choice screen.
	 */
	private void paintMenuBar(Graphics g) {
		DCCafeSudoku.resume();
		if (currentScreen >= 1000 && scrollOffset > 0) {
			scrollOffset -= 10;
		} else if (currentScreen < 1000 && scrollOffset < scrollLimit) {
			scrollOffset += 10;
		}
		int barWidth = menuPanels[focusIndex].width;
		int barHeight = menuPanels[focusIndex].totalHeight;
		int barX = Device.getWidth() - barWidth >> 1;
		int barY = Device.getHeight() - 35 - barHeight + scrollOffset;
		Painter.drawFrame(g, barX, barY, barWidth, menuPanels[focusIndex].totalHeight, 0);
		menuPanels[focusIndex].paint(g, barX, barY);
		sprites[251].draw(g, barX - 2, barY + (barHeight >> 1));
		sprites[252].draw(g, barX + barWidth + 2, barY + (barHeight >> 1));
		if (currentScreen != 1002) {
			sprites[250].draw(g, barX + (barWidth >> 1), barY - 2);
			sprites[249].draw(g, barX + (barWidth >> 1), barY + barHeight + 2);
		}
		if (currentScreen == 1002) {
			return;
		}
		sprites[250].draw(g, barX + (barWidth >> 1), barY - 2);
		sprites[249].draw(g, barX + (barWidth >> 1), barY + barHeight + 2);
	}

	/**
	 * Frees sprites loaded from state 1 and resets them to 0 so a later load rebuilds them;
	 * sprites in state 5 stay. The static images are dropped and reloaded on demand.
	 */
	public final void releaseImages() {
		for (int i = 0; i < sprites.length; i++) {
			if (spriteStates[i] == 2 && sprites[i] != null) {
				sprites[i] = null;
				spriteStates[i] = 0;
			}
		}
		tileImage = null;
		bg = null;
		icon = null;
	}

	/**
	 * True on panel screens, including -1 when no screen is set.
	 */
	public final boolean isPlaying() {
		if (currentScreen < 1000) {
			return true;
		}
		return false;
	}

	/**
	 * Shows a welcome-back notice when the stored day differs from today and Painter has a label
	 * for the gap: stored day 100 and today 103 look up a label for 3. The stored day is then
	 * updated so it shows once per day.
	 */
	private void checkWelcomeBack() {
		if (DCCafeSudoku.progress.isUnlocked()) {
			int labelId;
			// A zero stored day is treated as a first visit and set to today without a notice.
			if (DCCafeSudoku.progress.pickCount == 0) {
				DCCafeSudoku.progress.pickCount = currentDay();
			}
			if (DCCafeSudoku.progress.pickCount != currentDay()
					&& (labelId = Painter.findTimeLabel(currentDay() - DCCafeSudoku.progress.pickCount)) != -1) {
				String message = Device.format(Device.getText(344), new String[] { Device.getText(labelId) });
				panels[65].setItem(0, 1, message, null, 0);
				panels[65].setPosition(screenWidth, contentHeight);
				nextScreen = 65;
				DCCafeSudoku.progress.pickCount = currentDay();
			}
		}
	}

	/**
	 * Plays one of three tones chosen by the next random value modulo 3, unless repaintNeeded is
	 * set.
	 */
	public static void playCue() {
		if (!DCCafeSudoku.repaintNeeded) {
			int soundId = 65554;
			int variant;
			if ((variant = Painter.nextRandom() % 3) == 1) {
				soundId = 65555;
			} else if (variant == 2) {
				soundId = 65556;
			}
			Device.playTone(soundId, -1);
		}
	}

	/**
	 * Whole days since the epoch in UTC: 86400000 ms is one day, so 172800000 ms gives day 2.
	 */
	public static int currentDay() {
		return (int) (System.currentTimeMillis() / 86400000L);
	}

	/**
	 * Builds the table list 91. keys maps "0", "1", and so on to table names, and each table gives
	 * its title under "tl"; every row carries item 512.
	 */
	public final void setTables(Hashtable tables, Hashtable keys) {
		int entryCount = keys.size();
		panels[91] = new Dialog();
		panels[91].setLayout(0, entryCount, 0);
		panels[91].addTitle(Device.getText(325), null, 1);
		for (int idx = 0; idx < entryCount; idx++) {
			Hashtable entry = (Hashtable) tables.get(keys.get("" + idx));
			panels[91].setItem(idx, 0, (String) entry.get("tl"), null, 512);
		}
		panels[91].setAlign(0, 0);
		panels[91].setAlign(5, 1);
		panels[91].setPosition(screenWidth, contentHeight);
	}

	/**
	 * Builds a score table panel from the "td" rows of a table: row 0 holds column names, and
	 * later rows become text lines. The layout has one spare row for the gap line.
	 */
	public final void setTable(Hashtable scores, String title) {
		Hashtable table;
		String[][] rows = (String[][]) (table = (Hashtable) scores.get(title)).get("td");
		panels[92] = new Dialog();
		panels[92].setLayout(1, rows.length + 1, 0);
		panels[92].addTitle((String) table.get("tl"), null, 1);
		int rankIdx = -1;
		// Finds the "rank" column; with none, no gap line is added.
		for (int i = 0; i < rows[0].length; i++) {
			if (rows[0][i].equals("rank")) {
				rankIdx = i;
				break;
			}
		}
		// prevRank starts at 1, so first rows ranked 1 or 2 add no gap, but a first row ranked 5
		// is preceded by "...". Only the first jump gets one.
		int prevRank = 1;
		int line = 0;
		int gapShown = 0;
		for (int row = 1; row < rows.length; row++) {
			String rowStr = "";
			// The rank column ends with ". ", the second to last with ": ", the last has nothing,
			// others a space: ["3", "bob", "120"] with rank at 0 gives "3. bob: 120".
			for (int col = 0; col < rows[row].length; col++) {
				if (col == rankIdx) {
					rowStr = rowStr + rows[row][col] + ". ";
				} else if (col == rows[row].length - 2) {
					rowStr = rowStr + rows[row][col] + ": ";
				} else if (col == rows[row].length - 1) {
					rowStr = rowStr + rows[row][col];
				} else {
					rowStr = rowStr + rows[row][col] + " ";
				}
			}
			// mark the first jump in ranks with an ellipsis line
			if (rankIdx > -1 && gapShown == 0) {
				int rank;
				if ((rank = Integer.parseInt(rows[row][rankIdx])) > prevRank + 1) {
					panels[92].setItem(line++, 1, "...", null, 0);
					gapShown = 1;
				}
				prevRank = rank;
			}
			panels[92].setItem(line++, 1, rowStr, null, 0);
		}
		panels[92].setAlign(5, 1);
		panels[92].setPosition(screenWidth, contentHeight);
	}

	/**
	 * Results panel 82: greeting, passcode, total score, penalized time and a footer chosen by
	 * account type. Types 1 and 2 get command 12 and type 0 command 30.
	 */
	public final void buildResultScreen() {
		panels[82] = new Dialog();
		panels[82].setLayout(1, 5, 0);
		panels[82].addTitle(Device.getText(362), null, 1);
		String text = Device.format(Device.getText(364), new String[] { DCCafeSudoku.progress.profileName });
		panels[82].setItem(0, 1, text, null, 0);
		// A passcode shorter than four characters is replaced by text 379.
		if (DCCafeSudoku.getPasscode().length() >= 4) {
			text = Device.format(Device.getText(365), new String[] { "" + DCCafeSudoku.getPasscode() });
		} else {
			text = Device.format(Device.getText(365), new String[] { Device.getText(379) });
		}
		panels[82].setItem(1, 1, text, null, 0);
		text = Device.format(Device.getText(366),
				new String[] { "" + DCCafeSudoku.progress.getTotalScore() });
		panels[82].setItem(2, 1, text, null, 0);
		text = Device.format(Device.getText(367), new String[] { "" + DCCafeSudoku.progress.getPenalizedTime() });
		panels[82].setItem(3, 1, text, null, 0);
		switch (DCCafeSudoku.getAccountType()) {
		default:
			break;
		case 3:
			panels[82].setItem(4, 1, "\\n" + Device.getText(370), null, 0);
			break;
		case 1:
		case 2:
			panels[82].setItem(4, 1, "\\n" + Device.getText(369), null, 0);
			panels[82].setAlign(12, 0);
			break;
		case 0:
			panels[82].setItem(4, 1, "\\n" + Device.getText(368), null, 0);
			panels[82].setAlign(30, 0);
			break;
		}
		panels[82].setAlign(5, 1);
		panels[82].setPosition(screenWidth, contentHeight);
	}

	/**
	 * Re-runs changeScreen on the current screen to reset and lay it out again.
	 */
	public final void restartCurrent() {
		if (currentScreen != -1) {
			changeScreen(currentScreen);
		}
	}

	/**
	 * Unlocks progress under the given name, rebuilds the cell panels so they show the unlocked
	 * entries, and plays the arrival on screen 1004.
	 */
	private void submitName(String name) {
		DCCafeSudoku.progress.setUnlocked(true);
		DCCafeSudoku.progress.profileName = name;
		buildCellPanels();
		nextScreen = 1004;
	}

	/**
	 * Saves the current screen and opens the pause panel; ignored with no screen, when already
	 * paused or when a pause is pending. Any running scroll is dropped.
	 */
	public final void pauseGame() {
		if (currentScreen != 99 && currentScreen != -1 && nextScreen != 99) {
			transitioning = false;
			savedScreen = currentScreen;
			nextScreen = 99;
		}
	}

	/**
	 * Redraws the tiled background, then a framed box the size of a standard panel in the screen
	 * centre.
	 */
	private void paintCenteredBox(Graphics g) {
		paintBackdrop(g, true);
		int frameX = Device.getWidth() - screenWidth >> 1;
		int frameY = Device.getHeight() - contentHeight >> 1;
		Dialog.fillPanel(g, frameX, frameY, screenWidth, contentHeight, 0x9EA876, 0xC0C233, 4);
		Painter.drawFrame(g, frameX, frameY, screenWidth, contentHeight, 0);
	}

	/**
	 * Raises a state request, except that with a login pending every state but 5 opens the login
	 * prompt 101 and remembers this screen.
	 */
	private void goTo(int state) {
		if (!DCCafeSudoku.pendingLogin || state == 5) {
			pendingState = state;
			return;
		}
		returnState = currentScreen;
		nextScreen = 101;
	}

	/**
	 * Drops the menu bar and every panel; buildPanels and buildMenuBar must run again before
	 * screens are used.
	 */
	public final void reset() {
		labels = null;
		menuPanels = null;
		panels = new Dialog[109];
	}

	/**
	 * Resets the chosen player to 0 when the session has shrunk to i entries or fewer than the
	 * current index.
	 */
	public final void clampCursor(int i) {
		if (playerIndex >= i) {
			playerIndex = 0;
		}
	}

	/**
	 * Stores a title and message in SmsSender; callers do this just before requesting state 2.
	 */
	private static void showTwoLines(String line1, String line2) {
		SmsSender.setMainTitle(line1);
		SmsSender.setMessageText(line2);
	}
}
