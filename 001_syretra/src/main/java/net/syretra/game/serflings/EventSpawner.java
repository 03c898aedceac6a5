/*
 * Sends a FastForwardMessage each time a per-update countdown runs out, then rearms the countdown
 * with a random delay; while Launcher.randomMode is set, nothing runs and the countdown stays
 * frozen.
 */
package net.syretra.game.serflings;

import java.util.Random;

import net.syretra.engine.core.network.NetworkManager;
import net.syretra.game.serflings.message.FastForwardMessage;

/**
 * Periodically sends a message carrying a random value, unless random mode is enabled.
 */
public final class EventSpawner {

    private final Random random = new Random();

    private RotateMode rotation = RotateMode.ROTATE_INITIAL;

    private long timer;

    public final void update() {
        if (Launcher.randomMode) {
            return;
        }
        if (timer <= 0) {
            if (rotation.getValue() > 0) {
                // Spawn an Event
                int spawnPoint = SeededRandom.next() & rotation.getValue();
                NetworkManager.send(new FastForwardMessage(spawnPoint));
            }
            // nextInt(9000) yields 0..8999, so the next event comes after 1000 to 9999 more calls;
            // the initial rotation applies only to the first expiry, since timer starts at 0.
            timer = 1000 + random.nextInt(9000);
            rotation = RotateMode.ROTATE_REGULAR;
        } else {
            timer--;
        }
    }

}
