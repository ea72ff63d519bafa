/*
 * Checks that trap tiles cost lives: walking right into a one-shot trap and then a lasting one
 * takes the lives from three to zero. The last loss leads through game over and both transition
 * screens to the high-score table. A row of one-shot traps checks that the game keeps running
 * after a life is lost there.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class TrapTest {

  /** Walks right from the start until a life is lost. */
  static void walkIntoTrap(Game game, int iLivesLeft) {
    game.awaitStanding();
    game.press('d');
    // Right stays held until the lives reach the given count, so each call works from wherever the
    // player stands.
    game.await(iLivesLeft + " lives", () -> game.player().bLives == iLivesLeft);
    game.release('d');
  }

  @Test
  void trapsCostLivesAndTheLastOneEndsTheGame() throws Exception {
    // A one-shot trap at column 4, a lasting one at column 7.
    try (Game game = new Game("level1.txt", Game.groundLevel("/...N..L.........../"))) {
      game.play();
      walkIntoTrap(game, 2);
      // Index 6 × 20 + 4 is the one-shot trap at column 4, which hides after one hit.
      assertFalse(game.level().tiles[6 * 20 + 4].bIsShown(), "the one-shot trap hides");
      walkIntoTrap(game, 1);
      walkIntoTrap(game, 0);
      game.awaitScreen(jozsefatomick.screen.GAMEOVER);
      game.await("the summary", () -> game.sketch.shown.contains("Level 1 of 12: Game over"));
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.TRANSITIONIN);
      game.awaitScreen(jozsefatomick.screen.TRANSITIONOUT);
      game.awaitScreen(jozsefatomick.screen.HISCORESHOW);
    }
  }

  @Test
  void burstsLandingOnOneShotTrapsKeepTheGameRunning() throws Exception {
    try (Game game = new Game("level1.txt", Game.groundLevel("/...NNNNNN........./"))) {
      game.play();
      walkIntoTrap(game, 2);
      // 120 frames after the loss, the screen is checked to still be GAME.
      game.frames(120);
      assertEquals(jozsefatomick.screen.GAME, game.sketch.sScreen);
    }
  }
}
