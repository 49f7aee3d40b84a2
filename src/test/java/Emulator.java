import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test harness: boots MicroEmulator headless in this JVM with the game, the JAD properties of the
 * build and in-memory record stores, once per JVM. The system class loader is used, so the tests see
 * the same statics as the running MIDlet.
 */
public final class Emulator {
  private static boolean booted;

  private Emulator() {}

  /** Starts the game once and waits until the MIDlet instance exists. */
  public static synchronized void start() {
    if (booted) {
      return;
    }
    booted = true;
    String jad = System.getProperty("jad", "target/DCCafeSudoku.jad");
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "DCCafeSudoku"});
    for (int i = 0; i < 200 && AppMidlet.getInstance() == null; i++) {
      sleep(50);
    }
    if (AppMidlet.getInstance() == null) {
      throw new IllegalStateException("the MIDlet did not start");
    }
  }

  /** Presses and releases a key on the displayed canvas, as the device's event thread does. */
  public static void key(int keyCode) {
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
      Thread.currentThread().interrupt();
    }
  }

  private static void call(String name, int keyCode) {
    Displayable d = Display.getDisplay(AppMidlet.getInstance()).getCurrent();
    for (Class c = d.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(name, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(d, new Object[] {new Integer(keyCode)});
        return;
      } catch (NoSuchMethodException e) {
        // look in the superclass
      } catch (Exception e) {
        throw new IllegalStateException(e.toString());
      }
    }
  }
}
