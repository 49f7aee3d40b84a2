import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cafe map's wardrobe (item panels 11 to 15) and the quiz about another player met in the cafe. */
public class CafeTest {
  /**
   * The digit key 2 moves up, as Device.mapKey maps key code -1 to it.
   */
  static final int UP = '2';

  private static Dialog panel(int screen) throws Exception {
    return ((Dialog[]) Emulator.get(Config.class, "panels", DCCafeSudoku.config))[screen];
  }

  /** The row of the panel that reports id. */
  private static int row(Dialog d, int id) throws Exception {
    int[] kinds = (int[]) Emulator.get(Dialog.class, "kinds", d);
    int[] ids = (int[]) Emulator.get(Dialog.class, "ids", d);
    for (int r = 0; r < ids.length; r++) {
      // Rows of kind -1 report nothing and are skipped. A result of -1 means no row reports id.
      if (kinds[r] != -1 && ids[r] == id) {
        return r;
      }
    }
    return -1;
  }

  private static Object icon(Dialog d, int row) throws Exception {
    return ((Sprite[]) Emulator.get(Dialog.class, "icons", d))[row];
  }

  /**
   * A returning player on the cafe map, focus on point 0 (as every test here leaves it); canExit is
   * what loading sets for a player whose progress was already unlocked.
   */
  private static void toMap() throws Exception {
    MenuTest.toMainMenu();
    DCCafeSudoku.progress.setUnlocked(true);
    DCCafeSudoku.config.canExit = true;
    Config.showBonus = false;
    // DOWN then FIRE from the main menu enters the cafe map.
    Emulator.key(MenuTest.DOWN);
    Emulator.key(MenuTest.FIRE);
    Emulator.await(3, 1001);
  }

  @Test
  public void theWardrobeWearsAnOwnedItemAndRefusesALockedOne() throws Exception {
    toMap();
    Emulator.key(UP);
    Emulator.key(MenuTest.FIRE);
    Emulator.await(3, 11);
    // Drinks (slot kind 0) of a new player: "No drink" (item 0) worn, the glass of water (item 5)
    // owned, the cup of tea (item 10) not yet earned.
    PlayerProgress me = DCCafeSudoku.progress;
    assertEquals(5, me.getPreviousIndex());
    assertEquals(0, me.getSlot(0));
    Dialog drinks = panel(11);
    int worn = row(drinks, 0), water = row(drinks, 5), tea = row(drinks, 10);
    assertEquals(worn, drinks.selected);
    // Only the worn item's row carries an icon.
    assertNotNull(icon(drinks, worn));
    assertNull(icon(drinks, water));

    Emulator.key(MenuTest.DOWN);
    Emulator.key(MenuTest.FIRE);
    // Wearing is not instant, so up to 5 s are allowed.
    for (int i = 0; i < 100 && me.getSlot(0) != 5; i++) {
      Emulator.sleep(50);
    }
    assertEquals(5, me.getSlot(0));
    assertNull(icon(drinks, worn));
    // The worn item's row now shows sprite 240.
    assertEquals(Config.sprites[240], icon(drinks, water));

    // Tea's row is right below water's, so one DOWN reaches it.
    assertEquals(tea, water + 1);
    Emulator.key(MenuTest.DOWN);
    Emulator.key(MenuTest.FIRE);
    Emulator.await(3, 104); // "Locked"; back returns to the drinks
    assertEquals(5, me.getSlot(0));
    Emulator.command(5);
    Emulator.await(3, 11);
    // The refused item leaves the worn one and its icon as they were.
    assertEquals(5, me.getSlot(0));
    assertEquals(Config.sprites[240], icon(drinks, water));

    Emulator.command(10); // the player walks back to the map, focus 0
    Emulator.await(3, 1001);
    // The command on the second soft key leads from the map to the main menu.
    Emulator.command(Device.shown[1]);
    Emulator.await(3, 74);
  }

  /** Answers the question shown on screen 5 about player p, right or wrong, and waits for the verdict. */
  private static void answer(PlayerProgress p, boolean right) throws Exception {
    // The hint type names the flag asked about. A flag of 1 means the true answer is Yes.
    int truth = p.getFlag(((Integer) Emulator.get(Config.class, "hintType", DCCafeSudoku.config)).intValue());
    // Yes is command 2 and No is 7. The verdict is screen 3 when right and 4 when wrong.
    Emulator.command((truth == 1) == right ? 2 : 7); // Yes : No
    Emulator.await(3, right ? 3 : 4);
  }

  @Test
  public void theQuizAboutAnotherPlayerPaysForTheRightAnswersOnly() throws Exception {
    MenuTest.toMainMenu();
    // The loaded cafe becomes a joined one (named), its player 1 Ann.
    Stage cafe = DCCafeSudoku.session;
    PlayerProgress ann = cafe.getProgress(1);
    // A name makes hasSlots true. The finally block sets it back to null, so later tests see the
    // local cafe.
    cafe.currentName = "Cafe";
    ann.profileName = "Ann";
    try {
      toMap();
      Emulator.key(MenuTest.DOWN); // focus 1: visit the players
      Emulator.key(MenuTest.FIRE);
      Emulator.await(3, 1002);
      Emulator.key(MenuTest.RIGHT); // from the own player to Ann, then the camera goes to her
      Emulator.key(MenuTest.FIRE);
      Emulator.await(3, 0);
      assertEquals("Ann", Emulator.get(Dialog.class, "title", panel(0)));
      PlayerProgress me = DCCafeSudoku.progress;
      int time = me.timeSpent;
      int moves = me.moves;

      Emulator.command(2); // start the quiz
      Emulator.await(3, 5);
      answer(ann, true);
      // Next: a question about the player's own answers, one not yet given, then Ann's next.
      Emulator.command(12);
      Emulator.await(3, 6);
      int own = ((Integer) Emulator.get(Config.class, "hintType", DCCafeSudoku.config)).intValue();
      // Hint types 5 and above ask about the player's own answers.
      assertTrue(own >= 5);
      assertFalse(me.isFlagSet(own));
      Emulator.command(7);
      Emulator.sleep(500);
      Emulator.command(7); // pressed again while the answer shows: no effect
      Emulator.await(3, 5);
      // The No answer is stored as flag 2, and the repeated press did not change it.
      assertEquals(2, me.getFlag(own));
      answer(ann, false);
      Emulator.command(28); // end the round
      Emulator.await(3, 2);
      assertEquals("You got 1 answer right.", ((String[]) Emulator.get(Dialog.class, "texts", panel(2)))[0]);
      Emulator.command(1);
      Emulator.await(3, 1002);
      // Only the one right answer pays: 25 to timeSpent and 1 to moves.
      assertEquals(time + 25, me.timeSpent);
      assertEquals(moves + 1, me.moves);

      Emulator.command(5); // back to the map on point 1, then point 0 and the main menu
      Emulator.await(3, 1001);
      Emulator.key(UP);
      Emulator.sleep(300);
      Emulator.command(Device.shown[1]);
      Emulator.await(3, 74);
    } finally {
      cafe.currentName = null;
    }
  }
}
