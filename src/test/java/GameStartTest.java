import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Starts the game as a user does: through the trial notice and the sound menu into the cafe. */
public class GameStartTest {
  private static int state() throws Exception {
    Field f = DCCafeSudoku.class.getDeclaredField("gameState");
    f.setAccessible(true);
    return f.getInt(null);
  }

  private static void await(int state) throws Exception {
    for (int i = 0; i < 600 && state() != state; i++) {
      Emulator.sleep(50);
    }
    assertEquals(state, state());
    Emulator.sleep(400);
  }

  @Test
  public void leftSoftKeysPassTheTrialNoticeAndTheSoundMenuToTheCafe() throws Exception {
    Emulator.start();
    await(56);
    assertEquals(1, Device.shown[0]);
    Emulator.key(-6);
    await(5);
    Emulator.key(-6);
    await(3);
    assertEquals(3, Device.getAudioState());
  }
}
