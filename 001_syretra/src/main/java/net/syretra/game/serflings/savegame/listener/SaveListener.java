/*
 * Called only after the save task and the archive update have both succeeded.
 */
package net.syretra.game.serflings.savegame.listener;

public interface SaveListener
{
  public void onSaved();
}
