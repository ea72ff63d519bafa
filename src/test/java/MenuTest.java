/*
 * Drives the title and menu with key taps. It checks that the selector wraps round all five items,
 * that space on Quit or a tap of Esc ends the sketch, and that the high-score and About screens
 * show their text and go back to the menu on space. The sketch's end is seen through the bExited
 * flag that Game's Sketch sets in exitActual.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MenuTest {

  @Test
  void selectorCyclesOverAllFiveItemsAndQuitEnds() throws Exception {
    try (Game game = new Game()) {
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.MENU);
      // Taken before the selector moves, to show that the backdrop level keeps scrolling while the
      // menu waits.
      float fIdle = game.sketch.fLevelIdlePosition;
      game.tap("s");
      game.await("item 1", () -> game.sketch.screenMenu.bItemSelected == 1);
      // Four more downs from item 1 pass item 4 and wrap back to 0.
      game.tap("ssss");
      game.await("item 0 again", () -> game.sketch.screenMenu.bItemSelected == 0);
      // Up from item 0 wraps to the last item.
      game.tap("w");
      game.await("Quit, the last item", () -> game.sketch.screenMenu.bItemSelected == 4);
      assertTrue(game.sketch.fLevelIdlePosition != fIdle, "level 0 scrolls behind the menu");
      game.tap(" ");
      game.await("exit", () -> game.sketch.bExited);
    }
  }

  @Test
  void escQuits() throws Exception {
    try (Game game = new Game()) {
      game.tap("\u001b");
      game.await("exit", () -> game.sketch.bExited);
    }
  }

  @Test
  void hiscoresAndAboutShowAndFireGoesBack() throws Exception {
    try (Game game = new Game()) {
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.MENU);
      game.tap("ss ");
      game.awaitScreen(jozsefatomick.screen.HISCORESHOW);
      // These rows come from the table files already in data/, because this test writes none.
      game.await("the table's first row", () -> game.sketch.shown.contains(" 1  ANNA    50 points   30.0 secs  level  3"));
      game.await("the table's last row", () -> game.sketch.shown.contains("10  JANI     5 points   52.5 secs  level  1"));
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.MENU);
      // Back on the menu, the selector stays on the item that was fired.
      assertEquals(2, game.sketch.screenMenu.bItemSelected);
      game.tap("s ");
      game.awaitScreen(jozsefatomick.screen.ABOUT);
      game.await("the about text", () -> game.sketch.shown.contains("students and can be friends."));
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.MENU);
    }
  }
}
