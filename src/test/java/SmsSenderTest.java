import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The SMS invitation, driven through SmsSender.process as the game's state 11 drives it. */
public class SmsSenderTest {
  private static int state() throws Exception {
    // The field is private and static, so it is read by reflection with a null target.
    Field f = SmsSender.class.getDeclaredField("state");
    f.setAccessible(true);
    return f.getInt(null);
  }

  /** A few game ticks; the first non-zero result, or 0. */
  private static int ticks() {
    // Runs at most three ticks of 50 each and stops at the first non-zero result, so a result from
    // a later tick is not seen.
    for (int i = 0; i < 3; i++) {
      int result = SmsSender.process(50);
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  /** The slot-0 soft key (OK) on the current SMS screen. */
  private static int ok() {
    SmsSender.pointerPressed(1, 3);
    return ticks();
  }

  /** Types the number into the displayed Form and presses its OK command. */
  private static void send(String number) throws Exception {
    Form form = (Form) Display.getDisplay(AppMidlet.getInstance()).getCurrent();
    ((TextField) form.get(0)).setString(number);
    // Both methods are looked up as declared on Displayable and made accessible before they are
    // invoked.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    // Takes the first command of the form as OK, so OK must be the first command added to it.
    Command okCommand = (Command) ((Vector) commands.invoke(form)).elementAt(0);
    ((CommandListener) listener.invoke(form)).commandAction(okCommand, form);
    // The command only records the input, and the ticks let SmsSender act on it.
    ticks();
  }

  @Test
  public void anEmptyNumberAsksAgainAndANumberSendsTheInvitation() throws Exception {
    Emulator.start();
    SmsSender.setMessageText("Try this game");
    ticks();
    ok();
    // An empty number leads to state 5; OK there goes back to state 1, the number form.
    send("");
    assertEquals(5, state());
    ok();
    assertEquals(1, state());
    send("5551234");
    assertEquals(1, ok());
    // Each sent message is recorded as number then text, and only the last one is checked.
    String[] sms = (String[]) org.microemu.cldc.sms.Connection.sent.lastElement();
    assertEquals("5551234", sms[0]);
    assertEquals("Try this game", sms[1]);
  }
}
