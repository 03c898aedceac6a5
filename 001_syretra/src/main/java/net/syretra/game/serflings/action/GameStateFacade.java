/*
 * Gives message handlers one object over a player's CityState: getters hand out the state's own
 * arrays and values, and setters either call the matching CityState setter or write a field
 * directly. Nothing is cached or checked here, so every read sees the current state and every
 * write takes effect at once. The fourteen distribution setters each own one fixed slot of
 * inputPriorities, and setAttackKnights keeps two attack fields equal.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.CityState;

public final class GameStateFacade {

    /**
     * Public and not final, so reassigning it later moves every getter and setter to the new
     * object while player keeps the first one.
     */
    public CityState state;

    /** The same state under the name the message handlers use; set with state, never reassigned. */
    public final CityState player;

    /**
     * There is no null check, so a null state is stored and only fails, with a
     * NullPointerException, on the first getter or setter call.
     */
    public GameStateFacade(CityState state) {
        this.state = state;
        this.player = state;
    }

    /** The knight occupation per distance group (state.militarySettings). */
    public int[] getKnightLevels() { return state.militarySettings; }

    /** The number of the player this view shows. */
    public final int getPlayerCount() {
        return state.getIndex();
    }

    /**
     * Returns the array held by CityState, not a copy, so a caller that writes into it changes the
     * game state directly.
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
     * Written straight to the field with no range check, unlike the setters below that go through
     * CityState methods.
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

    /**
     * The distribution settings are stored in CityState.inputPriorities, in the order its getters
     * read them (getWindmillPriority is entry 0 ... getForesterOutput is entry 13).
     */
    public final void setWheatMill(int value) {
        // There is no bounds or range check, so any int is stored, and each setter writes only its
        // own slot.
        state.inputPriorities[0] = value;
    }

    public final void setWheatPigfarm(int value) {
        state.inputPriorities[1] = value;
    }

    public final void setPlanksBoatbuilder(int value) {
        state.inputPriorities[2] = value;
    }

    public final void setPlanksToolmaker(int value) {
        state.inputPriorities[3] = value;
    }

    public final void setSteelToolmaker(int value) {
        state.inputPriorities[4] = value;
    }

    public final void setCoalWeaponsmith(int value) {
        state.inputPriorities[5] = value;
    }

    public final void setSteelWeaponsmith(int value) {
        state.inputPriorities[6] = value;
    }

    public final void setCoalSteelsmelter(int value) {
        state.inputPriorities[7] = value;
    }

    public final void setCoalGoldsmelter(int value) {
        state.inputPriorities[8] = value;
    }

    public final void setFoodStoneMine(int value) {
        state.inputPriorities[9] = value;
    }

    public final void setFoodCoalMine(int value) {
        state.inputPriorities[10] = value;
    }

    public final void setFoodIronMine(int value) {
        state.inputPriorities[11] = value;
    }

    public final void setFoodGoldMine(int value) {
        state.inputPriorities[12] = value;
    }

    public final void setPlanksConstruction(int value) {
        // This is the highest slot used, so inputPriorities must hold at least 14 entries or this
        // throws ArrayIndexOutOfBoundsException.
        state.inputPriorities[13] = value;
    }

    public final void setCastleKnights(int castleKnights) {
        state.castleKnights = castleKnights;
    }

    /** The attack box shows attackKnights; the start command sends selectedAttackers. */
    public final void setAttackKnights(int attackKnights) {
        state.attackKnights = attackKnights;
        // Both fields get the same value, so setAttackKnights(3) leaves the box showing 3 and the
        // start command sending 3 until one is changed elsewhere.
        state.selectedAttackers = attackKnights;
    }
}
