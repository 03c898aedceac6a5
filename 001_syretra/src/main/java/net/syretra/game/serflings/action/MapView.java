package net.syretra.game.serflings.action;

import net.syretra.game.serflings.pathfinding.SerfState;

/**
 * Every accessor reads or writes fields of the shared SerfState directly, so a write here is seen
 * by every holder of that state.
 */
public final class MapView {

    private TerrainLookup[] cells;
    
    private PlayerSlotWriter overlay;
    
    public SerfState state;

	public MapView(SerfState serfstate) {
		state = serfstate;
        // Eight lookups, one for each index 0 to 7, all built on the same state.
        cells = new TerrainLookup[8];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new TerrainLookup(i, serfstate);
        }
        overlay = new PlayerSlotWriter(serfstate);
    }
	
	public final void setFlag(int index, int value) {
		 state.cargoSlots[index] = value;
	}
	
    
    public final TerrainLookup[] getCells() {
        return cells;
    }
    
    public final PlayerSlotWriter getOverlay() {
        return overlay;
    }

    public final int getTerrain(int index) {
        return state.deliveries[index];
    }

    public final void setTerrain(int index, int terrain) {
    	state.deliveries[index] = terrain;
    }

	public final void setSelection(int selected) {
		state.stockA = selected;
    }

	// stored as an unsigned byte, read back as a signed one
	public final int getCellType() {
		// For example, setCellType(200) stores 200, which reads back as -56. setCellType(-1)
		// stores 255, which reads back as -1.
		return (byte)state.level;
    }

	public final void setMarker(int marker) {
		state.blocked = marker;
    }

    public final void setCursor(int cursor) {
    	state.flags = cursor;
    }
    
    public final void setCellType(int type) {
    	// The mask keeps level within 0 to 255 whatever int is passed.
    	state.level = (type & 0xff);
    }

	public final void setCellOwner(int player) {
    	state.distance = player;
    }
}
