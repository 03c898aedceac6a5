package net.syretra.game.serflings.objectives;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;

/**
 * Liefert Titel, Status und Zeilen einer Siegbedingung.
 */
public interface WinConditionSource {
    /**
     * Recomputes the state returned by the three getters; call it before reading them.
     */
    void update(final GameState gstate, final CityState cstate);

    String getTitle();

    int getStatus();

    ConditionRow[] getRows();
}
