import javax.microedition.lcdui.Graphics;

/**
 * The rewards screen of state 12, shown only when property 5 holds its link. This is a static
 * controller over one dialog: the link command opens the link and ends the game, back returns to
 * the menu.
 */
public final class Rewards {
    private static final int ID_TITLE = 89;
    private static final int ID_INFO  = 88;

    private static final int CMD_LINK = 20;
    private static final int CMD_BACK = 5;

    private static Dialog screen;
    private static Dialog currentScreen;
    private static String linkUrl;

    // public

    /**
     * Builds the screen in seven steps, one per loading tick. Step 0 starts a new dialog, so a
     * reload after a language change picks up the new texts.
     */
    public static void prepare(int step) {
	// Steps must run in order from 0, since the later ones use the dialog made there. Other step
	// values do nothing.
	switch (step) {
	case 0:
	    linkUrl = Device.getProperty(5);
	    // Clearing it makes the next update show the newly built dialog.
	    currentScreen = null;
	    screen = AppMidlet.getInstance().newDialog();
	    break;
	case 1:
	    screen.setLayout(1, 1, 0);
	    break;
	case 2:
	    screen.addTitle(Device.getText(ID_TITLE), null, 1);
	    break;
	case 3:
	    screen.setItem(0, 1, Device.getText(ID_INFO), null, 0);
	    break;
	case 4:
	    screen.setPosition(Config.screenWidth, Config.contentHeight);
	    break;
	case 5:
	    screen.setAlign(CMD_LINK, 0);
	    break;
	case 6:
	    screen.setAlign(CMD_BACK, 1);
	    break;
	}
    }

    /**
     * Goes back to the first screen; the next update shows it.
     */
    public static void reset() {
	currentScreen = null;
    }

    /**
     * Returns 0 while the screen stays, 2 on back and 3 once the link is opened, which ends the
     * game. The first call after reset only shows the screen; events are polled from the next call
     * on.
     */
    public static int update(int timeSlice) {
	int retval = 0;
	if (currentScreen == null) {
	    currentScreen = screen;
	    currentScreen.reset();
	    return 0;
	}
	int[] event;
	if ((event = currentScreen.update(timeSlice)) != null) {
	    // event[1] is the command id. Any other command leaves the screen up and returns 0.
	    if (event[1] == CMD_LINK) {
		AppMidlet.openUrl(linkUrl);
		retval = 3;
	    } else if (event[1] == CMD_BACK) {
		retval = 2;
	    }
	}
	// Leaving drops the current screen, so a later state that paints here draws nothing.
	if (retval != 0) {
	    currentScreen = null;
	}
	return retval;
    }

    public static void paint(Graphics g) {
	if (currentScreen != null) {
	    // Subtraction binds tighter than the shift, so this centres the dialog: a 240 wide screen
	    // and a 200 wide dialog give x 20.
	    int x = Device.getWidth() - currentScreen.width >> 1;
	    int y = Device.getHeight() - currentScreen.height >> 1;
	    Dialog.fillPanel(g, x, y, currentScreen.width, currentScreen.height, 0x9EA876, 0xC0C233, 4);
	    Painter.drawFrame(g, x, y, currentScreen.width, currentScreen.height, 0);
	    currentScreen.paint(g, x, y);
	}
    }

    public static void pointerPressed(int keyCode, int event) {
	if (currentScreen != null) {
	    currentScreen.handleKey(keyCode, event);
	}
    }
}
