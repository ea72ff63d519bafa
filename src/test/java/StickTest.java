/*
 * Drives the sketch through two game controllers whose state is read from files. The JInput plugin
 * and the file list are set as system properties before any sketch starts, and each step then
 * writes one state for a stick. In the lines used here, the first two numbers fire, the third
 * jumps, the fourth walks left or right, and the fifth moves the menu selector.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the sketch with the stand-in sticks from stubs/, one file each. */
class StickTest {

  /**
   * One state file for each stick, in the same order as the stick.files property.
   */
  static Path[] files = new Path[2];

  @BeforeAll
  static void plugInTwoSticks() throws Exception {
    // The files are only named here; letGo creates them before each test.
    Path dir = Files.createTempDirectory("sticks");
    files[0] = dir.resolve("stick0");
    files[1] = dir.resolve("stick1");
    // Set once before all tests, so they are in place before any Game starts the sketch.
    System.setProperty("jinput.plugins", "stick.StickEnvironment");
    System.setProperty("stick.files", files[0] + java.io.File.pathSeparator + files[1]);
  }

  @BeforeEach
  void letGo() throws Exception {
    // Every test starts with both sticks at rest, so nothing from an earlier test is still held.
    stick(0, "0 0 0 0 0");
    stick(1, "0 0 0 0 0");
  }

  /** Sets a stick's buttons and axes in one step. */
  static void stick(int iStick, String sLine) throws Exception {
    // Written to a sibling file and then moved atomically over the old one, so a read never sees a
    // half-written line.
    Path next = Files.writeString(files[iStick].resolveSibling("next"), sLine + "\n");
    Files.move(next, files[iStick], StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  /** Presses a stick for a moment: the sketch reads it, then it is let go. */
  static void flick(Game game, int iStick, String sLine, String sWhat, java.util.function.BooleanSupplier done) throws Exception {
    stick(iStick, sLine);
    game.await(sWhat, done);
    stick(iStick, "0 0 0 0 0");
    // Three frames at rest let the sketch see the release, so the next flick counts as a new
    // press.
    game.frames(3);
  }

  @Test
  void buttonsFireAndJumpAndTheStickMoves() throws Exception {
    try (Game game = new Game()) {
      // The controller name is read through the device's toString.
      assertTrue(game.sketch.gamepad && game.sketch.joystick0.toString().contains("Xin-Mo"));
      flick(game, 0, "1 0 0 0 0", "the menu", () -> game.sketch.sScreen == jozsefatomick.screen.MENU);
      flick(game, 0, "0 0 0 0 1", "down", () -> game.sketch.screenMenu.bItemSelected == 1);
      flick(game, 0, "0 0 0 0 -1", "up", () -> game.sketch.screenMenu.bItemSelected == 0);
      // The second button also fires, here choosing Play Game on item 0.
      flick(game, 0, "0 1 0 0 0", "play", () -> game.sketch.sScreen == jozsefatomick.screen.GAME);
      game.awaitStanding();
      stick(0, "0 0 0 1 0");
      // Both the flag and an x past 80, from the start at 64, are needed to show that the stick
      // moved the player.
      game.await("walking right", () -> game.player().bKeyIsPressedRight && game.player().fPosX > 80);
      stick(0, "0 0 0 0 0");
      game.await("let go", () -> !game.player().bKeyIsPressedRight);
      game.awaitStanding();
      stick(0, "0 0 1 0 0");
      game.await("the jump", () -> game.player().bKeyIsPressedUp && game.player().fGetMovementVert() < 0);
      stick(0, "0 0 0 0 0");
      game.await("let go", () -> !game.player().bKeyIsPressedUp);
    }
  }

  @Test
  void theSecondStickDrivesPlayerZeroToo() throws Exception {
    try (Game game = new Game()) {
      assertTrue(game.sketch.joystick1.toString().contains("Xin-Mo"));
      // The second stick's fire button also leaves the title and then picks Play Game, which
      // drives player 0.
      flick(game, 1, "1 0 0 0 0", "the menu", () -> game.sketch.sScreen == jozsefatomick.screen.MENU);
      flick(game, 1, "1 0 0 0 0", "play", () -> game.sketch.sScreen == jozsefatomick.screen.GAME);
      game.awaitStanding();
      stick(1, "0 0 0 -1 0");
      // -1 on the fourth number walks the player left, below x 50 from the start.
      game.await("walking left", () -> game.player().bKeyIsPressedLeft && game.player().fPosX < 50);
      stick(1, "0 0 0 0 0");
      game.await("let go", () -> !game.player().bKeyIsPressedLeft);
    }
  }
}
