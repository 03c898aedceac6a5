package net.syretra.game.serflings;

/**
 * What a PlayerRequestMessage asks of the game: its two values as sent, held by the player's
 * CityState until the simulation takes them.
 */
public final class PlayerRequest {
	public final int first;
	public final int second;

	public PlayerRequest(final int first, final int second) {
		this.first = first;
		this.second = second;
	}
}
