/*
 * Checks player movement and level switching on one made-up level: walking, held and cut-short
 * jumps, stops against walls and a ceiling, a rod pickup, and the + and - keys. jump() hooks
 * afterDraw to record the player's highest point frame by frame, because the test thread polls too
 * slowly to catch the peak. It removes the hook before returning.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayTest {

  /* Ground on row 7, a rod at column 4, a wall at column 10 and a ceiling above column 9. */
  static final String LEVEL = Game.level(
      "/................../",
      "/................../",
      "/................../",
      "/................../",
      "/......../........./",
      "/................../",
      "/...Z.....0......../",
      "////////////////////");

  /** Jumps with up held until the fall, or let go once rising above y 180; returns the top y. */
  static float jump(Game game, boolean bLetGo) {
    // y grows downward, and 999 is larger than any y reached, so the first frame's y replaces it.
    float[] fTop = {999};
    Runnable track = () -> fTop[0] = Math.min(fTop[0], game.player().fPosY);
    game.sketch.afterDraw.add(track);
    game.press('w');
    // Waiting until the player leaves the ground first makes sure the checks that follow belong to
    // this jump.
    game.await("the jump", () -> !game.player().bGetStanding());
    if (bLetGo) {
      game.await("rising past 180", () -> game.player().fPosY < 180);
    } else {
      // A positive vertical movement is downward, which is the fall after the peak.
      game.await("the fall", () -> game.player().fGetMovementVert() > 0);
    }
    game.release('w');
    // The hook stays on until landing, so the whole arc is covered.
    game.awaitStanding();
    game.sketch.afterDraw.remove(track);
    return fTop[0];
  }

  @Test
  void walksJumpsAndIsPlacedAgainstFloorsWallsAndCeilings() throws Exception {
    try (Game game = new Game("level1.txt", LEVEL)) {
      game.play();
      game.awaitStanding();
      assertEquals(64, game.player().fPosX);
      assertEquals(192, game.player().fPosY, "on the floor");
      // The HUD shows 0/6 rods and a score of 0 at the start.
      game.await("the HUD", () -> game.sketch.shown.contains("0/6") && game.sketch.shown.contains("0"));
      float fTopHeld = jump(game, false);
      float fTopCut  = jump(game, true);
      // Lower y is higher on screen: a held jump peaks above y 100, and a cut jump peaks at least
      // 50 px lower than that.
      assertTrue(fTopHeld < 100, "a held jump rises high: " + fTopHeld);
      assertTrue(fTopCut > fTopHeld + 50, "letting go cuts the jump: " + fTopCut);
      game.press('d');
      // x 297 is where the wall at column 10 stops the player, and the walk there passes the rod
      // at column 4.
      game.await("the wall on the right", () -> game.player().fPosX == 297);
      game.release('d');
      assertEquals(1, game.level().iGetRodsCollected());
      // At x 297 the player is under the ceiling, which caps the peak at exactly 160 before the
      // player lands back at 192.
      assertEquals(160, jump(game, false), "the ceiling stops the jump");
      assertEquals(192, game.player().fPosY);
      game.press('a');
      // x 23 is where the left border wall stops the player.
      game.await("the wall on the left", () -> game.player().fPosX == 23);
      game.release('a');
    }
  }

  @Test
  void plusAndMinusSwitchAndReloadTheLevelAndStopAtTheEnds() throws Exception {
    try (Game game = new Game("level1.txt", LEVEL)) {
      // On the title screen, - does nothing, and three frames give the key time to be handled
      // before the check.
      game.tap("-");
      game.frames(3);
      assertEquals(0, game.sketch.iLevelCurrent, "no level before the backdrop");
      game.play();
      game.awaitStanding();
      game.press('d');
      game.await("the rod", () -> game.level().iGetRodsCollected() == 1);
      game.release('d');
      game.tap("+");
      game.await("level 2", () -> game.sketch.iLevelCurrent == 2);
      game.tap("-");
      // Going to level 2 and back reloads level 1 from its file, so the rod count is 0 again.
      game.await("level 1 reloaded", () -> game.sketch.iLevelCurrent == 1 && game.level().iGetRodsCollected() == 0);
      // Index 6 × 20 + 4 = 124 is row 6, column 4 of the 20-column grid, where the rod tile is
      // restored.
      assertEquals(44, game.level().tiles[6 * 20 + 4].iTypeNumber, "the rod is back");
      assertEquals(jozsefatomick.screen.GAME, game.sketch.sScreen);
      // Twelve taps from level 1 would go past the last level, but the count stops at 12.
      game.tap("++++++++++++");
      game.frames(3);
      assertEquals(12, game.sketch.iLevelCurrent, "no level after the last");
    }
  }
}
