/*
 * Holds the ten save slots and the directory they live in, which defaults to the current
 * directory. A new archive labels every slot with the localized free-slot text. formatSlotName
 * turns any label into the fixed 14-character upper-case form that the slot list draws, and falls
 * back to the no-name text for null.
 */
package net.syretra.game.serflings.savegame.model;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Pattern;

import net.syretra.messages.Messages;
import net.syretra.util.StringUtil;

public final class SaveArchive
{
  /**
   * Matches names like SAVE3.DS in any case and captures the digit in group 1.
   */
  public static final Pattern SLOT_PATTERN = Pattern.compile("^SAVE([0-9]).DS$", Pattern.CASE_INSENSITIVE);
  
  public SaveSlot[] slots = new SaveSlot[10];
  
  public Path directory = Paths.get(".");
  
  public SaveArchive()
  {
    String name = newSlotName();
    
    for (int i = 0; i < slots.length; i++)
    {
      slots[i] = new SaveSlot();
      slots[i].name = name;
    }
  }
  
  public static String newSlotName()
  {
    return formatSlotName(Messages.get("savegame.freeSlot"));
  }
  
  public static String unnamedSlotName()
  {
    return formatSlotName(null);
  }
  
  /**
   * Centers the name in a field of 14 characters (or cuts it to that length) and converts it to upper case.
   */
  public static String formatSlotName(String name)
  {
    if (name == null)
    {
      name = Messages.get("savegame.nonameSlot");
    }
    
    if (name.length() > 14)
    {
      name = name.substring(0, 14);
    }
    else if (name.length() < 14)
    {
      // Example: "ABC" gives padLeft 11, so 5 spaces go in front, padRight then becomes 6, and the
      // odd extra space lands on the right.
      int padLeft = 14 - name.length();
      
      name = StringUtil.spaces(padLeft / 2) + name;
      
      int padRight = 14 - name.length();
      
      name = name + StringUtil.spaces(padRight);
    }
    
    // Locale.ROOT keeps the case mapping independent of the default locale.
    return name.toUpperCase(Locale.ROOT);
  }
}
