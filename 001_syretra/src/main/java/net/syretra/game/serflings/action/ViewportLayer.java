package net.syretra.game.serflings.action;

/**
 * Layers of the map view that the player can hide or show; the build tool keeps the hidden ones.
 */
public enum ViewportLayer {
	/** Markers of the possible construction sites around the cursor. */
	VIEWPORT_LAYER_BUILDS
}
