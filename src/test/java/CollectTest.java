/*
 * Plays made-up levels to check that rods, a score item and an extra life are picked up, that the
 * door stays shut until all six rods are held, and that the door on the last level wins the game.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CollectTest {

  @Test
  void rodsItemsAndLifeAreCollectedAndTheDoorOpensAtSix() throws Exception {
    // Five rods, a score item and an extra life before the door, the sixth rod behind it.
    try (Game game = new Game("level1.txt", Game.groundLevel("/..Z[\\]^PV.u._./.../"))) {
      game.play();
      game.awaitStanding();
      game.press('d');
      // x 457 is where the wall behind the door stops the player, so reaching it shows the walk
      // passed the door tile without leaving the level.
      game.await("the wall behind the door", () -> game.player().fPosX == 457);
      game.release('d');
      assertEquals(jozsefatomick.screen.GAME, game.sketch.sScreen, "the door stays shut with five rods");
      assertEquals(6, game.level().iGetRodsCollected());
      // 10 points come from the score item, and four lives are the starting three plus the extra
      // life.
      assertEquals(10, game.player().iGetScore());
      assertEquals(4, game.player().bLives);
      // Walking back left into the door with all six rods now opens it.
      game.press('a');
      game.awaitScreen(jozsefatomick.screen.LEVELTRANSITION);
      game.release('a');
      game.await("the summary", () -> game.sketch.shown.contains("Level 1: Good job!")
                                      && game.sketch.shown.contains("Rods collected     6/6"));
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.GAME);
      // Leaving the summary goes on to level 2, with its rod count starting again at zero.
      assertEquals(2, game.sketch.iLevelCurrent);
      assertEquals(0, game.level().iGetRodsCollected());
    }
  }

  @Test
  void theLastLevelsDoorWinsTheGame() throws Exception {
    try (Game game = new Game("level12.txt", Game.groundLevel("/...|............../"))) {
      game.play();
      game.awaitStanding();
      // Eleven + taps step from level 1 up to 12, whose file puts the door near the start.
      game.tap("+++++++++++");
      game.await("level 12", () -> game.sketch.iLevelCurrent == 12);
      game.press('d');
      game.awaitScreen(jozsefatomick.screen.GAMEWON);
      game.release('d');
      game.await("the summary", () -> game.sketch.shown.contains("Level 12 of 12: You beat the game!"));
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.HISCORESHOW);
    }
  }
}
