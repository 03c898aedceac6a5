/*
 * Integer constants for a slider's axis; values() returns a copy of them.
 */
package net.syretra.gui.widget;

public final class Orientation {

  public static final int HORIZONTAL = 1;
  public static final int VERTICAL = 2;

  private final static int[] VALUES = new int[] {
    HORIZONTAL,
    VERTICAL
  };

  public static int[] values() {
    return VALUES.clone();
  }

}
