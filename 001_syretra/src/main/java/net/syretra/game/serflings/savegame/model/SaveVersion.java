/*
 * Maps a save's one-byte version codes 0 to 9 to constants. fromCode scans every constant and
 * returns null for an unknown code. isInRange compares codes inclusively, so V3 lies in V1..V5 and
 * V5 lies in V5..V9, and a null version gives false.
 */
package net.syretra.game.serflings.savegame.model;

public enum SaveVersion
{
  ORIGINAL((byte) 0x00),
  V1((byte) 0x01),
  V2((byte) 0x02),
  V3((byte) 0x03),
  V4((byte) 0x04),
  V5((byte) 0x05),
  V6((byte) 0x06),
  V7((byte) 0x07),
  V8((byte) 0x08),
  V9((byte) 0x09);
  
  private byte code;
  
  private SaveVersion(byte code)
  {
    this.code = code;
  }
  
  public static SaveVersion fromCode(byte code)
  {
    for (SaveVersion version : values())
    {
      if (version.code == code)
      {
        return version;
      }
    }
    
    return null;
  }
  
  public static boolean isInRange(SaveVersion version, SaveVersion start, SaveVersion end)
  {
    if (version == null)
    {
      return false;
    }
    
    if (version.code >= start.code && version.code <= end.code)
    {
      return true;
    }
    
    return false;
  }
  
  public final byte getCode()
  {
    return code;
  }
}
