import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the application midlet: a full-screen canvas with a soft-key bar at the bottom, and a
 * loop thread that runs the frames. Key and lifecycle events are queued by the UI thread and handed
 * to the game by the loop, before its tick, so the game is only driven from one thread.
 */
public abstract class AppMidlet extends MIDlet implements Runnable {
  /** Milliseconds one frame takes at least. */
  private static final int FRAME = 40;

  private static AppMidlet instance;
  static Canvas canvas;
  /** The displayable last put on the display. */
  private static Displayable current;
  /** Queued {keyCode, event}; event -1 is a lifecycle event keyCode. */
  static Vector events = new Vector();
  /** Set by the game to end the app at the end of the frame. */
  public boolean exitRequested;
  private Thread loop;
  private boolean paused;
  private long frameStart;
  private int elapsed;

  public static AppMidlet getInstance() {
    return instance;
  }

  public abstract Dialog newDialog();

  /** keyCode with event 0 press, 1 release, 2 repeat; or command keyCode with event 3. */
  public abstract void onKeyEvent(int keyCode, int event);

  /** 2 start-up, 1 hidden, 0 shown again, 5 the trial is over. */
  public abstract void onEvent(int event);

  public abstract void tick(int delta);

  public abstract void paint(Graphics g);

  /**
   * startApp runs again after every pauseApp. Only the first call builds the canvas and starts the
   * loop; later calls only resume.
   */
  protected void startApp() {
    if (instance == null) {
      instance = this;
      canvas = new Surface();
      show(canvas);
      loop = new Thread(this);
      loop.start();
    }
    resume();
  }

  protected void pauseApp() {
    pause();
  }

  /** Ends the app. */
  protected void destroyApp(boolean unconditional) {
    // destroyApp clears loop, so the frame loop ends and a second call does nothing.
    if (loop != null) {
      loop = null;
      pauseAudio();
      notifyDestroyed();
    }
  }

  private void pause() {
    // Repeated pauseApp and hideNotify calls queue only one hidden event until the app is resumed.
    if (!paused) events.addElement(new int[] {1, -1});
    paused = true;
  }

  private void resume() {
    if (paused) events.addElement(new int[] {0, -1});
    paused = false;
  }

  public void run() {
    onEvent(2);
    flush();
    while (loop != null) {
      // frameStart was reset at the start of the previous frame, so this is that frame's full
      // length. On the first pass it counts from the flush after the start-up event, so start-up
      // loading is not counted.
      elapsed = (int) (System.currentTimeMillis() - frameStart);
      flush();
      // Every queued event reaches the game before tick, and only on this thread. The UI thread
      // only appends, so index 0 stays the oldest event.
      while (!events.isEmpty()) {
        int[] e = (int[]) events.elementAt(0);
        events.removeElementAt(0);
        if (e[1] == -1) {
          onEvent(e[0]);
        } else {
          Device.lastKey = e[0];
          Device.lastKeyType = e[1];
          onKeyEvent(e[0], e[1]);
        }
      }
      tick(elapsed);
      if (Device.trial != null) Device.trial.tick(elapsed);
      canvas.repaint();
      canvas.serviceRepaints();
      // The loop ends after this frame's sleep, because loop is now null.
      if (exitRequested) destroyApp(true);
      try {
        // Waits at least 10 ms even when the frame overran. A 25 ms frame sleeps 15 ms; a 60 ms
        // frame sleeps 10 ms.
        Thread.sleep(Math.max(10, FRAME - (System.currentTimeMillis() - frameStart)));
      } catch (InterruptedException e) {
        // next frame
      }
    }
  }

  /** Milliseconds between the last two frames. */
  public int getElapsed() {
    return elapsed;
  }

  /** Restarts the frame clock, so time spent loading does not count as a frame. */
  public void flush() {
    frameStart = System.currentTimeMillis();
  }

  /** Stops the music. */
  public static void pauseAudio() {
    try {
      if (Device.music != null) Device.music.stop();
    } catch (Exception e) {
      // already stopped
    }
  }

  /** Asks the phone to open url. */
  public static void openUrl(String url) {
    try {
      instance.platformRequest(url);
    } catch (Exception e) {
      // the phone cannot open it
    }
  }

  public static void show(Displayable d) {
    current = d;
    Display.getDisplay(instance).setCurrent(d);
  }

  /** Puts the canvas back once a native screen has given the display up (Device.setSoftKeys). */
  public static void checkDisplay() {
    if (Device.softKeys && current != canvas) show(canvas);
  }

  /** The game's canvas: the game's picture with the soft-key bar over its bottom. */
  private final class Surface extends Canvas {
    Surface() {
      setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
      AppMidlet.this.paint(g);
      // The bar is drawn only while at least one soft key shows a command.
      if (Device.shown[0] == -1 && Device.shown[1] == -1) return;
      int h = Device.getFontHeight();
      int y = getHeight() - h;
      // Resets any clip the game's paint left, so the bar is always drawn in full.
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.fillRect(0, y, getWidth(), h);
      g.setColor(0xFFFFFF);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      for (int side = 0; side < 2; side++) {
        int cmd = Device.shown[side];
        if (cmd == -1) continue;
        int x = side == 0 ? 2 : getWidth() - 2;
        int anchor = side == 0 ? Graphics.LEFT : Graphics.RIGHT;
        Image icon = Device.icons[cmd];
        if (icon != null) {
          g.drawImage(icon, x, y + h / 2, anchor | Graphics.VCENTER);
          // An icon pushes the label inward: the left label starts right of its icon, and the
          // right label ends left of its icon.
          x += side == 0 ? icon.getWidth() + 2 : -icon.getWidth() - 2;
        }
        if (Device.labels[cmd] != null) g.drawString(Device.labels[cmd], x, y, anchor | Graphics.TOP);
      }
    }

    /**
     * Soft keys -6 (left) and -7 (right) never reach the game as keys. A press on an empty soft
     * key is dropped.
     */
    protected void keyPressed(int keyCode) {
      // The soft keys send the command they show.
      int side = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
      if (side == -1) events.addElement(new int[] {keyCode, 0});
      else if (Device.shown[side] != -1) events.addElement(new int[] {Device.shown[side], 3});
    }

    /**
     * Soft-key releases and repeats are dropped, matching presses that were sent as commands.
     */
    protected void keyReleased(int keyCode) {
      if (keyCode != -6 && keyCode != -7) events.addElement(new int[] {keyCode, 1});
    }

    protected void keyRepeated(int keyCode) {
      if (keyCode != -6 && keyCode != -7) events.addElement(new int[] {keyCode, 2});
    }

    protected void hideNotify() {
      // While a native screen such as a TextBox holds the display, current is not the canvas, so
      // hiding the canvas does not pause the game.
      if (current == this) pause();
    }

    protected void showNotify() {
      resume();
    }
  }
}
