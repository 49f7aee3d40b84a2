import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The trial as the game joins it, with a shorter limit and one start: the start counted in the "pc"
 * record, the intro, the time limit run down by the loop's tick, the expired screen and its finish,
 * and the next start landing on the expired screen.
 */
public class TrialTest {
  @Test
  public void startsAreCountedAndTheTimeLimitEndsInTheExpiredScreenWhoseExitEndsTheGame() throws Exception {
    // The JAD lines cut the limit to two seconds and allow only one start.
    Emulator.start(new String[] {"DChoc-Trial-Seconds: 2", "DChoc-Trial-Starts: 1"});
    Emulator.await(56, -1);
    // The first byte of the "pc" record counts the starts: 1 after this first run.
    assertEquals(1, Device.readRecord("pc")[0]);
    // the intro: only OK, which goes on to the sound menu and starts the play time
    assertEquals(1, Device.shown[0]);
    assertEquals(-1, Device.shown[1]);
    Emulator.key('5');
    Emulator.await(5, -1);
    Emulator.await(56, -1);
    // the loop's tick ran the two seconds down: the expired screen offers only Exit
    assertEquals(-1, Device.shown[0]);
    assertEquals(6, Device.shown[1]);
    Emulator.key('5');
    // The key press on the expired screen does not leave state 56.
    Emulator.sleep(300);
    assertEquals(56, Emulator.state());
    // Exit calls destroyApp: the loop stops; MicroEmulator shows its launcher (it would only call
    // System.exit when started with --quit), so this JVM goes on.
    Emulator.key(-7);
    // Polls at most 100 times 50 ms, about five seconds, for the loop field to become null.
    for (int i = 0; i < 100 && Emulator.get(AppMidlet.class, "loop", AppMidlet.getInstance()) != null; i++) {
      Emulator.sleep(50);
    }
    assertNull(Emulator.get(AppMidlet.class, "loop", AppMidlet.getInstance()));

    // The next start makes its controller afresh, as Device does in a new run.
    Device.trial = null;
    TrialController next = Device.createTrialController();
    assertEquals(2, Device.readRecord("pc")[0]);
    assertTrue(next.enterMode(2));
    next.update(40);
    assertEquals(-1, Device.shown[0]);
    assertEquals(6, Device.shown[1]);
  }
}
