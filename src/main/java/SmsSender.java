/*
 * Walks the user through sending one SMS as a static state machine driven by repeated process
 * calls: an intro dialog, a native phone-number form, a sending dialog, then a sent, failed or
 * empty-number dialog. Dialog screens are indexed by state, while the number-entry step switches
 * to an LCDUI Form whose OK and back commands arrive through commandAction. process returns 0
 * while the flow continues, 1 after a sent message is acknowledged, and 2 when the user backs out
 * or sending fails; each non-zero result resets all static state.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements CommandListener, Runnable {
    private static final int ST_INIT       = 0;
    private static final int ST_ENTER      =  1;
    private static final int ST_SENDING    =  2;
    private static final int ST_ERROR      = -1;

    private static final int ID_TITLE = 94;

    private static Dialog[] screens;
    private static Dialog currentScreen;
    private static String number;
    private static String message;
    private static String title;
    /**
     * 0 intro, 1 number entry, 2 sending, 3 sent, 4 failed, 5 empty number, -1 backed out of the
     * form; for dialog states it is also the index into screens.
     */
    private static int state = ST_INIT;
    private static javax.microedition.lcdui.Form theForm;
    private static TextField field;
    private static Command okCommand;
    private static Command cancelCommand;
    private static SmsSender sender;
    private static MessageConnection mconn;
    
    public SmsSender() {
    }

    // public

    public static void setMainTitle(String text) {
	title = text;
    }

    public static void setMessageText(String text) {
	message = text;
    }

    /**
     * After each state change, the first call only switches currentScreen to screens[state] and
     * resets it; later calls feed that dialog, so every step takes at least one extra call.
     */
    public static int process(int timeSlice) {
	AppMidlet.checkDisplay();
	int retval = 0;
	if (state == ST_ERROR) {
	    reset();
	    return 2;
	}
	if (screens == null) {
	    buildScreens();
	}
	// ST_SENDING is set by commandAction on OK. The number is read and the message sent on the
	// following process call.
	if (currentScreen != null && currentScreen == screens[state]) {
	    if (state == ST_SENDING) {
		try {
		    number = field.getString();
		    if (number != null && !number.equals("")) {
			Device.resumeInput();
			sendSms();
		    } else {
			// An empty number shows screens[5], whose acknowledgment returns to the form.
			state = 5;
		    }
		} catch (Exception e) {
		}
	    } else {
		int[] event;
		if ((event = currentScreen.update(timeSlice)) != null) {
		    if (state == ST_INIT) {
			// Command 5 on the intro dialog backs out; any other intro event moves on to number
			// entry.
			if (event[1] == 5) {
			    retval = 2;
			} else {
			    state = ST_ENTER;
			}
		    }
		    if (state == 3) {
			retval = 1;
		    }
		    if (state == 4) {
			retval = 2;
		    }
		    if (state == 5) {
			state = ST_ENTER;
		    }
		}
	    }
	    if (retval != 0) {
		reset();
	    }
	    return retval;
	} else {
	    if (state == ST_ENTER) {
		if (currentScreen != null) {
		    // Cleared so the form is built only once per entry; later calls only sleep 30 ms until
		    // commandAction changes state.
		    currentScreen = null;
		    Device.releaseInput();
		    Device.setSoftKeys(false);
		    field = new TextField(Device.getText(93),
					  "", 15,
				  TextField.PHONENUMBER);
		    theForm = new Form(Device.getText(ID_TITLE));
		    theForm.append(field);
		    theForm.append(message);
		    okCommand = new javax.microedition.lcdui.Command(Device.getText(83),
							 Command.SCREEN, 0);
		    theForm.addCommand(okCommand);
		    cancelCommand = new javax.microedition.lcdui.Command(Device.getText(74),
							     Command.BACK, 0);
		    theForm.addCommand(cancelCommand);
		    if (sender == null) {
			sender = new SmsSender();
		    }
		    theForm.setCommandListener(sender);
		    AppMidlet.show(theForm);
		}
		try {
		    Thread.sleep(30);
		} catch (Exception e) {
		}
	    } else {
		// screens[1] is never shown, because state 1 is handled by the form branch above.
		currentScreen = screens[state];
		currentScreen.reset();
	    }
	}
	return retval;
    }

    private static void buildScreens() {
	if (title == null) {
	    title = Device.getText(92);
	}
	// Screen 0 gets commands 1 and 5, screens 3 to 5 get only command 1, and the sending screen
	// gets none.
	screens = new Dialog[6];
	String str = Device.getText(ID_TITLE);
	for (int i = 0; i < 6; i++) {
	    String text = null;
	    int cmd = -1;
	    int cmd2 = -1;
	    if (i == 0) {
		text = title;
		cmd = 1;
		cmd2 = 5;
	    }
	    if (i == 2) {
		text = Device.getText(95);
	    }
	    if (i == 3) {
		text = Device.getText(96);
		cmd = 1;
	    }
	    if (i == 4) {
		text = Device.getText(98);
		cmd = 1;
	    }
	    if (i == 5) {
		text = Device.getText(97);
		cmd = 1;
	    }
	    screens[i] = AppMidlet.getInstance().newDialog();
	    screens[i].setLayout(1, 1, 0);
	    screens[i].addTitle(str, null, 1);
	    screens[i].setItem(0, 1, text, null, 0);
	    screens[i].setPosition(Device.getWidth(), Device.getHeight());
	    if (cmd != -1) {
		screens[i].setAlign(cmd, 0);
	    }
	    if (cmd2 != -1) {
		screens[i].setAlign(cmd2, 1);
	    }
	}
    }

    public final static void paint(Graphics g) {
	if (currentScreen != null) {
	    currentScreen.paint(g, 0, 0);
	}
    }

    public final static void pointerPressed(int x, int y) {
	if (currentScreen != null) {
	    currentScreen.handleKey(x, y);
	}
    }

    // deallocate all resources
    private final static void reset() {
        Device.releaseInput();
	state = ST_INIT;
	screens = null;
	currentScreen = null;
	// Title and message are cleared too, so callers set them again before the next run; a null
	// title falls back to text 92 in buildScreens.
	message = null;
	title = null;
	okCommand = null;
	cancelCommand = null;
	theForm = null;
	field = null;
	sender = null;
    }

    public final void commandAction(Command c, Displayable d) {
	// Commands are ignored outside number entry, so only the first OK or back takes effect.
	if (state == ST_ENTER) {
	    if (c == okCommand) {
		state = ST_SENDING;
	    } else {
		state = ST_ERROR;
	    }
	    Device.setSoftKeys(true);
	}
    }

    public final void run() {
    }

    private static void sendSms() {
	try {
	    String addr = "sms://" + number;
	    mconn = (MessageConnection) Connector.open(addr);
	    TextMessage msg = (TextMessage) mconn.newMessage(MessageConnection.TEXT_MESSAGE);
	    msg.setAddress("sms://" + number);
	    msg.setPayloadText(message);
	    mconn.send(msg);
	    // 3 on success and 4 on any failure while opening or sending; the close in finally is
	    // attempted either way.
	    state = ST_ENTER + 2;
	} catch (Exception e) {
	    state = ST_ENTER + 3;	    
	} finally {
	    try {
		mconn.close();
		mconn = null;
	    } catch (Exception ione) {
	    }
	}
    }
}
