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

    /** The same flag record as state, under the name the road command uses. */
    public final SerfState flag;

	public MapView(SerfState serfstate) {
		state = serfstate;
		flag = serfstate;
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

	// The road command's names for the accessors above: the path bits (flags), the road bits
	// (level), the carrier bits (distance), the far end's direction per road (deliveries) and the
	// length code per road (cargoSlots).
	public final void setPathMask(int mask) { setCursor(mask); }
	public final int getRoadMask() { return getCellType(); }
	public final void setRoadMask(int mask) { setCellType(mask); }
	public final void setWaitMask(int mask) { setCellOwner(mask); }
	public final int getConnection(int direction) { return getTerrain(direction); }
	public final void setConnection(int direction, int value) { setTerrain(direction, value); }
	public final void setLength(int direction, int value) { setFlag(direction, value); }

	/** The neighbour flags per direction. */
	public final Links getLinks() { return new Links(); }

	public final class Links {
		/** Links the other flag as the neighbour in the direction. */
		public final void set(int direction, MapView other) { state.neighbours[direction] = other.state.slotType; }
	}
}
