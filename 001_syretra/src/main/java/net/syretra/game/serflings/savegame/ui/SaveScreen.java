/*
 * Save-mode dialog; the game passed in is stored in loadedGame, which the save button hands to
 * SaveTask.
 */
package net.syretra.game.serflings.savegame.ui;

import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.action.ActionBoxPainter;

public final class SaveScreen extends SaveLoadScreen
{
  public SaveScreen(ActionBoxPainter saveListener, GameState loadedGame)
  {
    super(SaveMode.SAVE, saveListener, null);
    
    this.loadedGame = loadedGame;
  }
}
