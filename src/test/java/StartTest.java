/*
 * Checks the state that setup() leaves before any input: the title screen, a 320 by 256 background
 * scaled by the smaller of the window's two ratios, eight tile rows in every level, player 0 with
 * three lives, 23 loaded samples, the font's letter 127, and no gamepad. It then checks that q
 * also leaves the title for the menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class StartTest {

  @Test
  void startsOnTheTitleAndFireGoesToTheMenu() throws Exception {
    try (Game game = new Game()) {
      jozsefatomick sketch = game.sketch;
      assertEquals(jozsefatomick.screen.TITLE, sketch.sScreen);
      assertEquals(320, sketch.pBackground.width);
      assertEquals(256, sketch.pBackground.height);
      assertEquals(Math.min(sketch.width / 320f, sketch.height / 256f), sketch.fFactor);
      for (jozsefatomick.Level level : sketch.levels) {
        assertEquals(8, level.iTileNumberVertical);
      }
      assertNotNull(sketch.players[0]);
      assertEquals(3, sketch.players[0].bLives);
      assertEquals(23, sketch.samples.length);
      for (Object sample : sketch.samples) {
        assertNotNull(sample);
      }
      assertNotNull(sketch.fonty.letters[127]);
      assertFalse(sketch.gamepad);
      game.tap("q");
      game.awaitScreen(jozsefatomick.screen.MENU);
    }
  }
}
