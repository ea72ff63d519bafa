import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.event.KeyEvent;

/**
 * Starts the sketch the way main() does, with its sketch folder in a temp copy of data/, and drives
 * it with key events. Files given as name, content pairs are written into that data/ first.
 */
class Game implements AutoCloseable {

  /** The sketch, recording the text it draws and keeping exit() from ending the JVM. */
  static class Sketch extends jozsefatomick {
    Set<String> shown             = ConcurrentHashMap.newKeySet();
    List<Runnable> afterDraw      = new CopyOnWriteArrayList<Runnable>();
    volatile boolean bExited      = false;
    {
      fonty = new Fonty() {
        @Override
        public void vOutput(PGraphics pg, String s, int x, int y) {
          shown.add(s);
          super.vOutput(pg, s, x, y);
        }
      };
    }

    @Override
    public void draw() {
      super.draw();
      for (Runnable r : afterDraw) {
        r.run();
      }
    }

    @Override
    public void exitActual() {
      bExited = true;
    }
  }

  Sketch sketch = new Sketch();
  Path   dir;

  Game(Object... files) throws Exception {
    dir = Files.createTempDirectory("sketch");
    try (Stream<Path> paths = Files.walk(Path.of("data"))) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = dir.resolve(p.toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target);
        }
      }
    }
    for (int i = 0; i < files.length; i += 2) {
      if (files[i + 1] instanceof byte[] bytes) {
        Files.write(data((String) files[i]), bytes);
      } else {
        Files.writeString(data((String) files[i]), (String) files[i + 1]);
      }
    }
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "jozsefatomick"}, sketch);
    await("setup", () -> sketch.frameCount > 1);
  }

  /** A level layout, one string a row. */
  static String level(String... rows) {
    return String.join("\n", rows) + "\n";
  }

  /** Air on rows 0 to 5, the given row 6, ground on row 7. */
  static String groundLevel(String sRow6) {
    String sAir = "/................../";
    return level(sAir, sAir, sAir, sAir, sAir, sAir, sRow6, "////////////////////");
  }

  Path data(String name) {
    return dir.resolve("data").resolve(name);
  }

  jozsefatomick.Player player() {
    return sketch.players[0];
  }

  jozsefatomick.Level level() {
    return sketch.levels[sketch.iLevelCurrent];
  }

  void key(int action, char c) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, c, Character.toUpperCase(c), false));
  }

  void press(char c) {
    key(KeyEvent.PRESS, c);
  }

  void release(char c) {
    key(KeyEvent.RELEASE, c);
  }

  /** Presses and releases each key, all handled before the next draw(). */
  void tap(String keys) {
    for (char c : keys.toCharArray()) {
      press(c);
      release(c);
    }
  }

  void await(String sWhat, BooleanSupplier condition) {
    await(sWhat, 30000, condition);
  }

  void await(String sWhat, long ms, BooleanSupplier condition) {
    long lEnd = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > lEnd) {
        fail("timed out waiting for " + sWhat);
      }
      sleep(5);
    }
  }

  void awaitScreen(jozsefatomick.screen s) {
    await("screen " + s, () -> sketch.sScreen == s);
  }

  /** Waits until the player stands on ground. */
  void awaitStanding() {
    await("the player to stand", () -> player().bGetStanding() && player().fGetMovementVert() == 0);
  }

  /** Waits that many frames. */
  void frames(int n) {
    int iFrame = sketch.frameCount + n;
    await(n + " frames", () -> sketch.frameCount >= iFrame);
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Title, menu, then Play Game. */
  void play() {
    tap(" ");
    awaitScreen(jozsefatomick.screen.MENU);
    tap(" ");
    awaitScreen(jozsefatomick.screen.GAME);
  }

  @Override
  public void close() {
    sketch.exit();
    long lEnd = System.currentTimeMillis() + 5000;
    while (!sketch.bExited && System.currentTimeMillis() < lEnd) {
      sleep(5);
    }
    sketch.stop();                                    // the sketch's own stop() closes Minim
    SwingUtilities.getWindowAncestor((Component) sketch.getSurface().getNative()).dispose();
  }
}
