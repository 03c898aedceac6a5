/*
 * Load-mode dialog with no save listener; its outcomes go to the given LoadListener.
 */
package net.syretra.game.serflings.savegame.ui;

import net.syretra.game.serflings.savegame.listener.LoadListener;

public final class LoadScreen extends SaveLoadScreen
{
  public LoadScreen(LoadListener loadListener)
  {
    super(SaveMode.LOAD, null, loadListener);
  }
}
