/*
 * Checks the game's sound by writing a loud sine tone as the ambience file and watching the level
 * of the sketch's output mix. gameWithLoudAmbience builds the WAV bytes and hands them to Game,
 * which writes them into the data folder before the sketch starts. awaitSound and assertSilentFor
 * then poll the mix level from the test thread while key taps move between screens.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class AudioTest {

  /**
   * The ambience, sample 13, as a loud 60 s tone, so that the output's level shows it playing. The
   * stand-in sound card takes the output faster than real time: this lasts a few seconds.
   */
  static Game gameWithLoudAmbience() throws Exception {
    // 44100 frames a second for 60 s gives 2,646,000 mono frames, at two bytes each.
    int iFrames = 44100 * 60;
    byte[] pcm = new byte[iFrames * 2];
    for (int i = 0; i < iFrames; i++) {
      // A step of 0.06 rad a frame gives about 421 Hz (44100 × 0.06 / 2π), and an amplitude of
      // 20000 out of 32767 is about 0.61 of full scale.
      short s = (short) (Math.sin(i * 0.06) * 20000);
      // Low byte first, to match the little-endian flag (false) in the format below.
      pcm[2 * i] = (byte) s;
      pcm[2 * i + 1] = (byte) (s >> 8);
    }
    AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, iFrames), AudioFileFormat.Type.WAVE, wav);
    return new Game("audio/Retro Ambience 02.wav", wav.toByteArray());
  }

  /**
   * Polls for up to 5 s, so a sound that never starts fails the test instead of hanging it.
   */
  static void awaitSound(Game game) {
    game.await("sound", 5000, () -> game.sketch.out.mix.level() > 0.05f);
  }

  static void assertSilentFor(Game game, long ms) {
    // Unlike await, this keeps checking every 10 ms for the whole span, so any single loud reading
    // fails the test.
    long lEnd = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < lEnd) {
      assertTrue(game.sketch.out.mix.level() < 0.001f, "silent");
      Game.sleep(10);
    }
  }

  @Test
  void ambiencePlaysAtStartAndTheMenuStopsIt() throws Exception {
    try (Game game = gameWithLoudAmbience()) {
      awaitSound(game);
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.MENU);
      // The tone lasts 60 s, so silence within 1 s means the menu stopped it; the sample did not
      // simply run out.
      game.await("silence", 1000, () -> game.sketch.out.mix.level() < 0.001f);
    }
  }

  @Test
  void toggleAudioSilencesAndRestoresTheSounds() throws Exception {
    try (Game game = gameWithLoudAmbience()) {
      game.tap(" ");
      game.awaitScreen(jozsefatomick.screen.MENU);
      // s moves the selector down one item to the audio toggle, and space fires it.
      game.tap("s ");
      game.await("audio off", () -> !game.sketch.bAudioIsOn && game.sketch.shown.contains("Toggle Audio: Off"));
      // Two more downs reach About, where the ambience is checked again below once audio is back
      // on.
      game.tap("ss ");
      game.awaitScreen(jozsefatomick.screen.ABOUT);
      assertSilentFor(game, 1000);
      // Space leaves About with the selector still on that item, two ups go back to the toggle,
      // and space turns audio on again.
      game.tap(" ww ");
      game.await("audio on", () -> game.sketch.bAudioIsOn);
      game.tap("ss ");
      game.awaitScreen(jozsefatomick.screen.ABOUT);
      awaitSound(game);
    }
  }
}
