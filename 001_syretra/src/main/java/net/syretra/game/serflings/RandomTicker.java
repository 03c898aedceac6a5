/*
 * Unless Launcher.randomMode is set, each tick counts a cooldown down; at zero it advances
 * SeededRandom 1 to 15 times and resets the cooldown to 1000–9999.
 */
package net.syretra.game.serflings;

import java.util.Random;

public final class RandomTicker {

	private static final Random random = new Random();

	private static long cooldown;

	public static void tick() {
		if (Launcher.randomMode) {
			return;
		}
		if (cooldown <= 0) {
			int updates = 1 + random.nextInt(15);
			for (int iter = 0; iter < updates; iter++) {
				SeededRandom.next();
			}
			cooldown = 1000 + random.nextInt(9000);
		}
		else {
			--cooldown;
		}
	}

}
