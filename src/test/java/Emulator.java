import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test harness: boots MicroEmulator headless in this JVM with the game, the JAD properties of the
 * build and in-memory record stores, once per JVM. The system class loader is used, so the tests see
 * the same statics as the running MIDlet.
 */
public final class Emulator {
  /**
   * Set before booting, so a start that throws is not tried again; later calls return at once.
   */
  private static boolean booted;

  private Emulator() {}

  /** Starts the game once and waits until the MIDlet instance exists. */
  public static synchronized void start() {
    if (booted) {
      return;
    }
    booted = true;
    String jad = System.getProperty("jad", "target/DCCafeSudoku.jad");
    // The MIDlet may not exist yet when main returns, so the loop below waits for it.
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "DCCafeSudoku"});
    // Up to 200 polls of 50 ms, 10 s.
    for (int i = 0; i < 200 && AppMidlet.getInstance() == null; i++) {
      sleep(50);
    }
    if (AppMidlet.getInstance() == null) {
      throw new IllegalStateException("the MIDlet did not start");
    }
  }

  /**
   * Starts the game once with some JAD attributes replaced, each given as "Name: value" (a copy of
   * the build's JAD is written beside it).
   */
  public static synchronized void start(String[] attributes) throws java.io.IOException {
    java.io.File jad = new java.io.File(System.getProperty("jad", "target/DCCafeSudoku.jad"));
    StringBuffer out = new StringBuffer();
    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(jad));
    for (String line; (line = in.readLine()) != null;) {
      boolean replaced = false;
      for (int i = 0; i < attributes.length; i++) {
        // The prefix keeps the colon: "Name: x" replaces a line "Name: ..." but not "Names: ...".
        replaced |= line.startsWith(attributes[i].substring(0, attributes[i].indexOf(':') + 1));
      }
      if (!replaced) {
        out.append(line).append('\n');
      }
    }
    in.close();
    // Replacements go at the end, in the order given.
    for (int i = 0; i < attributes.length; i++) {
      out.append(attributes[i]).append('\n');
    }
    java.io.File copy = java.io.File.createTempFile("test", ".jad", jad.getParentFile());
    copy.deleteOnExit();
    java.io.FileWriter w = new java.io.FileWriter(copy);
    w.write(out.toString());
    w.close();
    // Only the first start of the JVM reads this; once booted, start() returns and the attributes
    // have no effect.
    System.setProperty("jad", copy.getPath());
    start();
  }

  /** DCCafeSudoku's game state. */
  public static int state() throws Exception {
    java.lang.reflect.Field f = DCCafeSudoku.class.getDeclaredField("gameState");
    f.setAccessible(true);
    return f.getInt(null);
  }

  /** Whether the game is in the state and on the menu screen (-1: any). */
  public static boolean at(int state, int screen) throws Exception {
    // A screen of -1 matches any screen.
    return state() == state && (screen == -1 || DCCafeSudoku.config.currentScreen == screen);
  }

  /** Waits for the game state and the menu screen (-1: any), then lets the screen settle. */
  public static void await(int state, int screen) throws Exception {
    // Up to 600 polls of 50 ms, 30 s; the asserts then report the state actually reached.
    for (int i = 0; i < 600 && !at(state, screen); i++) {
      sleep(50);
    }
    org.junit.Assert.assertEquals(state, state());
    if (screen != -1) {
      org.junit.Assert.assertEquals(screen, DCCafeSudoku.config.currentScreen);
    }
    sleep(300);
  }

  /** Field name of class c read from o (null for a static field). */
  public static Object get(Class c, String name, Object o) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** Sets static field name of class c. */
  public static void set(Class c, String name, Object value) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** The panel on the game's menu screen. */
  public static Dialog panel() throws Exception {
    return ((Dialog[]) get(Config.class, "panels", DCCafeSudoku.config))[DCCafeSudoku.config.currentScreen];
  }

  /** Fires the row of the panel shown that reports id. */
  public static void choose(int id) throws Exception {
    // If several rows report id the last is selected; if none does, '5' fires the row already
    // selected.
    int[] ids = (int[]) get(Dialog.class, "ids", panel());
    for (int row = 0; row < ids.length; row++) {
      if (ids[row] == id) {
        panel().setSelection(row);
      }
    }
    key('5');
  }

  /** Fires point index of the map. */
  public static void point(int index) throws Exception {
    java.lang.reflect.Field f = Config.class.getDeclaredField("focusIndex");
    f.setAccessible(true);
    f.setInt(DCCafeSudoku.config, index);
    key('5');
  }

  /** Presses and releases a key on the displayed canvas, as the device's event thread does. */
  public static void key(int keyCode) {
    // Called on the test thread, one after the other, not queued on the event thread.
    call("keyPressed", keyCode);
    call("keyReleased", keyCode);
  }

  /** Fires a soft-key command the way the game's canvas reports it. */
  public static void command(int cmd) {
    ((DCCafeSudoku) AppMidlet.getInstance()).onKeyEvent(cmd, 3);
  }

  /** Waits for the given number of milliseconds. */
  public static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching the exception cleared.
      Thread.currentThread().interrupt();
    }
  }

  private static void call(String name, int keyCode) {
    Displayable d = Display.getDisplay(AppMidlet.getInstance()).getCurrent();
    // getDeclaredMethod searches one class only, so the key method is looked for up the
    // superclasses; if none has it, the key is silently dropped.
    for (Class c = d.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(name, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(d, new Object[] {new Integer(keyCode)});
        return;
      } catch (NoSuchMethodException e) {
        // look in the superclass
      } catch (Exception e) {
        // Errors from the key handler arrive wrapped; only their text is kept.
        throw new IllegalStateException(e.toString());
      }
    }
  }
}
