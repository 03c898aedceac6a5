/*
 * Int codes for the dialog's mode; values() hands out a copy of the shared array.
 */
package net.syretra.game.serflings.savegame.ui;

public final class SaveMode
{
  public static final int SAVE = 1;
  public static final int LOAD = 2;
  
  private static final int[] VALUES = { SAVE, LOAD };
  
  public static int[] values()
  {
    return VALUES.clone();
  }
}
