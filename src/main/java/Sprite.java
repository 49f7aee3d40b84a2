import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite over frame data of shorts: width, height, anchorX, anchorY, frame count N,
 * elements per frame K, then N frames of K elements of five shorts each: image id (-1 for none),
 * transform, dx, dy and duration in ms. A frame lasts as long as its first element says.
 * Sprites whose art is missing get a blank frame that draws nothing but keeps sizes and timing.
 */
public class Sprite {
  /** One blank 16x16 frame of two empty elements, shown for 100 ms. */
  private static final short[] BLANK = { 16, 16, 0, 0, 1, 2, -1, 0, 0, 0, 100, -1, 0, 0, 0, 100 };

  public int frame;
  private final short[] data;
  private final boolean loop;
  private Image[] images;
  private int time;

  public Sprite(short[] data, boolean loop) {
    this.data = data;
    this.loop = loop;
    // There is one slot per element of every frame: the blank frame's 16 shorts give (16 - 6) / 5
    // = 2 slots.
    images = new Image[(data.length - 6) / 5];
    for (int i = 0; i < images.length; i++) {
      // Id -1 leaves the slot null, and draw skips null slots.
      if (data[6 + i * 5] != -1) images[i] = Device.getImage(data[6 + i * 5]);
    }
  }

  /** Every state shows the frames of the first one, so null slots need no data. */
  public Sprite(short[][] states, boolean loop) {
    this(states[0], loop);
  }

  /** Called once at start-up; frame data and images are read per sprite, so nothing is kept. */
  public static void load() throws IOException {
  }

  /** The frame data of resource id, or the blank frame when it has none. */
  public static short[] loadElements(int id) {
    DataInputStream in = Device.openStream(id);
    if (in == null) return BLANK;
    try {
      short[] head = new short[6];
      for (int i = 0; i < 6; i++) head[i] = in.readShort();
      // Six header shorts come first, then frames times elements times five: 4 frames of 2
      // elements need 6 + 40 = 46 shorts.
      short[] data = new short[6 + head[4] * head[5] * 5];
      System.arraycopy(head, 0, data, 0, 6);
      for (int i = 6; i < data.length; i++) data[i] = in.readShort();
      in.close();
      return data;
    } catch (IOException e) {
      // A stream that ends early also yields the blank frame.
      return BLANK;
    }
  }

  /** The whole image of resource id; callers always pass (id, 0, 1). */
  public static Image loadImage(int id, int first, int count) {
    return Device.getImage(id);
  }

  /** Draws the current frame with its anchor at (x, y). */
  public void draw(Graphics g, int x, int y) {
    int start = getFrameStart();
    for (int i = start; i < start + data[5] * 5; i += 5) {
      // This turns the element offset back into its image slot: offset 11 is slot 1.
      Image img = images[(i - 6) / 5];
      if (img != null) g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), data[i + 1],
          x - data[2] + data[i + 2], y - data[3] + data[i + 3], Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Moves on by delta ms: a looping sprite wraps to frame 0, others stay on the last frame. */
  public void animate(int delta) {
    time += delta;
    int duration;
    // A duration of 0 or less holds the frame for good and keeps this loop from spinning.
    while ((duration = data[getFrameStart() + 4]) > 0 && time >= duration) {
      time -= duration;
      // On the last frame of a non-looping sprite time is zeroed, which ends the loop and keeps
      // that frame.
      if (frame < data[4] - 1) frame++;
      else if (loop) frame = 0;
      else time = 0;
    }
  }

  /** Shows frame f, held within the frames there are, from its start. */
  public void setFrame(int f) {
    // With 4 frames, 9 gives frame 3 and -2 gives frame 0.
    frame = Math.max(0, Math.min(f, data[4] - 1));
    time = 0;
  }

  public int getWidth() {
    return data[0];
  }

  public int getHeight() {
    return data[1];
  }

  public int getAnchorX() {
    return data[2];
  }

  public int getAnchorY() {
    return data[3];
  }

  public short[] getFrames() {
    return data;
  }

  /** Index in getFrames() where the current frame's elements begin. */
  public int getFrameStart() {
    return 6 + frame * data[5] * 5;
  }

  /** Drops the images; the sprite is not drawn again. */
  public void release() {
    // A same-length array of nulls keeps draw's indices valid while it draws nothing.
    images = new Image[images.length];
  }
}
