import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player online against the cafe server stand-in: account, verification, sync, boards, log-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // each test goes on from where the one before left the game
public class CafeServerTest {
  /** Standard output of the JVM, where the stand-in prints the texts it sends. */
  private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /** Points the player earns between two syncs. */
  private static final int EARNED = 50;

  @BeforeClass
  public static void boot() throws Exception {
    final PrintStream console = System.out;
    // Every byte goes both to the real console and to out. The lock keeps pin() from reading out
    // while another thread appends to it.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        console.write(b);
        synchronized (out) {
          out.write(b);
        }
      }
    }, true));
    // Port 0 lets the system pick a free port. The bound port is read back for the URL.
    int port = CafeServer.start(0).getAddress().getPort();
    Emulator.start(new String[] {"DChoc-Cafe-URL: http://127.0.0.1:" + port + "/", "MIDlet-CountryCode: DE"});
    MenuTest.toMainMenu(); // before the clients' dialogs take the soft keys of the trial notice
  }

  /** The text of a dialog's row. */
  private static String text(Dialog d, int row) throws Exception {
    return ((String[]) Emulator.get(Dialog.class, "texts", d))[row];
  }

  /** After a reload, past the tip that the cafe may show first, to its map. */
  private static void toMap() throws Exception {
    // 600 waits of 50 ms give the tip or the map up to 30 s to appear.
    for (int i = 0; i < 600 && !Emulator.at(3, 8) && !Emulator.at(3, 1001); i++) {
      Emulator.sleep(50);
    }
    if (Emulator.at(3, 8)) {
      // Command 14 may sit on either soft key.
      for (int i = 0; i < 600 && Device.shown[0] != 14 && Device.shown[1] != 14; i++) {
        Emulator.sleep(50); // the camera goes to the player first
      }
      Emulator.command(14);
    }
    Emulator.await(3, 1001);
  }

  /** The PIN in the last text the stand-in sent. */
  private static String pin() {
    String pin = null;
    synchronized (out) {
      // out is never cleared, so the loop keeps the last match and the newest PIN wins over older
      // texts.
      for (Matcher m = Pattern.compile("SMS to \\S+: Your PIN is (\\d+)").matcher(out.toString()); m.find();) {
        pin = m.group(1);
      }
    }
    assertTrue("no PIN texted", pin != null);
    return pin;
  }

  /** Types text into input row of the panel shown, in the native editor that fire opens there. */
  private static void type(int row, String text) throws Exception {
    Display display = Display.getDisplay(AppMidlet.getInstance());
    Emulator.panel().setSelection(row);
    Emulator.key(MenuTest.FIRE);
    // Allows up to 5 s for the editor to open, and again for the canvas to return.
    for (int i = 0; i < 100 && !(display.getCurrent() instanceof TextBox); i++) {
      Emulator.sleep(50);
    }
    TextBox box = (TextBox) display.getCurrent();
    box.setString(text);
    // The panel handles this OK as if the editor's own OK had been pressed.
    Emulator.panel().commandAction(new Command("OK", Command.OK, 0), box);
    for (int i = 0; i < 100 && display.getCurrent() != AppMidlet.canvas; i++) {
      Emulator.sleep(50);
    }
  }

  /** The text of the message the game's online client shows. */
  private static String message() throws Exception {
    return text(((ServiceClient) Emulator.get(DCCafeSudoku.class, "service", null)).messageView, 0);
  }

  /** Back (command 5) through the screens given. */
  private static void back(int[] screens) throws Exception {
    for (int i = 0; i < screens.length; i++) {
      Emulator.command(5);
      Emulator.await(3, screens[i]);
    }
  }

  /** From the cafe map to "My account" (82), through the cafe menu. */
  private static void toAccount() throws Exception {
    Emulator.point(3);
    Emulator.await(3, 68);
    Emulator.choose(513);
    Emulator.await(3, 82);
  }

  /** From the main menu into the cafe as a new player of that name, whose welcome's OK saves, to the map. */
  static void newPlayer(String name) throws Exception {
    Emulator.choose(1001); // enter the cafe, walk to the welcome, then "New player"
    Emulator.await(3, 42);
    Emulator.command(12);
    Emulator.await(3, 80);
    Emulator.choose(16);
    Emulator.await(3, 16);
    Emulator.command(10);
    Emulator.await(3, 90);
    TextBox box = (TextBox) Display.getDisplay(AppMidlet.getInstance()).getCurrent();
    box.setString(name);
    Emulator.panel().commandAction(new Command("OK", Command.OK, 0), box);
    Emulator.await(3, 43);
    Emulator.command(12);
    Emulator.await(3, 44);
    Emulator.command(1);
    Emulator.await(3, 1001);
  }

  /**
   * The method names sort as aNew, aSync, aWrong, leaderboards, logging in. Renaming one can
   * reorder the chain.
   */
  @Test
  public void aNewPlayerGoesOnlineFromTheCafeAndVerifiesTheAccountByPhone() throws Exception {
    newPlayer("Dan");
    Emulator.point(3); // the cafe point offers a code once, then going online
    Emulator.await(3, 76);
    Emulator.command(7);
    Emulator.await(3, 41);
    Emulator.command(2);
    // Notice 61 comes first, then 60. Each is dismissed with fire.
    for (int notice = 61; notice >= 60; notice--) {
      Emulator.await(notice, -1);
      Emulator.key(MenuTest.FIRE);
    }
    Emulator.await(3, 47); // newAccount, createAvatar and joinCafe done: the cafe's welcome
    assertTrue(DCCafeSudoku.session.hasSlots());
    assertEquals("DE", HttpExchange.countryCode); // the JAD's country code

    Emulator.command(7);
    Emulator.await(3, 1001);
    Emulator.set(DCCafeSudoku.class, "accountType", new Integer(1)); // as if a link had been texted
    toAccount(); // "Enter PIN" then asks the server whether the account is verified: not yet
    Emulator.command(12);
    Emulator.await(3, 97);
    Emulator.choose(515);
    Emulator.await(3, 98); // "try again?", No: to the map
    Emulator.command(7);
    Emulator.await(3, 1001);
    Emulator.set(DCCafeSudoku.class, "accountType", new Integer(0));
    toAccount(); // verify with the phone number of the JAD: the server texts a PIN
    Emulator.command(30);
    Emulator.await(3, 93);
    Emulator.choose(510);
    Emulator.await(3, 95);
    // The type is 2 once the PIN is texted, and becomes 3 once the PIN is entered.
    assertEquals(2, DCCafeSudoku.getAccountType());
    String pin = pin();
    Emulator.command(1);
    Emulator.await(3, 1001);
    toAccount(); // then "Enter PIN": a wrong one is refused, the texted one verifies
    Emulator.command(12);
    Emulator.await(3, 97);
    Emulator.choose(515);
    Emulator.await(3, 96);
    type(0, "0000");
    Emulator.choose(514);
    Emulator.await(44, -1);
    assertEquals("Wrong PIN. Please try again.", message());
    Emulator.key(MenuTest.FIRE);
    Emulator.await(3, 96);
    assertEquals(2, DCCafeSudoku.getAccountType());
    type(0, pin);
    Emulator.choose(514);
    Emulator.await(3, 82);
    assertEquals(3, DCCafeSudoku.getAccountType());
    assertEquals(pin, DCCafeSudoku.getPasscode());
  }

  @Test
  public void aSyncReportsThePointsEarnedSinceTheLastOneOnce() throws Exception {
    DCCafeSudoku.progress.accumulateTime(EARNED); // as a solved puzzle or a right answer adds them
    int total = DCCafeSudoku.progress.getTotalScore();
    int cafe = DCCafeSudoku.session.baseTime;
    back(new int[] {68, 1001}); // from "My account" to the map
    for (int sync = 0; sync < 2; sync++) { // "Connect" on the cafe's status, twice, nothing played between
      Emulator.point(3);
      Emulator.await(3, 68);
      Emulator.choose(69);
      Emulator.await(3, 69);
      Emulator.command(29);
      toMap();
      // The second sync, with nothing new played, must add nothing, so the earned points count
      // once.
      assertEquals(total, DCCafeSudoku.progress.getTotalScore());
      assertEquals(cafe + EARNED, DCCafeSudoku.session.baseTime); // the cafe's points, its one player's
    }
    // Kept so the real token can be put back after the refused sync.
    Object token = Emulator.get(DCCafeSudoku.class, "token", null);
    Emulator.set(DCCafeSudoku.class, "token", "unknown"); // as if the server forgot the account: refused with 11
    Emulator.point(3);
    Emulator.await(3, 68);
    Emulator.choose(69);
    Emulator.await(3, 69);
    Emulator.command(29);
    toMap(); // back on the map, to log in at the next online step
    assertTrue(DCCafeSudoku.pendingLogin);
    Emulator.set(DCCafeSudoku.class, "token", token);
    // Cleared so the steps that follow do not log in again.
    DCCafeSudoku.pendingLogin = false;
    toAccount();
    // Row 2 of "My account" shows the total, unchanged by the refused sync.
    assertEquals("Points: " + total, text(Emulator.panel(), 2));
  }

  @Test
  public void aWrongCafeCodeIsAnErrorReplyTheClientShows() throws Exception {
    back(new int[] {68}); // from "My account" to the cafe menu, "Join a cafe", "Enter a code"
    Emulator.choose(504);
    Emulator.await(3, 67);
    Emulator.choose(89);
    Emulator.await(3, 89);
    type(0, "00000");
    Emulator.choose(504);
    Emulator.await(44, -1);
    assertEquals("No cafe has that code.", message());
    Emulator.key(MenuTest.FIRE); // and the code is asked again
    Emulator.await(3, 89);
    back(new int[] {67, 68, 1001});
  }

  @Test
  public void leaderboardsListTheBoardsAndShowThePlayersRowWithItsPoints() throws Exception {
    Emulator.point(4); // the statistics point, "Leaderboards"
    Emulator.await(3, 85);
    Emulator.choose(511);
    Emulator.await(3, 91); // the boards the syncs reported to
    String[] boards = {text(Emulator.panel(), 0), text(Emulator.panel(), 1)};
    Arrays.sort(boards);
    // The test does not rely on the order of the two boards.
    assertEquals("[LT, PT]", Arrays.asList(boards).toString());
    Emulator.panel().setSelection(0);
    Emulator.key(MenuTest.FIRE);
    Emulator.await(3, 92);
    // Only Dan has reported, so he is first, with the points of the one sync that counted.
    assertEquals("1. Dan: " + EARNED, text(Emulator.panel(), 0));
    // Ends on the main menu (74), where the next test starts.
    back(new int[] {91, 85, 1001, 74});
  }

  @Test
  public void loggingInWithNameAndPinRefusesAWrongPinAndBringsTheAccountBack() throws Exception {
    // Deleting the data resets the account type to 0, as checked below.
    Emulator.choose(78); // options, delete the game's data: a new player on this phone
    Emulator.await(3, 78);
    Emulator.choose(37);
    Emulator.await(3, 37);
    Emulator.command(2);
    Emulator.await(3, 74);
    assertEquals(0, DCCafeSudoku.getAccountType());
    Emulator.choose(1001); // the cafe's welcome, "Log in"
    Emulator.await(3, 42);
    Emulator.command(12);
    Emulator.await(3, 80);
    Emulator.choose(83);
    Emulator.await(3, 83);
    type(0, "Dan");
    type(1, "0000");
    Emulator.choose(509);
    Emulator.await(44, -1);
    assertEquals("Wrong PIN.", message()); // the server's refusal, then name and PIN again
    Emulator.key(MenuTest.FIRE);
    Emulator.await(3, 83);
    // The newest PIN the server texted. It must still be the account's PIN.
    String pin = pin();
    type(1, pin);
    Emulator.choose(509);
    Emulator.await(3, 47); // login, getAvatar and getCafe done: the cafe's welcome
    assertEquals(3, DCCafeSudoku.getAccountType()); // a verified account, its name and its points
    assertEquals(pin, DCCafeSudoku.getPasscode());
    assertEquals("Dan", DCCafeSudoku.progress.profileName);
    // The points come back with the account: EARNED, from the one sync that counted.
    assertEquals(EARNED, DCCafeSudoku.progress.getTotalScore());
  }
}
