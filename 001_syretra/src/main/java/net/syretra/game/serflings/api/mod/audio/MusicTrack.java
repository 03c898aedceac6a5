/*
 * Immutable holder of a file name and its raw bytes; the array is stored and returned as given,
 * with no copy made.
 */
package net.syretra.game.serflings.api.mod.audio;

/**
 * Value class representing one music track.
 */
public final class MusicTrack {

    private final String filename;
    private final byte[] bytes;

    public MusicTrack(String filename, byte[] bytes) {
        this.filename = filename;
        this.bytes = bytes;
    }

    public final String getFilename() {
        return filename;
    }
    public final byte[] getBytes() {
        return bytes;
    }
}
