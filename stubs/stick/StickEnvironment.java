/*
 * Stand-in arcade stick, for machines without a Xin-Mo stick: a JInput ControllerEnvironment that
 * JInput loads when the system property jinput.plugins names stick.StickEnvironment. It offers one
 * stick for each file named in the system property stick.files (paths joined by the path
 * separator), each with three buttons and the axes x and y. Every poll reads the file's one line,
 * three button values then x and y: "1 0 0 0 0" holds button 0, "0 0 0 0 -1" pushes the stick up.
 * A missing or empty file reads as all 0.
 */
package stick;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

public class StickEnvironment extends ControllerEnvironment {

  ArrayList<Controller> sticks = new ArrayList<Controller>();

  public StickEnvironment() {
    for (String sFile : System.getProperty("stick.files", "").split(File.pathSeparator)) {
      if (!sFile.isEmpty()) {
        sticks.add(new Stick("Xin-Mo stand-in stick " + sticks.size(), Path.of(sFile), new float[5]));
      }
    }
  }

  @Override
  public Controller[] getControllers() {
    return sticks.toArray(new Controller[0]);
  }

  @Override
  public boolean isSupported() {
    return true;
  }

  static class Stick extends AbstractController {

    Path file;
    float[] fValues;                                    // buttons 0..2, then x and y

    Stick(String sName, Path file, float[] fValues) {
      super(sName, new Component[] {
          new Part("Button 0", Component.Identifier.Button._0, fValues, 0),
          new Part("Button 1", Component.Identifier.Button._1, fValues, 1),
          new Part("Button 2", Component.Identifier.Button._2, fValues, 2),
          new Part("x",        Component.Identifier.Axis.X,    fValues, 3),
          new Part("y",        Component.Identifier.Axis.Y,    fValues, 4)
        }, new Controller[0], new Rumbler[0]);
      this.file    = file;
      this.fValues = fValues;
    }

    @Override
    public Type getType() {
      return Type.STICK;
    }

    @Override
    protected void pollDevice() throws IOException {
      Arrays.fill(fValues, 0);
      if (!Files.exists(file)) {
        return;
      }
      String[] sParts = Files.readString(file).trim().split("\\s+");
      for (int i = 0; i < fValues.length && i < sParts.length && !sParts[i].isEmpty(); i++) {
        fValues[i] = Float.parseFloat(sParts[i]);
      }
    }

    @Override
    protected boolean getNextDeviceEvent(Event event) {
      return false;
    }
  }

  static class Part extends AbstractComponent {

    float[] fValues;
    int     iIndex;

    Part(String sName, Component.Identifier id, float[] fValues, int iIndex) {
      super(sName, id);
      this.fValues = fValues;
      this.iIndex  = iIndex;
    }

    @Override
    public boolean isRelative() {
      return false;
    }

    @Override
    protected float poll() {
      return fValues[iIndex];
    }
  }
}
