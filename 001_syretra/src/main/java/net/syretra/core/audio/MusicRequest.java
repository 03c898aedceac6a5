/*
 * Immutable value describing one music change: a non-blank filename, optional raw bytes, and the
 * loop, resume, loop-start and MIDI-loop-following settings. It is constructed from a
 * MusicRequestBuilder, whose package-private fields the constructor reads directly, and the
 * getters return those values unchanged.
 */
package net.syretra.core.audio;

/// Describes one requested music change.
public final class MusicRequest {

    private final String filename;
    private final byte[] bytes;
    private final boolean loop;
    private final boolean resume;
    private final long loopStartMillis;
    private final boolean followMidiControllerLoop;

    /**
     * The byte array is shared with the builder, not copied, and getData() returns the same
     * array.
     */
    MusicRequest(final MusicRequestBuilder builder) {
        this.filename = builder.filename;
        this.bytes = builder.bytes;
        this.loop = builder.loop;
        this.resume = builder.resume;
        this.loopStartMillis = builder.loopStartMillis;
        this.followMidiControllerLoop = builder.followMidiControllerLoop;
    }

    /**
     * The builder rejects a null or blank filename right away, so every request built through it
     * has a usable name.
     */
    public static MusicRequestBuilder builder(final String filename) {
        return new MusicRequestBuilder(filename);
    }

    public String getName() {
        return filename;
    }

    public byte[] getData() {
        return bytes;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isResume() {
        return resume;
    }

    public long getLoopStartMs() {
        return loopStartMillis;
    }

    public boolean isFollowMidiControllerLoop() {
        return followMidiControllerLoop;
    }

    @Override
    public String toString() {
        // A null byte array prints as "resource" instead of a length, while a 1024-byte array
        // prints as "bytes=1024 bytes".
        return "MusicRequest[filename=" + filename
                + ", bytes=" + (bytes == null ? "resource" : bytes.length + " bytes")
                + ", loop=" + loop
                + ", resume=" + resume
                + ", loopStartMillis=" + loopStartMillis
                + ", followMidiControllerLoop=" + followMidiControllerLoop
                + "]";
    }
}
