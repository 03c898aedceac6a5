/*
 * Integer constants for a slider's activation state, with values() returning a fresh copy of them.
 */
package net.syretra.gui.widget;

public final class Activation {

  public static final int ACTIVE = 1;
  public static final int PASSIVE = 2;

  private final static int[] VALUES = new int[] {
    ACTIVE,
    PASSIVE
  };

  public static int[] values() {
    return VALUES.clone();
  }

}
