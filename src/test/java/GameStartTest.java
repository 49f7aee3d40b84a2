import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Starts the game as a user does: through the trial notice and the sound menu into the cafe. */
public class GameStartTest {
  @Test
  public void leftSoftKeysPassTheTrialNoticeAndTheSoundMenuToTheCafe() throws Exception {
    Emulator.start();
    Emulator.await(56, -1);
    assertEquals(1, Device.shown[0]);
    // The left soft key (-6) takes state 56 to 5, then 5 to 3.
    Emulator.key(-6);
    Emulator.await(5, -1);
    Emulator.key(-6);
    Emulator.await(3, -1);
    assertEquals(3, Device.getAudioState());
  }
}
