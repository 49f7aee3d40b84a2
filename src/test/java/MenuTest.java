import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The cafe menu, driven by keys through the running game, as DCCafeSudoku drives Config. */
public class MenuTest {
  static final int LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

  static int state() throws Exception {
    Field f = DCCafeSudoku.class.getDeclaredField("gameState");
    f.setAccessible(true);
    return f.getInt(null);
  }

  /** Waits for the game state and the menu screen (-1: any), then lets the screen settle. */
  static void await(int state, int screen) throws Exception {
    for (int i = 0; i < 600 && !at(state, screen); i++) {
      Emulator.sleep(50);
    }
    assertEquals(state, state());
    if (screen != -1) {
      assertEquals(screen, DCCafeSudoku.config.currentScreen);
    }
    Emulator.sleep(300);
  }

  private static boolean at(int state, int screen) throws Exception {
    return state() == state && (screen == -1 || DCCafeSudoku.config.currentScreen == screen);
  }

  /** Starts the game if needed and brings it to main menu 74: OK on the trial notice, Yes to sound. */
  static void toMainMenu() throws Exception {
    Emulator.start();
    for (int i = 0; i < 600 && !at(3, 74); i++) {
      if (i % 10 == 0 && (state() == 56 || state() == 5)) {
        Emulator.key(-6);
      }
      Emulator.sleep(50);
    }
    await(3, 74);
  }

  private static void back() {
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
    await(3, 1001);

    Emulator.key(RIGHT);
    Emulator.key(FIRE);
    await(3, 85);
    back();
    await(3, 1001);
    Emulator.key(RIGHT);
    Emulator.key(FIRE);
    await(3, 45);
    back();
    await(3, 1001);
    Emulator.key(LEFT);
    Emulator.key(FIRE);
    await(3, 85);
    back();
    await(3, 1001);
    Emulator.key(LEFT);
    Emulator.key(FIRE);
    await(9, -1);
    back();
    await(3, 1001);
    back();
    await(3, 74);
  }
}
