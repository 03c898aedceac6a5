package net.syretra.game.serflings.map;

/**
 * What a player's cursor places: nothing, a flag, or a flag with the path drawn to it.
 */
public enum PlacementType {
	NONE,
	FLAG,
	PATH
}
