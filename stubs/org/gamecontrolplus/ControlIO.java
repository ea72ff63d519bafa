/*
 * Replacement for Game Control Plus's ControlIO (no registry serves that library), built on JInput:
 * the devices are the game controllers of JInput's default environment.
 */
package org.gamecontrolplus;

import java.util.ArrayList;
import java.util.List;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

import processing.core.PApplet;

public class ControlIO {

  ArrayList<ControlDevice> devices = new ArrayList<ControlDevice>();

  ControlIO() {
    for (Controller controller : ControllerEnvironment.getDefaultEnvironment().getControllers()) {
      devices.add(new ControlDevice(controller));
    }
  }

  public static ControlIO getInstance(PApplet app) {
    return new ControlIO();
  }

  public List<ControlDevice> getDevices() {
    return devices;
  }

  public ControlDevice getDevice(int index) {
    return devices.get(index);
  }
}
