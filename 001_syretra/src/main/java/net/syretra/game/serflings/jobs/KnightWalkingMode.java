package net.syretra.game.serflings.jobs;

/** How a knight walks: over open ground or along a path. */
enum KnightWalkingMode {
    /**
     * Declaration order fixes each ordinal, so reordering changes their values.
     */
    KNIGHT_WALKING_OPEN,
    KNIGHT_WALKING_PATH;
}
