/*
 * Plays through to the high-score table, with the table files written before the sketch starts. It
 * then checks the level and game-over summaries, where a new entry lands, the letter editor, and
 * the four table files after saving. fSeconds reads a drawn number back out of the recorded text,
 * and rows reads a saved file, so each test compares what was drawn and stored against the
 * sketch's own level timings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HiscoreTest {

  /* A gap under the start, with a score item and two rods to fall through. */
  static final String FALL = Game.level(
      "/................../",
      "/................../",
      "/.P................/",
      "/.Z................/",
      "/.Z................/",
      "/................../",
      "/................../",
      "//./////////////////");

  /**
   * Ten rows, one for each table place, so every test starts from a full table.
   */
  static final String NAMES  = "AAAA\nBBBB\nCCCC\nDDDD\nEEEE\nFFFF\nGGGG\nHHHH\nIIII\nJJJJ\n";
  static final String LEVELS = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n";

  /**
   * Waits until some drawn string starts with the label, then parses the rest of it as a float.
   * The label has to be at the start, so "Seconds" does not match "Total seconds".
   */
  static float fSeconds(Game game, String sLabel) {
    game.await(sLabel, () -> game.sketch.shown.stream().anyMatch(s -> s.startsWith(sLabel)));
    return Float.parseFloat(game.sketch.shown.stream().filter(s -> s.startsWith(sLabel)).findFirst()
                                .orElseThrow().substring(sLabel.length()).trim());
  }

  /**
   * Reads a saved table file from the temp data folder, one list entry per row.
   */
  List<String> rows(Game game, String sFile) throws Exception {
    return Files.readAllLines(game.data(sFile));
  }

  @Test
  void summariesThenAnEntryEditedAndSavedWithTheRowsBelowShifted() throws Exception {
    // Level 1: a stomp in the pit, six rods, a score item and the door. Level 2: three falls.
    try (Game game = new Game(
        "level1.txt", Game.groundLevel("//v/..Z[\\]^_P.u..../"),
        "level2.txt", FALL,
        "highscorenames.txt", NAMES,
        "highscorescores.txt", "90\n80\n70\n60\n50\n40\n30\n24\n24\n10\n",
        "highscoretimes.txt", "1.0\n2.0\n3.0\n4.0\n5.0\n6.0\n7.0\n0.1\n999.0\n9.0\n",
        "highscorelevels.txt", LEVELS)) {
      game.play();
      // The player drops from the start into the pit onto the 'v'.
      game.await("the stomp", () -> game.level().iGetEnemiesKilled() == 1);
      game.awaitStanding();
      game.press('d');
      // Right and up held together jump the player out of the pit, and up is let go once x passes
      // 100 so the walk goes on to the door.
      game.press('w');
      game.await("out of the pit", () -> game.player().fPosX > 100);
      game.release('w');
      game.awaitScreen(jozsefatomick.screen.LEVELTRANSITION);
      game.release('d');
      // 14 points is 4 for the 'v' plus 10 for the score item.
      game.await("the level summary", () -> game.sketch.shown.contains("Rods collected     6/6")
                                            && game.sketch.shown.contains("Points            14")
                                            && game.sketch.shown.contains("Enemies killed     1"));
      // The drawn seconds are compared with the level's own final duration in ms × 0.001, and the
      // 0.051 tolerance allows for the rounded value shown.
      float fLevel1 = game.sketch.levels[1].iGetTicksLevelDurationFinal() * 0.001f;
      assertEquals(fLevel1, fSeconds(game, "Seconds"), 0.051f);
      game.tap(" ");
      // Level 2 is FALL, and falling through its gap ends the game.
      game.awaitScreen(jozsefatomick.screen.GAMEOVER);
      // 8/12 rods is six on level 1 plus the two in FALL's gap; 24 points is 14 plus FALL's score
      // item of 10.
      game.await("the game over summary", () -> game.sketch.shown.contains("Level 2 of 12: Game over")
                                                && game.sketch.shown.contains("Total rods         8/12")
                                                && game.sketch.shown.contains("Total points      24")
                                                && game.sketch.shown.contains("Enemies killed     1"));
      // Total seconds is the sum of the final durations of both levels.
      float fTotal = fLevel1 + game.sketch.levels[2].iGetTicksLevelDurationFinal() * 0.001f;
      assertEquals(fTotal, fSeconds(game, "Total seconds"), 0.051f);
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.HISCOREENTER);
      // Row 8 ties on score with more time, row 7 with less.
      assertEquals(8, game.sketch.screenHiscoreEnter.bEntryLine);
      // Z wraps to @ (a blank), the cursor stops at both ends of the four letters.
      game.tap("swadwdddds");
      // Traced from a blank @@@@ with the cursor on letter 0: s wraps it to Z and w wraps it back
      // to @, a stays at the left end, d then w makes letter 1 an A, three d reach letter 3 and
      // the fourth stays there, and s wraps letter 3 to Z.
      game.await("the name", () -> String.valueOf(game.sketch.screenHiscoreEnter.cInput).equals("@A@Z"));
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.HISCORESHOW);
      // The new row goes in at index 8, the old row 8 moves to 9 and the old last row drops off; @
      // is saved as a space.
      assertEquals(List.of("AAAA", "BBBB", "CCCC", "DDDD", "EEEE", "FFFF", "GGGG", "HHHH", " A Z", "IIII"),
                   rows(game, "highscorenames.txt"));
      assertEquals(List.of("90", "80", "70", "60", "50", "40", "30", "24", "24", "24"), rows(game, "highscorescores.txt"));
      List<String> times = rows(game, "highscoretimes.txt");
      // The new row's time is the game's total seconds.
      assertEquals(fTotal, Float.parseFloat(times.get(8)), 0.051f);
      assertEquals(List.of("0.1", "999.0"), List.of(times.get(7), times.get(9)));
      // The new row records level 2, where the game ended.
      assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "2", "9"), rows(game, "highscorelevels.txt"));
      // Index 8 is drawn as row 9, so the shown table numbers its rows from 1.
      game.await("the new row shown", () -> game.sketch.shown.stream().anyMatch(s -> s.startsWith(" 9   A Z    24 points")));
    }
  }

  @Test
  void aSecondShorterGameHasOnlyItsOwnEnemiesAndTotals() throws Exception {
    // An enemy shut in a box. Game 1 goes through the door on level 1 and falls on level 2; game 2
    // falls on a level 1 with the box moved.
    String sAir = "/................../";
    try (Game game = new Game(
        "level1.txt", Game.level(sAir, sAir, sAir, sAir, "/........000......./", "/........0.0......./",
                                 "/...|....0v0......./", "////////////////////"),
        "level2.txt", FALL)) {
      game.play();
      game.awaitStanding();
      game.press('d');
      game.awaitScreen(jozsefatomick.screen.LEVELTRANSITION);
      game.release('d');
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.GAMEOVER);
      // Rewritten while the game-over screen shows, so the second game loads level 1 from this
      // file, with the box moved right and a gap under the start.
      Files.writeString(game.data("level1.txt"), Game.level(sAir, sAir, sAir, sAir, "/.............000../",
                        "/.............0.0../", "/.............0v0../", "//./////////////////"));
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.HISCOREENTER);
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.HISCORESHOW);
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.MENU);
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.GAME);
      // Cleared so that fSeconds below can only read the second game's total.
      game.sketch.shown.clear();
      // Only one active enemy shows that the first game's enemy, moved on through the door, was
      // not carried into this game.
      assertEquals(1, Arrays.stream(game.sketch.levels[1].enemies).filter(e -> e.bIsOn()).count(), "only the box's enemy");
      game.awaitScreen(jozsefatomick.screen.GAMEOVER);
      // The total covers this game's level 1 only, so the first game's times were not added.
      assertEquals(game.sketch.levels[1].iGetTicksLevelDurationFinal() * 0.001f, fSeconds(game, "Total seconds"), 0.051f);
    }
  }

  @Test
  void anEntryBeatingOnlyTheLastRowReplacesIt() throws Exception {
    try (Game game = new Game(
        "level1.txt", FALL,
        "highscorenames.txt", NAMES,
        "highscorescores.txt", "90\n80\n70\n60\n50\n40\n30\n20\n15\n5\n",
        "highscoretimes.txt", "1.0\n2.0\n3.0\n4.0\n5.0\n6.0\n7.0\n8.0\n9.0\n10.0\n",
        "highscorelevels.txt", LEVELS)) {
      game.play();
      game.awaitScreen(jozsefatomick.screen.GAMEOVER);
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.HISCOREENTER);
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.HISCORESHOW);
      assertEquals(List.of("AAAA", "BBBB", "CCCC", "DDDD", "EEEE", "FFFF", "GGGG", "HHHH", "IIII", "    "),
                   rows(game, "highscorenames.txt"));
      // 10 points beats only the 5 in the last row, so that row alone is replaced and the unedited
      // blank name is saved as four spaces.
      assertEquals(List.of("90", "80", "70", "60", "50", "40", "30", "20", "15", "10"), rows(game, "highscorescores.txt"));
      // Level 1 is where this game ended.
      assertTrue(rows(game, "highscorelevels.txt").get(9).equals("1"));
    }
  }
}
