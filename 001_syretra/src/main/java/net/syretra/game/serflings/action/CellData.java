package net.syretra.game.serflings.action;

import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.util.BitOps;

public final class CellData {

	public GameStateFacade[] playerViews;
	public MapView[] flagViews;
	public CellInfo[] buildingViews;
	public ControllerWrapper[] serfViews;
	public ZoneInfo[] inventoryViews;
	public GameState world;

	public CellData(GameState world) {
		// Only playerViews gets an array, of four entries; the other arrays stay null until assigned.
		this.playerViews = new GameStateFacade[4];
		this.world = world;
	}

	public final boolean isEnabled() {
		// Bit 1 of the world's mapWidth holds this state; getBits returns the whole field.
		return BitOps.isBitSet(this.world.mapWidth, 1);
	}

	// Sets bit 1 when enabled is true and clears it when false.
	public final void setEnabled(final boolean enabled) {
		this.world.mapWidth = BitOps.assignBit(this.world.mapWidth, 1, enabled);
	}

	/** Same as setEnabled. */
	public final void setActive(final boolean active) { setEnabled(active); }

	public static int getLimit() {
		return SerflingsGame.getInstance().game.state.tick;
	}

	public final int getBits() {
		return this.world.mapWidth;
	}
}
