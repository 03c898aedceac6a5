package net.syretra.game.serflings.action;

import net.syretra.game.serflings.CityState;

/**
 * Thin pass-through to one CityState; reassigning the public state field redirects every later
 * call to the new object.
 */
public final class GameStateFacade {

    public CityState state;

    public GameStateFacade(CityState state) {
        this.state = state;
    }

    public final int getPlayerCount() {
        return state.getPlayerCount();
    }

    /**
     * Returns the state's own array, not a copy, so writes through it change game state directly;
     * the other array getters behave the same way.
     */
    public final int[] getRoadGrid() {
        return state.roadGrid;
    }

    public final int[] getBuildingCounts() {
        return state.buildingCounts;
    }

    public final int[] getHarvestCounts() {
        return state.harvestCounts;
    }

    public final int[] getWorkerCounts() {
        return state.workerCounts;
    }

    public final int getGold() {
        return state.gold;
    }

    public final int[] getBlockedTiles() {
        return state.blockedTiles;
    }

    /**
     * Writes the field directly instead of calling a CityState setter, unlike most setters here.
     */
    public final void setSelectedIndex(int selectedIndex) {
        state.selectedIndex = selectedIndex;
    }

    public final void setOverlayMode(int overlayMode) {
        state.setOverlayMode(overlayMode);
    }

    public final void setSpeed(int speed) {
        state.setSpeed(speed);
    }

    public final void setFilter(int filter) {
        state.setFilter(filter);
    }

    public final void setZoom(int zoom) {
        state.setZoom(zoom);
    }

    public final void setPriority(int priority) {
        state.setPriority(priority);
    }

    public final void setRotation(int rotation) {
        state.setRotation(rotation);
    }

    public final void setVolume(int volume) {
        state.setVolume(volume);
    }

    public final void setLayer(int layer) {
        state.setLayer(layer);
    }

    public final void setCursor(int cursor) {
        state.setCursor(cursor);
    }

    public final void setBrush(int brush) {
        state.setBrush(brush);
    }

    public final void setGridSize(int gridSize) {
        state.setGridSize(gridSize);
    }

    public final void setTint(int tint) {
        state.setTint(tint);
    }

    public final void setFrame(int frame) {
        state.setFrame(frame);
    }

    public final void setMarker(int marker) {
        state.setMarker(marker);
    }

    public final void setSelectedBuilding(int selectedBuilding) {
        state.selectedBuilding = selectedBuilding;
    }
}
