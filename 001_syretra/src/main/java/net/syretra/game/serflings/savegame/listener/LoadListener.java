/*
 * Load callbacks: onLoaded gets the chosen slot and its state, and onLoadFailed covers both errors
 * and closing without loading.
 */
package net.syretra.game.serflings.savegame.listener;

import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.savegame.model.SaveSlot;

public interface LoadListener
{
  public void onLoaded(SaveSlot slot, GameState state);
  
  public void onLoadFailed();
}
