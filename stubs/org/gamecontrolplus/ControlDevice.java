/*
 * Replacement for Game Control Plus's ControlDevice: one JInput controller, its button components
 * as buttons and its axis components as sliders, each in the controller's order.
 */
package org.gamecontrolplus;

import java.util.ArrayList;

import net.java.games.input.Component;
import net.java.games.input.Controller;

public class ControlDevice {

  Controller controller;
  ArrayList<ControlButton> buttons = new ArrayList<ControlButton>();
  ArrayList<ControlSlider> sliders = new ArrayList<ControlSlider>();

  ControlDevice(Controller controller) {
    this.controller = controller;
    for (Component component : controller.getComponents()) {
      if (component.getIdentifier() instanceof Component.Identifier.Button) {
        buttons.add(new ControlButton(controller, component));
      } else if (component.getIdentifier() instanceof Component.Identifier.Axis) {
        sliders.add(new ControlSlider(controller, component));
      }
    }
  }

  public ControlButton getButton(int index) {
    return buttons.get(index);
  }

  public ControlSlider getSlider(int index) {
    return sliders.get(index);
  }

  @Override
  public String toString() {
    return controller.getName();
  }
}
