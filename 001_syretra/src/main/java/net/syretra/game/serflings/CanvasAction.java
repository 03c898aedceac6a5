/*
 * Callback that runWithSaved runs on a CityState moved to a cell.
 */
package net.syretra.game.serflings;

@FunctionalInterface
public interface CanvasAction {
    void execute(final CityState cityState);
}
