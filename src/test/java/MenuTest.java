import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cafe menu, driven by keys through the running game, as DCCafeSudoku drives Config. */
public class MenuTest {
  /**
   * Digit characters, the same codes DialogTest names UP, LEFT, FIRE and DOWN.
   */
  static final int LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

  /** Starts the game if needed and brings it to main menu 74: OK on the trial notice, Yes to sound. */
  static void toMainMenu() throws Exception {
    Emulator.start();
    // Up to 30 s; the left soft key is pressed only on every tenth poll, about every 0.5 s, and
    // only in states 56 and 5.
    for (int i = 0; i < 600 && !Emulator.at(3, 74); i++) {
      if (i % 10 == 0 && (Emulator.state() == 56 || Emulator.state() == 5)) {
        Emulator.key(-6);
      }
      Emulator.sleep(50);
    }
    Emulator.await(3, 74);
  }

  private static void back() {
    // Fires whatever command is on the right soft key, so back follows the screen shown.
    Emulator.command(Device.shown[1]);
  }

  @Test
  public void leftAndRightMoveTheMenuBarAndFireOpensEachPointsScreen() throws Exception {
    toMainMenu();
    // A returning player: with progress unlocked and the passcode offer made, the map entry opens
    // the map and its points open their own screens.
    DCCafeSudoku.progress.setUnlocked(true);
    Config.showBonus = false;
    Emulator.key(DOWN);
    Emulator.key(FIRE);
    Emulator.await(3, 1001);

    Emulator.key(RIGHT);
    Emulator.key(FIRE);
    Emulator.await(3, 85);
    back();
    Emulator.await(3, 1001);
    Emulator.key(RIGHT);
    Emulator.key(FIRE);
    Emulator.await(3, 45);
    back();
    Emulator.await(3, 1001);
    Emulator.key(LEFT);
    Emulator.key(FIRE);
    Emulator.await(3, 85);
    back();
    Emulator.await(3, 1001);
    Emulator.key(LEFT);
    Emulator.key(FIRE);
    Emulator.await(9, -1);
    back();
    Emulator.await(3, 1001);
    back();
    Emulator.await(3, 74);
  }

  @Test
  public void aTipWithAnActionShowsItAndContinueEachOnItsOwnSoftKey() throws Exception {
    toMainMenu();
    DCCafeSudoku.progress.setUnlocked(true);
    Config.showBonus = false;
    DCCafeSudoku.hotChanged = true; // news of the last sync, with the label of its link
    DCCafeSudoku.hotCode = "News";
    DCCafeSudoku.hotLinkLabel = "Visit";
    Emulator.key(DOWN);
    Emulator.key(FIRE);
    Emulator.await(3, 1001);
    DCCafeSudoku.config.nextScreen = 1000; // the scene the cafe opens on once loaded, with its tip
    Emulator.await(3, 8);
    // -1 on the left soft key means no command yet; up to 5 s.
    for (int i = 0; i < 100 && Device.shown[0] == -1; i++) {
      Emulator.sleep(50); // the camera moves to the player before the bubble opens
    }
    assertEquals("Visit", Device.getKeyLabel(-6, 0));
    assertEquals(14, Device.shown[1]); // Continue
    // The right soft key (-7), which holds Continue.
    Emulator.key(-7);
    Emulator.await(3, 1001);
    back();
    Emulator.await(3, 74);
  }
}
