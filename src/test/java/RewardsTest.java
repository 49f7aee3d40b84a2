import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The rewards screen of state 12, with the link of property 5. */
public class RewardsTest {
  /** What the headless phone reported; it reports every platform request there. */
  private static final StringBuffer reported = new StringBuffer();

  @BeforeClass
  public static void boot() throws Exception {
    MenuTest.toMainMenu();
    // The listener stays registered for the whole class and reported is never cleared, so a search
    // in it also finds text reported by an earlier test.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t) {
        reported.append(text);
      }
    });
  }

  @Test
  public void theMainMenuEntryOpensTheScreenAndBackReturns() throws Exception {
    MenuTest.toMainMenu();
    Emulator.key(MenuTest.DOWN);
    Emulator.key(MenuTest.DOWN);
    Emulator.key(MenuTest.FIRE);
    // Waits for state 12 to be entered before its screen values are read.
    Emulator.await(12, -1);
    assertEquals(20, Device.shown[0]);
    assertEquals("Open", Device.getKeyLabel(-6, 0)); // the key of the rewards and the trial link
    assertEquals(5, Device.shown[1]);
    Emulator.command(5);
    Emulator.await(3, 74);
  }

  /** Result 3 would end the running game, so here the screen is driven directly, as state 12 does. */
  @Test
  public void fireOpensTheLinkAndAsksToExit() {
    for (int step = 0; step < 7; step++) {
      Rewards.prepare(step);
    }
    Rewards.reset();
    assertEquals("the first update only shows the screen", 0, Rewards.update(40));
    Rewards.pointerPressed(MenuTest.FIRE, 0);
    assertEquals(3, Rewards.update(40));
    String url = Device.getProperty(5);
    // Polls at most 100 times 20 ms, about two seconds, because the request reaches the listener
    // only some time after update returns.
    for (int i = 0; i < 100 && reported.toString().indexOf(url) < 0; i++) {
      Emulator.sleep(20);
    }
    assertTrue("the phone was asked to open " + url, reported.toString().indexOf(url) >= 0);
  }
}
