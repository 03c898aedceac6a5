/*
 * Bundles a music request's name, bytes and loop flag with per-track playback state such as
 * position and loop start, so a player can keep them together while a track plays.
 */
package net.syretra.core.audio;

public final class MusicTrack {

    public String name;
    public byte[] data;
    public long loopStartMillis = -1;
    public boolean looping;
    public long position;
    public MusicRequest request;
    private boolean midiFile;

    /**
     * Leaves every field at its default; of() fills them from a request instead.
     */
    public MusicTrack() {}

    /**
     * loopStartMillis keeps its default of -1. midiFile is decided from the name alone.
     */
    public static MusicTrack of(final MusicRequest request) {
        final MusicTrack track = new MusicTrack();
        track.name = request.getName();
        track.data = request.getData();
        track.midiFile = MusicPlayer.isMidiFile(request.getName());
        track.request = request;
        track.looping = request.isLoop();
        return track;
    }

}
