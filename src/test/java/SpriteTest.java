import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpriteTest {
  /** Three frames of one blank element each, at dx 1, 3, 5, lasting 100, 200 and 300 ms. */
  private static short[] frames() {
    return new short[] { 16, 16, 8, 16, 3, 1, -1, 0, 1, 2, 100, -1, 0, 3, 4, 200, -1, 0, 5, 6, 300 };
  }

  @Test
  public void setFrameClampsAndFrameStartPointsAtThatFrame() {
    Sprite s = new Sprite(frames(), false);
    s.setFrame(7);
    assertEquals(2, s.frame);
    assertEquals(5, s.getFrames()[s.getFrameStart() + 2]);
    s.setFrame(-1);
    assertEquals(0, s.frame);
    assertEquals(1, s.getFrames()[s.getFrameStart() + 2]);
  }

  @Test
  public void loopingSpriteAdvancesByFrameDurationAndWraps() {
    Sprite s = new Sprite(frames(), true);
    s.animate(99);
    assertEquals(0, s.frame);
    s.animate(1);
    assertEquals(1, s.frame);
    s.animate(500);
    assertEquals(0, s.frame);
  }

  @Test
  public void nonLoopingSpriteStopsOnTheLastFrame() {
    Sprite s = new Sprite(frames(), false);
    s.animate(10000);
    assertEquals(2, s.frame);
    s.animate(100);
    assertEquals(2, s.frame);
  }
}
