package net.syretra.game.serflings.api.mod.audio;

/**
 * Every track is optional; a null return means this provider supplies no music for that slot.
 */
public interface MusicProvider {

    /**
     * Optional. Returns the intro music; null by default.
     */
    default MusicTrack getIntroMusic() {
        return null;
    }

    /**
     * Optional. Returns the main music; null by default.
     */
    default MusicTrack getMainMusic() {
        return null;
    }

    /**
     * Optional. Returns the ending music; null by default.
     */
    default MusicTrack getEndingMusic() {
        return null;
    }
}
