import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's ServiceClient and HttpExchange against the cafe server stand-in on a free loopback port. */
public class CafeServerTest {
  @BeforeClass
  public static void boot() throws Exception {
    int port = CafeServer.start(0).getAddress().getPort();
    Emulator.start(new String[] {"DChoc-Cafe-URL: http://127.0.0.1:" + port + "/"});
    MenuTest.toMainMenu(); // before the clients' dialogs take the soft keys of the trial notice
  }

  /** Sends the requests (service index, values, ...) in one client, as startService and connectService do. */
  private static ServiceClient send(Object[] requests) {
    ServiceClient client = new ServiceClient();
    for (int i = 0; i < requests.length; i += 2) {
      client.addRequest(((Integer) requests[i]).intValue(), (Hashtable) requests[i + 1]);
    }
    assertEquals(0, client.connect());
    client.run();
    return client;
  }

  private static Hashtable table(Object[] keysAndValues) {
    Hashtable t = new Hashtable();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      t.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return t;
  }

  /** A new account's token, from reg/newAccount. */
  private static String account(String name) {
    Hashtable reply = send(new Object[] {new Integer(0), table(new Object[] {"accountName", name})}).getResponse();
    assertNull(reply.get("un"));
    return (String) reply.get("tok");
  }

  @Test
  public void aWrongCafeCodeIsAnErrorReplyTheClientShows() throws Exception {
    String tok = account("Cy");
    DCCafeSudoku.fatalError = false;
    ServiceClient client = send(new Object[] {new Integer(10), table(new Object[] {"tok", tok, "passcode", "00000"})});
    assertEquals(8, client.state);
    assertEquals(1204, client.retCode);
    assertTrue(DCCafeSudoku.fatalError);
    assertNull(client.getResponse());
    Field texts = Dialog.class.getDeclaredField("texts");
    texts.setAccessible(true);
    assertEquals("No cafe has that code.", ((String[]) texts.get(client.messageView))[0]);
  }

  /** The panel on the game's screen. */
  private static Dialog panel() throws Exception {
    Field panels = Config.class.getDeclaredField("panels");
    panels.setAccessible(true);
    return ((Dialog[]) panels.get(DCCafeSudoku.config))[DCCafeSudoku.config.currentScreen];
  }

  /** Fires the row that reports id on the panel shown, or the map point index. */
  private static void choose(String field, int id) throws Exception {
    Field f = (field.equals("ids") ? Dialog.class : Config.class).getDeclaredField(field);
    f.setAccessible(true);
    if (field.equals("ids")) {
      int[] ids = (int[]) f.get(panel());
      for (int row = 0; row < ids.length; row++) {
        if (ids[row] == id) {
          panel().setSelection(row);
        }
      }
    } else {
      f.setInt(DCCafeSudoku.config, id);
    }
    Emulator.key(MenuTest.FIRE);
  }

  @Test
  public void aNewPlayerGoesOnlineFromTheCafeAndVerifiesTheAccountByPhone() throws Exception {
    choose("ids", 1001); // enter the cafe, walk to the welcome, then "New player"
    Emulator.await(3, 42);
    Emulator.command(12);
    Emulator.await(3, 80);
    choose("ids", 16);
    Emulator.await(3, 16);
    Emulator.command(10);
    Emulator.await(3, 90);
    TextBox name = (TextBox) Display.getDisplay(AppMidlet.getInstance()).getCurrent();
    name.setString("Dan");
    panel().commandAction(new Command("OK", Command.OK, 0), name);
    Emulator.await(3, 43);
    Emulator.command(12);
    Emulator.await(3, 44);
    Emulator.command(1);
    Emulator.await(3, 1001);
    choose("focusIndex", 3); // the cafe point offers a code once, then going online
    Emulator.await(3, 76);
    Emulator.command(7);
    Emulator.await(3, 41);
    Emulator.command(2);
    for (int notice = 61; notice >= 60; notice--) {
      Emulator.await(notice, -1);
      Emulator.key(MenuTest.FIRE);
    }
    Emulator.await(3, 47); // newAccount, createAvatar and joinCafe done: the cafe's welcome
    assertTrue(DCCafeSudoku.session.hasSlots());

    Emulator.command(7);
    Emulator.await(3, 1001);
    choose("focusIndex", 3); // cafe menu, "My account", verify with the phone number of the JAD
    Emulator.await(3, 68);
    choose("ids", 513);
    Emulator.await(3, 82);
    Emulator.command(30);
    Emulator.await(3, 93);
    choose("ids", 510);
    Emulator.await(3, 94);
    assertEquals(1, DCCafeSudoku.getStage());
    Emulator.command(1);
    Emulator.await(3, 1001);
    choose("focusIndex", 3); // then check the verification, which brings the PIN
    Emulator.await(3, 68);
    choose("ids", 513);
    Emulator.await(3, 82);
    Emulator.command(12);
    Emulator.await(3, 97);
    choose("ids", 515);
    Emulator.await(3, 82);
    assertEquals(3, DCCafeSudoku.getStage());
    assertEquals(4, DCCafeSudoku.getCode().length());
  }
}
