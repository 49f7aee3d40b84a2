import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The rewards screen of state 12, driven as DCCafeSudoku drives it. Result 3 would end the running
 * game, so the screen is driven directly rather than through the menu.
 */
public class RewardsTest {
  /** What the headless phone reported; it reports every platform request there. */
  private static final StringBuffer reported = new StringBuffer();

  @BeforeClass
  public static void boot() {
    Emulator.start();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t) {
        reported.append(text);
      }
    });
  }

  /** Builds the screen in the seven loading steps and enters it as state 12 does. */
  private static void enter() {
    for (int step = 0; step < 7; step++) {
      Rewards.prepare(step);
    }
    Rewards.reset();
    assertEquals("the first update only shows the screen", 0, Rewards.update(40));
  }

  @Test
  public void fireOpensThePropertyFiveLinkAndExits() {
    enter();
    Rewards.pointerPressed('5', 0);
    assertEquals(3, Rewards.update(40));
    String url = Device.getProperty(5);
    for (int i = 0; i < 100 && reported.toString().indexOf(url) < 0; i++) {
      Emulator.sleep(20);
    }
    assertTrue("the phone was asked to open " + url, reported.toString().indexOf(url) >= 0);
  }

  @Test
  public void backReturnsToTheMenu() {
    enter();
    Rewards.pointerPressed(5, 3);
    assertEquals(2, Rewards.update(40));
  }
}
