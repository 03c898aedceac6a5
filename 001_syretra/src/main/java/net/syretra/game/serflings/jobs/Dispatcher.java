package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.IntOps;

/**
 * Runtime dispatcher for serfling-related jobs.
 */
public final class Dispatcher {

    /**
     * Dispatches the task for the current game tick.
     *
     * <p>This helper records the elapsed tick delta and the current tick on the node,
     * then runs the movement step if the node's score allows it.</p>
     */
    public static void dispatch(GameState state, TileData node) {
        // The elapsed ticks are charged against the score in the same way as in the other jobs,
        // and movement runs only when subtractScore returns true.
        int currentTick = state.tick;
        int deltaTicks = currentTick - node.level;
        node.level = currentTick;
        if (!node.subtractScore(IntOps.maskWord(deltaTicks))) {
            return;
        }

        SerflingMovement.updateSerfling(state, node);
    }
}
