/*
 * Integer alignment constants numbered from 1, which AlignmentMap turns into array indexes by
 * subtracting 1.
 */
package net.syretra.gui.widget;

public final class Alignment {

  public final static int TOP = 1;
  public final static int RIGHT = 2;
  public final static int BOTTOM = 3;
  public final static int LEFT = 4;
  public final static int MIDDLE = 5;

  private final static int[] VALUES = new int[] {
    TOP,
    RIGHT,
    BOTTOM,
    LEFT,
    MIDDLE
  };

  /**
   * Returns a copy, so callers cannot change the shared array.
   */
  public static int[] values() {
    return VALUES.clone();
  }

}
