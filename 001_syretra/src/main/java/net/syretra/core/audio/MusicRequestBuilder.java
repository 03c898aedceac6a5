/*
 * Collects the options for a MusicRequest through chained setters and passes itself to the
 * MusicRequest constructor in build(). The fields are package-private so that constructor can read
 * them without getters. Only the filename is validated; the other values are stored as given.
 */
package net.syretra.core.audio;

import java.util.Objects;

/// Builder for [MusicRequest].
public final class MusicRequestBuilder {

    final String filename;
    byte[] bytes;
    boolean loop;
    /**
     * No setter exists for loopStartMillis, so built requests always have loop start 0. Resume
     * defaults to true.
     */
    boolean resume = true;
    long loopStartMillis;
    boolean followMidiControllerLoop;

    MusicRequestBuilder(final String filename) {
        // A null filename throws NullPointerException, and an empty or whitespace-only one throws
        // IllegalArgumentException.
        this.filename = Objects.requireNonNull(filename, "filename");
        if (filename.isBlank()) {
            throw new IllegalArgumentException("filename must not be blank");
        }
    }

    public MusicRequestBuilder bytes(final byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public MusicRequestBuilder loop(final boolean loop) {
        this.loop = loop;
        return this;
    }

    public MusicRequestBuilder resume(final boolean resume) {
        this.resume = resume;
        return this;
    }

    public MusicRequestBuilder withFollowMidiControllerLoop(final boolean followMidiControllerLoop) {
        this.followMidiControllerLoop = followMidiControllerLoop;
        return this;
    }

    /**
     * Each call builds a new request from the current field values, so later setter calls do not
     * change requests already built.
     */
    public MusicRequest build() {
        return new MusicRequest(this);
    }
}
