package org.telvavan;

import java.awt.Color;

/**
 * Enum for all the possible statuses of a Task.
 */
public enum TaskStatus {
  NOT_STARTED (Color.WHITE),
  RUNNING (Color.YELLOW),
  /**
   * RGBA components run from 0 to 1, and alpha 1 is opaque.
   */
  WAITING (new Color(0.1f, 0.5f, 0.1f, 1)),
  SUCCESS (Color.GREEN),
  FAILURE (new Color(1f, 0.4f, 0.2f, 1)),
  PAUSED (Color.CYAN),
  FAILURE_RETRIABLE (Color.LIGHT_GRAY),
  /**
   * RESUME and STOPPED share NOT_STARTED's white, since TaskImpl stores both as NOT_STARTED.
   */
  RESUME(Color.WHITE),
  STOPPED(Color.WHITE);

  // Color that corresponds to this status
  private Color color;

  TaskStatus(Color color) {
    this.color = color;
  }

  public Color getColor() {
    return color;
  }
}
