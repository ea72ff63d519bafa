/*
 * Checks enemies on made-up one-row levels: a stomp scores by enemy kind, a side touch costs a
 * life, walkers turn at walls, jump and fall back, and a door moves an enemy into another level's
 * array. Progress is watched from the test thread with Game.await. A hook in afterDraw records the
 * lowest y an enemy reaches, because 5 ms polls can miss single frames.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EnemyTest {

  @Test
  void enemiesWalkTurnJumpAndFallAndAStompScoresByKind() throws Exception {
    // Enemy 0 ('v') waits in a pit under the start; enemy 1 walks between walls at columns 5 and 11.
    try (Game game = new Game("level1.txt", Game.groundLevel("//v/.0..v..0......./"))) {
      game.play();
      // The player falls from the start straight onto enemy 0 in the pit, so no key is needed.
      game.await("the stomp", () -> game.level().iGetEnemiesKilled() == 1);
      assertEquals(4, game.player().iGetScore(), "a 'v' gives 4 points");
      // Lives stay at the starting three, because a stomp costs nothing.
      assertEquals(3, game.player().bLives);
      assertFalse(game.level().enemies[0].bIsOn());
      jozsefatomick.Enemy enemy = game.level().enemies[1];
      // A one-element array lets the lambda update the value, and 999 is larger than any y
      // reached, so the first frame replaces it.
      float[] fTop = {999};
      game.sketch.afterDraw.add(() -> fTop[0] = Math.min(fTop[0], enemy.fPosY));
      // Direction 1 with x past 256 means the enemy has turned at a wall and is heading right; the
      // assertion below checks it stayed between the two walls.
      game.await("a turn at the wall", () -> enemy.bDirection == 1 && enemy.fPosX > 256);
      assertTrue(enemy.fPosX > 188 && enemy.fPosX < 324);
      game.await("a jump", () -> fTop[0] < 180);
      // y 192 is the standing height on the row just above the ground, the same as the player's in
      // PlayTest.
      game.await("the fall back to the ground", () -> enemy.fPosY == 192);
    }
  }

  @Test
  void aSideTouchCostsALifeAndScoresNothing() throws Exception {
    try (Game game = new Game("level1.txt", Game.groundLevel("/....v............./"))) {
      game.play();
      // The 'v' walks into the player from the side, taking the lives from three to two.
      game.await("the touch", () -> game.player().bLives == 2);
      assertEquals(0, game.player().iGetScore());
      assertEquals(0, game.level().iGetEnemiesKilled());
    }
  }

  @Test
  void onScreenMeansTheDrawnViewAndSpecialTilesSendEnemiesOn() throws Exception {
    // Enemy 0 is penned left of the player, enemy 1 right of the view; enemy 2 walks into a door.
    // A reload puts the 'v' into the slot enemy 2 left.
    try (Game game = new Game("level1.txt", Game.groundLevel("/v/......0w0.|.x.../"))) {
      game.play();
      game.awaitStanding();
      int iPlayerX = game.player().iGetPosX();
      assertTrue(game.level().enemies[0].bIsOnScreen(iPlayerX), "left half of the view");
      assertFalse(game.level().enemies[1].bIsOnScreen(iPlayerX), "right of the view");
      game.await("the door", () -> !game.level().enemies[2].bIsOn());
      assertTrue(Arrays.stream(game.sketch.levels[2].enemies).anyMatch(
          e -> e.bIsOn() && e.iGetType() == 74 && e.fInitialPosX == 64 && e.fInitialPosY == 32), "added to level 2");
      int iStart = game.level().iTicksLevelStart;
      // + then - loads level 2 and goes back, reloading level 1 from its file; a new
      // iTicksLevelStart tells the reloaded level apart from the old one.
      game.tap("+-");
      game.await("level 1 reloaded", () -> game.sketch.iLevelCurrent == 1 && game.level().iTicksLevelStart != iStart);
      // Slot 2 now holds the 'v' from column 1, so its speed is that kind's walking speed.
      assertEquals(0.06f, game.level().enemies[2].fSpeed, 1e-6f, "a 'v' walks at 0.06 px/ms");
    }
  }
}
