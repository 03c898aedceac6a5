package net.syretra.game.serflings;

/**
 * What a PlayerRequestMessage asks of the game, the toolbar's timer: the ticks it runs (first,
 * counted down by TickRunner) and the grid index of the view it then calls to (second), held by
 * the player's CityState until it has run out.
 */
public final class PlayerRequest {
	public int first;
	public final int second;

	public PlayerRequest(final int first, final int second) {
		this.first = first;
		this.second = second;
	}
}
