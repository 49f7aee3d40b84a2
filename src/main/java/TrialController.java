/*
 * Runs the application's trial gate. The constructor reads the trial link, time limit and start
 * limit from device properties and bumps a persistent start counter; enterMode picks the intro,
 * expired or time's-up dialog, and update drives that dialog and turns its commands into results.
 * tick accumulates play time once the user continues and switches to the expired state when the
 * limit is passed. With no link property the controller is disabled: update returns 2, and
 * painting and input do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable {
    private static final int ST_INTRO     = 0;
    private static final int ST_EXPIRED   = 1;
    private static final int ST_TIMESUP   = 2;

    private static final int ID_INFO  = 458;
    private static final int ID_LIMIT = 102;

    private static final int ICON_IMAGE = 65536;

    private Dialog currentScreen;
    private Dialog[] screens;
    private String linkUrl;
    /**
     * Also the index into screens: 0 intro, 1 expired, 2 time's up.
     */
    private int state = ST_INTRO;
    /**
     * Milliseconds of timed play; it is never reset, so the limit covers all timed play in this
     * instance.
     */
    private int elapsed;
    private int timeLimit;
    private boolean timing;
    private int count;
    private int maxCount;
    private boolean linkEnabled;
    private boolean enabled;
    private Image[] icons;
    private boolean finished;

    public TrialController() {
	linkUrl = Device.getProperty(10);
	enabled = linkUrl != null;
	linkEnabled = !"nolink".equals(linkUrl);
	String str;
	if ((str = Device.getProperty(11)) != null) {
	    // Seconds to milliseconds, so "300" gives 300000.
	    timeLimit = Integer.parseInt(str)*1000;
	}
	if ((str = Device.getProperty(12)) != null) {
	    maxCount = Integer.parseInt(str);
	    if (maxCount != 0) {
		// persistent start counter
		byte[] data;
		// A one-byte counter in record "pc" is incremented on every construction: with maxCount 3
		// and a stored 3, count becomes 4 and the trial starts expired.
		if ((data = Device.readRecord("pc")) != null) {
		    count = (int) data[0];
		} else {
		    data = new byte[1];
		}
		count++;
		data[0] = (byte) count;
		Device.writeRecord("pc", data);
		if (count > maxCount) {
		    state = ST_EXPIRED;
		}
	    }
	}
    }

    // public

    public final boolean enterMode(int key) {
	if (!enabled) {
	    return false;
	}
	// Key 2 re-enters at intro or expired depending on the start count; key 4 forces the time's-up
	// screen and stops timing.
	if (key == 2) {
	    if (count > maxCount) {
		state = ST_EXPIRED;
	    } else {
		state = ST_INTRO;
	    }
	    return true;
	}
	if (key == 4) {
	    timing = false;
	    state = ST_TIMESUP;
	    return true;
	}
	return false;
    }

    public final int update(int timeSlice) {
	if (!enabled) {
	    return 2;
	}
	if (finished) {
	    return 0;
	}
        int retval = 0;
	if (screens == null) {
	    buildScreens();
	}
	// Commands 1 and 5 continue into play and start timing (result 4); 24 opens the link and 6
	// exits, and both of these end the application.
	if (currentScreen != null && currentScreen == screens[state]) {
	    int[] event;
	    if ((event = currentScreen.update(timeSlice)) != null) {
		if (event[1] == 1) {
		    timing = true;
		    retval = 4;
		} else if (event[1] == 24) {
		    AppMidlet.openUrl(linkUrl);
		    finished = true;
		} else if (event[1] == 5) {
		    timing = true;
		    retval = 4;
		} else if (event[1] == 6) {
		    finished = true;
		}
	    }
	} else {
	    currentScreen = screens[state];
	    currentScreen.reset();
	}
	if (retval != 0) {
	    // Dropping screens makes the next entry rebuild them, which refreshes the remaining-start
	    // text.
	    state = ST_INTRO;
	    Device.releaseInput();
	    currentScreen = null;
	    screens = null;
	}
	if (finished) {
	    try {
		AppMidlet.getInstance().destroyApp(false);
	    } catch (Exception e) {
	    }
	}
        return retval;
    }

    public final void paint(Graphics g) {
	if (!enabled || finished) {
	    return;
	}
	if (currentScreen != null) {
	    currentScreen.paint(g, 0, 0);
	}
    }

    public final void pointerPressed(int x, int y) {
	if (!enabled || finished) {
	    return;
	}
	if (currentScreen != null) {
	    currentScreen.handleKey(x, y);
	}
    }

    public final void run() {
    }

    private void buildScreens() {
	icons = new Image[1];
	icons[0] = Device.getImage(ICON_IMAGE);
	String trialInfo = Device.getText(ID_INFO);
	if (maxCount > 0) {
	    // Appends a literal backslash followed by n, not a newline character. Remaining starts
	    // include the current one, so maxCount 5 and count 2 show 4.
	    trialInfo += "\\n" +
		Device.format(Device.getText(ID_LIMIT),
			 new String[] { (maxCount - count + 1) + "" }
			 );
	}
	String info;
	if (maxCount > 0) {
	    if (count > maxCount) {
		info = Device.getText(459);
	    } else {
		info = Device.getText(460);
	    }
	} else {
	    info = Device.getText(460);
	}
	String detail;
	String initInfo;
	if (linkEnabled) {
	    Device.registerIcon(24, 3*28, null, 0);
	    detail = info + "\\n" + Device.getText(103);
	    initInfo = Device.getText(461);
	} else {
	    initInfo = Device.getText(104);
	    detail = info + "\\n" + initInfo;
	}
	screens = new Dialog[3];
	String title = Device.getText(100);

	screens[0] = AppMidlet.getInstance().newDialog();
	screens[0].setLayout(1, 2, 1);
	screens[0].addTitle(title, null, 1);
	screens[0].setItem(0, 1, null, icons, 0);
	screens[0].setItem(1, 1, trialInfo, null, 0);
	screens[0].setAlign(1, 0);
	screens[0].setPosition(Device.getWidth(), Device.getHeight());

	screens[1] = AppMidlet.getInstance().newDialog();
	screens[1].setLayout(1, 2, 1);
	screens[1].addTitle(title, null, 1);
	screens[1].setItem(0, 1, null, icons, 0);
	screens[1].setItem(1, 1, detail, null, 0);
	if (linkEnabled) {
	    screens[1].setAlign(24, 0);
	}
	screens[1].setAlign(6, 1);
	screens[1].setPosition(Device.getWidth(), Device.getHeight());

	screens[2] = AppMidlet.getInstance().newDialog();
	screens[2].setLayout(1, 2, 1);
	screens[2].addTitle(title, null, 1);
	screens[2].setItem(0, 1, null, icons, 0);
	screens[2].setItem(1, 1, initInfo, null, 0);
	if (linkEnabled) {
	    screens[2].setAlign(24, 0);
	}
	// With starts used up, the time's-up screen offers exit (6) instead of continue (5).
	if (count > maxCount) {
	    screens[2].setAlign(6, 1);
	} else {
	    screens[2].setAlign(5, 1);
	}
	screens[2].setPosition(Device.getWidth(), Device.getHeight());
    }

    public final void tick(int amount) {
	if (!timing || timeLimit == 0) {
	    return;
	}
	elapsed += amount;
	// Elapsed time must exceed the limit: with a 300000 ms limit, the switch happens on the first
	// tick that takes elapsed past 300000.
	if (elapsed > timeLimit) {
	    state = ST_EXPIRED;
	    timing = false;
	    AppMidlet.getInstance().onEvent(5);
	}
    }

    public final String getTitle() {
	if (!enabled) {
	    return null;
	}
	return Device.getText(457);
    }
}
