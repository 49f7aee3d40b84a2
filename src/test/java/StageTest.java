/*
 * Tests Stage and PlayerProgress against fixed numbers: time thresholds per level, the data record
 * written by writeTo and read by readFrom, where players and menu points sit on the loaded map,
 * and how play time adds up to items. The tests share the static DCCafeSudoku.gameMode and
 * DCCafeSudoku.progress, so the first test puts gameMode back and the map test creates progress
 * only when none exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class StageTest {
  @Test
  public void starThresholdsFollowTheCostTableOfTheCafe() {
    Stage local = new Stage(0);
    // At 2699 a retry is not yet possible; one more unit reaches 2700, which equals getTimeLeft at
    // level 0, and canRetry turns true.
    local.addTime(2699);
    assertEquals(0, local.getFloor());
    assertEquals(2700, local.getTimeLeft());
    assertEquals(1, local.getLives());
    assertFalse(local.canRetry());
    local.addTime(1);
    assertTrue(local.canRetry());
    // Setting level directly moves the floor up to the old threshold (2700), so the 2700 already
    // added no longer allows a retry.
    local.level = 2;
    assertEquals(2700, local.getFloor());
    assertEquals(7200, local.getTimeLeft());
    assertFalse(local.canRetry());
    local.level = 5;
    assertTrue(local.isGuest());
    assertEquals(23900, local.getTimeLeft());

    int mode = DCCafeSudoku.gameMode;
    Stage online = new Stage("Cafe", 0);
    // An online cafe's threshold depends on the game mode: mode 0 gives 28500 and mode 1 gives
    // 2700.
    DCCafeSudoku.gameMode = 0;
    assertEquals(28500, online.getTimeLeft());
    DCCafeSudoku.gameMode = 1;
    assertEquals(2700, online.getTimeLeft());
    // Restores the mode so later tests see the value they started with.
    DCCafeSudoku.gameMode = mode;
  }

  @Test
  public void cafeAndItsMembersSurviveTheDataRecord() throws IOException {
    Stage cafe = new Stage("Cafe", 0);
    cafe.baseTime = 30000;
    cafe.level = 2;
    cafe.hintCount = 3;
    cafe.playerLabel = "K7Q2";
    cafe.resize(2);
    cafe.getProgress(1).profileName = "Ann";
    Stage back = new Stage("Cafe", 0);
    back.readFrom(roundTrip(cafe));
    assertEquals(30000, back.baseTime);
    assertEquals(2, back.level);
    assertEquals(3, back.hintCount);
    assertEquals("K7Q2", back.playerLabel);
    assertEquals(2, back.count);
    assertEquals("Ann", back.getName(1));
    // Members read back point to the Stage they were read into.
    assertSame(back, back.getProgress(1).stage);

    // The unnamed guests of a local cafe are not written; the cafe read into keeps its own.
    Stage local = new Stage(3);
    local.baseTime = 5;
    // Stage(1) starts with count 2; since local's unnamed guests are not written, that count stays
    // after reading.
    Stage again = new Stage(1);
    again.readFrom(roundTrip(local));
    assertEquals(5, again.baseTime);
    assertEquals(2, again.count);
  }

  @Test
  public void mapSeatsEveryPlayerAndHoldsTheMenuPoints() {
    // Player 0 is the game's own player; a running game keeps its player and sprites.
    if (DCCafeSudoku.progress == null) {
      DCCafeSudoku.progress = new PlayerProgress("Me", 0, false);
    }
    Stage cafe = new Stage(5);
    cafe.load(Config.sprites, null);
    int w = cafe.mapWidth * 24;
    int h = cafe.mapHeight * 12;
    for (int i = 0; i < cafe.count; i++) {
      assertTrue(cafe.getScreenX(i) > 0 && cafe.getScreenX(i) < w && cafe.getScreenY(i) < h);
      for (int j = 0; j < i; j++) {
        assertTrue(cafe.getProgress(i).hintCount != cafe.getProgress(j).hintCount);
      }
    }
    assertFalse(cafe.isPaused(0));
    assertTrue(cafe.isPaused(1));
    // For the first five entries focus[i] equals i, so the pairwise check through getX(i) compares
    // those same points.
    int[] focus = {0, 1, 2, 3, 4, 8, 10, 11};
    for (int i = 0; i < focus.length; i++) {
      assertTrue(cafe.getX(focus[i]) > 0 && cafe.getX(focus[i]) < w);
      assertTrue(cafe.getY(focus[i]) > 0 && cafe.getY(focus[i]) < h);
      for (int j = 0; j < i && i < 5; j++) {
        assertTrue(cafe.getX(i) != cafe.getX(j) || cafe.getY(i) != cafe.getY(j));
      }
    }
    for (int i = 0; i < 110; i++) {
      int type = cafe.cells[i][0];
      // Each of the first 110 cells is either 0 or a type whose sprite index is between 4 and 54.
      assertTrue(type == 0 || Stage.spriteIndexOf(type) > 3 && Stage.spriteIndexOf(type) < 55);
    }
  }

  @Test
  public void itemsComeWithPlayTimeUpToTheCafesStar() {
    Stage cafe = new Stage(0);
    PlayerProgress p = new PlayerProgress("Ann", 0, false);
    p.stage = cafe;
    assertEquals(315, p.getCurrentCost());
    p.accumulateTime(314);
    assertFalse(p.hasPending());
    assertEquals(1, p.pendingFrames);
    p.accumulateTime(1);
    assertTrue(p.hasPending());
    assertEquals(p.getCardName(6), p.getRecentNames()[0]);
    // The rest of the first star's items (2630 in all), then time that buys nothing more.
    p.accumulateTime(2315 + 1000);
    assertEquals(-1, p.getCurrentIndex());
    assertEquals(530, p.pendingFrames);
    cafe.level = 2;
    // Raising the level to 2 gives the player a current index again after level 0 had none left.
    assertEquals(13, p.getCurrentIndex());
  }

  /**
   * Writes the stage into memory and returns a reader over those bytes, for readFrom.
   */
  private static DataInputStream roundTrip(Stage stage) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stage.writeTo(new DataOutputStream(bytes));
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }
}
