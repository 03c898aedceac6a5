package net.syretra.game.serflings.mod.d4xx;

/**
 * Key length sets the repeat period in loadTrack. An empty key makes every non-empty track load as
 * null.
 */
final class XorKey {
    // Placeholder: replace with the real 32-byte key.
    static final byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
