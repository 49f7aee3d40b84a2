import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options set in the options menu and kept in their records, and the player's data read back by a new start. */
// the new start ends the booted game, so it runs last: methods in name order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistenceTest {
  private static Field field(Class c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** From the main menu to the options menu 78: sound (102), help (37), quick input (16). */
  private static void toOptions() throws Exception {
    MenuTest.toMainMenu();
    Emulator.choose(78);
    Emulator.await(3, 78);
  }

  /** The quick input mode in the "GAME_SETS" record, after the statistics Sudoku writes first. */
  private static int storedInputMode() throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Device.readRecord("GAME_SETS")));
    // 1 + 6 + 15 * 4 = 67 bytes, then a count of 8-byte entries: with 3 entries 24 more bytes,
    // then the mode.
    in.skipBytes(1 + 6 + 15 * 4);
    in.skipBytes(in.readInt() * 8);
    return in.readInt();
  }

  @Test
  public void optionsMenuTogglesSoundAndQuickInputAndBackKeepsThemInTheRecords() throws Exception {
    toOptions();
    int audio = Device.getAudioState();
    int input = Sudoku.inputMode;
    Emulator.choose(102);
    Emulator.sleep(300);
    // An audio state of 0 becomes 3, any other becomes 0.
    assertEquals(audio == 0 ? 3 : 0, Device.getAudioState());
    Emulator.choose(16);
    Emulator.sleep(300);
    assertEquals(1 - input, Sudoku.inputMode);
    Emulator.key(-7); // back saves (state 7)
    Emulator.await(3, 74);
    // The first int of "set" is the audio state.
    assertEquals(Device.getAudioState(), new DataInputStream(new ByteArrayInputStream(Device.readRecord("set"))).readInt());
    assertEquals(Sudoku.inputMode, storedInputMode());
  }

  /** From the cafe map, wears item of the drinks in the wardrobe and leaves it. */
  private static void wear(int item) throws Exception {
    Emulator.point(2);
    Emulator.await(3, 11);
    Emulator.choose(item);
    Emulator.sleep(300);
    Emulator.command(10);
  }

  @Test
  public void profileItemsPointsAndOptionsComeBackOnANewStart() throws Exception {
    // The name, given as a new player does in the cafe; the welcome's OK saves (state 6).
    MenuTest.toMainMenu();
    CafeServerTest.newPlayer("Dan");
    // The glass of water (5), owned from the start, worn: leaving the wardrobe with no new item saves it.
    wear(5);
    Emulator.await(3, 1001);
    DataInputStream data = new DataInputStream(new ByteArrayInputStream(Device.readRecord("data")));
    // Skips the string that comes before the progress data.
    data.readUTF();
    PlayerProgress saved = new PlayerProgress();
    saved.load(data);
    assertEquals(5, saved.getSlot(0));
    // Points as a round adds them (the trial build counts none): they unlock items up to row 10.
    DCCafeSudoku.progress.accumulateTime(2000);
    DCCafeSudoku.session.addTime(2000);
    // The new item 10 worn in slot 0; leaving the wardrobe with new items offers to go online,
    // and No saves (state 6).
    wear(10);
    Emulator.await(3, 20);
    Emulator.command(7);
    Emulator.await(3, 1001);
    // Sound on and quick input off: both unlike a new run's values before it reads the records.
    Emulator.command(5);
    toOptions();
    // Brings both options to fixed values whatever they were, so the new start has something to
    // read back.
    if (Device.getAudioState() == 0) {
      Emulator.choose(102);
      Emulator.sleep(300);
    }
    if (Sudoku.inputMode == 1) {
      Emulator.choose(16);
      Emulator.sleep(300);
    }
    Emulator.key(-7);
    Emulator.await(3, 74);
    assertEquals(3, Device.getAudioState());
    assertEquals(0, Sudoku.inputMode);
    Emulator.key(-7); // Exit
    // The MIDlet's loop field turns null once the game has ended; up to 5 s.
    for (int i = 0; i < 100 && field(AppMidlet.class, "loop").get(AppMidlet.getInstance()) != null; i++) {
      Emulator.sleep(50);
    }

    ClassLoader run = restart();
    // The start-up has read "set" when the trial notice shows; OK, then the sound menu's Yes.
    await(run, 56);
    // Classes of the new run differ from the test's own, so their members are reached by
    // reflection; casting to the test's classes would throw ClassCastException.
    assertEquals(new Integer(3), run.loadClass("Device").getMethod("getAudioState", new Class[0]).invoke(null, new Object[0]));
    key(run, -6);
    await(run, 5);
    key(run, -6);
    await(run, 3);
    Object progress = get(run, "DCCafeSudoku", "progress");
    Class p = progress.getClass();
    assertEquals("Dan", p.getField("profileName").get(progress));
    assertEquals(Boolean.TRUE, p.getMethod("isUnlocked", new Class[0]).invoke(progress, new Object[0]));
    assertEquals(new Integer(10), p.getMethod("getPreviousIndex", new Class[0]).invoke(progress, new Object[0]));
    assertEquals(new Integer(10), p.getMethod("getSlot", new Class[] {int.class}).invoke(progress, new Object[] {new Integer(0)}));
    assertEquals(new Integer(2000), p.getMethod("getTotalScore", new Class[0]).invoke(progress, new Object[0]));
    Object session = get(run, "DCCafeSudoku", "session");
    assertEquals(new Integer(2000), session.getClass().getField("baseTime").get(session));
    assertEquals(new Integer(0), get(run, "Sudoku", "inputMode"));
  }

  /**
   * Starts the game afresh in this JVM as a new run does: its classes loaded anew (so with the
   * statics a new run has) and the MIDlet made and started by MicroEmulator, whose in-memory
   * record stores stay. Returns the new run's class loader.
   */
  private static ClassLoader restart() throws Exception {
    // Loads from where the game's classes are, with the test's loader as parent for everything
    // else.
    ClassLoader run = new java.net.URLClassLoader(new java.net.URL[] {
        DCCafeSudoku.class.getProtectionDomain().getCodeSource().getLocation()}, PersistenceTest.class.getClassLoader()) {
      protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // findLoadedClass first, as defining the same name twice in one loader throws
        // LinkageError.
        Class c = findLoadedClass(name);
        // Only names without a package, the game's and the tests', are loaded anew; the emulator
        // and platform classes come from the parent, so the running emulator and its record stores
        // are shared.
        if (c == null && name.indexOf('.') < 0) {
          try {
            c = findClass(name);
          } catch (ClassNotFoundException e) {
            // not the game's: the tests'
          }
        }
        // A default-package name this loader cannot find, such as a test class, is left to the
        // parent.
        return c != null ? c : super.loadClass(name, resolve);
      }
    };
    Object emulator = org.microemu.MIDletBridge.getMicroEmulator();
    // startMidlet is not public, hence setAccessible.
    Method start = emulator.getClass().getDeclaredMethod("startMidlet", new Class[] {Class.class, org.microemu.MIDletAccess.class});
    start.setAccessible(true);
    start.invoke(emulator, new Object[] {run.loadClass("DCCafeSudoku"), null});
    return run;
  }

  /** A static field of the new run's class. */
  private static Object get(ClassLoader run, String c, String name) throws Exception {
    return field(run.loadClass(c), name).get(null);
  }

  private static void await(ClassLoader run, int state) throws Exception {
    // Up to 600 polls of 50 ms, 30 s.
    for (int i = 0; i < 600 && ((Integer) get(run, "DCCafeSudoku", "gameState")).intValue() != state; i++) {
      Emulator.sleep(50);
    }
    assertEquals(new Integer(state), get(run, "DCCafeSudoku", "gameState"));
    Emulator.sleep(300);
  }

  /** Presses and releases a key on the new run's canvas. */
  private static void key(ClassLoader run, int code) throws Exception {
    Object canvas = get(run, "AppMidlet", "canvas");
    String[] names = {"keyPressed", "keyReleased"};
    for (int i = 0; i < 2; i++) {
      // Unlike Emulator.call this looks only at the canvas's own class, so the key methods must be
      // declared there.
      Method m = canvas.getClass().getDeclaredMethod(names[i], new Class[] {int.class});
      m.setAccessible(true);
      m.invoke(canvas, new Object[] {new Integer(code)});
    }
  }
}
