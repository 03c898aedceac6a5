package net.syretra.audio;

public final class MusicTrack2 {

    public String filename;
    public byte[] bytes;
    public long loopStartMillis = -1;
    public boolean loop;
    public MusicRequest request;
    private boolean midiFile;

    public MusicTrack2() {}

    /**
     * loopStartMillis keeps its default of -1. midiFile is decided from the filename alone.
     */
    public static MusicTrack2 fromRequest(final MusicRequest request) {
        final MusicTrack2 track = new MusicTrack2();
        track.filename = request.getFilename();
        track.bytes = request.getBytes();
        track.midiFile = AudioFileTypes.isMidiFile(request.getFilename());
        track.request = request;
        track.loop = request.isLoop();
        return track;
    }

}
