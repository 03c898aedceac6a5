/*
 * Keeps a single static three-int generator, shared process-wide, that Mixer2 steps.
 */
package net.syretra.game.serflings;

public final class SeededRandom {

	private static int[] state = new int[3];

	public static void seed(final long seed) {
		// Seed 65000 gives the words 65000, 464 and 1464, each masked to 16 bits, and 100 mixes
		// follow.
		SeededRandom.state[0] = (int)(seed & 0xffff);
		SeededRandom.state[1] = (int)(seed + 1000 & 0xffff);
		SeededRandom.state[2] = (int)(seed + 1000 + 1000 & 0xffff);
		for (int cycles = 100; cycles > 0; cycles--) {
			Mixer2.mix(state);
		}
	}

	public static int next() {
		return Mixer2.mix(state);
	}

}
