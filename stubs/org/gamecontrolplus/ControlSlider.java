/*
 * Replacement for Game Control Plus's ControlSlider: polls its controller and reads the axis.
 */
package org.gamecontrolplus;

import net.java.games.input.Component;
import net.java.games.input.Controller;

public class ControlSlider {

  Controller controller;
  Component component;

  ControlSlider(Controller controller, Component component) {
    this.controller = controller;
    this.component  = component;
  }

  public float getValue() {
    controller.poll();
    return component.getPollData();
  }
}
