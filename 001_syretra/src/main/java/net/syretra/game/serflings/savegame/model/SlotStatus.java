/*
 * Int codes for SaveSlot.status; 0, the default of an int field, matches none of them. values()
 * returns a copy, so the shared array stays unchanged.
 */
package net.syretra.game.serflings.savegame.model;

public final class SlotStatus
{
  public static final int OK            = 1;
  public static final int NOT_SUPPORTED = 2;
  public static final int INVALID       = 3;
  public static final int ERROR         = 4;
  
  private static final int[] VALUES = { OK, NOT_SUPPORTED, INVALID, ERROR };
  
  public static int[] values()
  {
    return VALUES.clone();
  }
}
