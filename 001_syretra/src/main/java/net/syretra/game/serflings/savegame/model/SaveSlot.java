/*
 * Plain data for one slot: its label, an occupied flag (0 means empty), its file, a SlotStatus
 * code and its platform.
 */
package net.syretra.game.serflings.savegame.model;

import java.nio.file.Path;

import net.syretra.game.serflings.setup.GameType;

public final class SaveSlot
{
  public String   name;
  public int      occupied;
  public Path     file;
  public int      status;
  public GameType platform;
}
