/*
 * Plays one background music track at a time, chosen by file name: .mid or .midi goes to a Java
 * Sound sequencer, anything else is decoded as sampled audio through a StreamPlayer. play stops
 * and saves the current track first, then opens the new one. End-of-track events reach onLoopEnd
 * through two routes: meta on the sequencer thread and the StreamPlayer end listener. onLoopEnd
 * then either restarts the track at its loop start or stops it. Positions are stored per track
 * name so a later request with resume set continues where playback stopped. Output volume is this
 * player's own volume multiplied by the supplier's scale, and it is pushed to the active backend
 * by applyVolume.
 */
package net.syretra.core.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class MusicPlayer implements MetaEventListener {
    /**
     * Payload of the marker meta event inserted at the loop end; meta compares incoming marker
     * data against it byte for byte.
     */
    private static final byte[] LOOP_END_MARKER;
    /**
     * Track now playing, or null. It is volatile because the meta callback and the sampled end
     * listener read and clear it as well as the calling thread.
     */
    private volatile MusicTrack current;
    private volatile MusicTrack stopped;
    /**
     * Maps a track name to its last saved position as a Long: microseconds for MIDI, whatever
     * StreamPlayer.getPosition reports for sampled audio.
     */
    private final ConcurrentHashMap positions;
    private StreamPlayer sampledPlayer;
    private Sequencer sequencer;
    /**
     * Set once a sequencer cannot be obtained; from then on every MIDI request fails at once
     * without retrying.
     */
    private boolean midiFailed;
    private volatile boolean suspended;
    private volatile float volume;
    /**
     * Tick where a marker-defined MIDI loop restarts, or -1 when the current sequence has no such
     * loop.
     */
    private volatile long loopStartTick;
    /**
     * nanoTime of the previous loop pass; Long.MIN_VALUE means no pass has happened yet for the
     * current track.
     */
    private volatile long lastLoopTime;
    /**
     * Supplies the master scale as a Float; when null, the scale is taken as 1.
     */
    private Supplier volumeSupplier;
    
    /**
     * Matches names ending in .mid or .midi in any letter case, e.g. "theme.MID" and "a.midi" but
     * not "theme.ogg"; the same pattern is repeated inline in the methods below.
     */
    public static boolean isMidiFile(final String s) {
        return s.matches(".*\\.[mM][iI][dD][iI]?$");
    }
    
    public MusicPlayer() {
        this.positions = new ConcurrentHashMap();
        this.midiFailed = false;
        this.suspended = false;
        this.volume = 1.0f;
        this.loopStartTick = -1L;
        this.lastLoopTime = Long.MIN_VALUE;
    }
    
    public MusicPlayer(final Supplier volumeSupplier) {
        this.positions = new ConcurrentHashMap();
        this.midiFailed = false;
        this.suspended = false;
        this.volume = 1.0f;
        this.loopStartTick = -1L;
        this.lastLoopTime = Long.MIN_VALUE;
        this.volumeSupplier = volumeSupplier;
    }
    
    /**
     * Returns false without playing when silenced or when the chosen backend cannot open the
     * track; true means playback started and the volume was applied.
     */
    public final boolean play(final MusicRequest request) {
        Objects.requireNonNull(request, "request");
        final String name = request.getName();
        if (this.isSilenced()) {
            return false;
        }
        // Polls every 50 ms for up to 2 s until the old track no longer reports playing, then
        // throws IllegalStateException; interrupts are swallowed and polling continues.
        if (this.current != null) {
            this.stopAndSave();
            final long currentTimeMillis = System.currentTimeMillis();
            while (this.isPlaying()) {
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ignored) {}
                if (System.currentTimeMillis() - currentTimeMillis > 2000L) {
                    throw new IllegalStateException("Timeout waiting for music to stop");
                }
            }
        }
        // A fresh, non-resume request discards the saved position for this name, so it starts from
        // zero.
        if (!request.isResume()) {
            this.stopped = null;
            this.positions.remove(name);
        }
        // Resetting the loop clock keeps the first pass of this track from being compared with a
        // pass of the previous one.
        this.lastLoopTime = Long.MIN_VALUE;
        if (name.matches(".*\\.[mM][iI][dD][iI]?$")) {
            if (!this.openMidi(request)) {
                return false;
            }
            // For MIDI, current is set only after the sequencer has started; the sampled path sets
            // it inside playSampled, before play, so the end listener can see it.
            this.current = MusicTrack.of(request);
        }
        else if (!this.playSampled(request)) {
            return false;
        }
        this.applyVolume();
        return true;
    }
    
    /**
     * Obtains and opens a sequencer the first time, connected to the default synthesizer, and
     * reuses it for later tracks. Request bytes take precedence over a class resource looked up by
     * name. Unavailable MIDI sets midiFailed permanently; a missing resource or unreadable data
     * returns false.
     */
    private boolean openMidi(final MusicRequest request) {
        final String name = request.getName();
        final byte[] data = request.getData();
        if (this.midiFailed) {
            return false;
        }
        if (this.sequencer == null) {
            try {
                (this.sequencer = MidiSystem.getSequencer(true)).open();
            }
            catch (MidiUnavailableException ex) {
                ex.printStackTrace();
                this.sequencer = null;
                this.midiFailed = true;
                return false;
            }
        }
        try {
            final Sequence sequence;
            if (data != null) {
                sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
            }
            else {
                final URL resource;
                if ((resource = this.getClass().getResource(name)) != null) {
                    sequence = MidiSystem.getSequence(resource);
                }
                else {
                    sequence = null;
                }
            }
            if (sequence == null) {
                return false;
            }
            long applyLoopMarker;
            // A loop marker is inserted only for looping requests; loopStartTick then tells meta
            // whether marker events should be honoured.
            if (request.isLoop()) {
                applyLoopMarker = applyLoopMarker(sequence);
            }
            else {
                applyLoopMarker = -1L;
            }
            this.loopStartTick = applyLoopMarker;
            this.sequencer.setSequence(sequence);
            long n;
            // A resume position is applied only when it is positive; otherwise the sequence starts
            // at its beginning.
            if (request.isResume()) {
                n = this.getSavedPosition(name);
            }
            else {
                n = 0L;
            }
            final long position;
            if ((position = n) > 0L) {
                this.sequencer.setMicrosecondPosition(position);
            }
            // Removing the listener before adding it keeps repeated plays on the same sequencer
            // from registering this listener twice.
            this.sequencer.removeMetaEventListener(this);
            this.sequencer.addMetaEventListener(this);
            this.sequencer.start();
            return true;
        }
        catch (InvalidMidiDataException | IOException ex) {
            ex.printStackTrace();
            this.sequencer.stop();
            return false;
        }
    }
    
    // controller 116 marks the loop start and 117 the loop end; a marker meta event is added at the end tick
    private static long applyLoopMarker(final Sequence sequence) {
        // Returns the loop start tick, or -1 with the sequence unchanged. For example, controller
        // 116 at tick 480 and controller 117 at tick 1920 insert the marker into track 0 at tick
        // 1920 and return 480. A 117 that appears only before the first 116 yields -1.
        final long tick;
        if ((tick = findTick(sequence, 116, -1L)) < 0L) {
            return -1L;
        }
        final long tick2;
        if ((tick2 = findTick(sequence, 117, tick)) < 0L) {
            return -1L;
        }
        final Track[] tracks;
        if ((tracks = sequence.getTracks()).length == 0) {
            return -1L;
        }
        try {
            tracks[0].add(new MidiEvent(new MetaMessage(6, MusicPlayer.LOOP_END_MARKER, MusicPlayer.LOOP_END_MARKER.length), tick2));
            return tick;
        }
        catch (InvalidMidiDataException ex) {
            ex.printStackTrace();
            return -1L;
        }
    }
    
    /**
     * Scans every track for control-change messages (command 176) with the given controller number
     * and returns the earliest tick strictly after `after`, or -1. Passing -1 lets tick 0 match.
     */
    private static long findTick(final Sequence sequence, final int controller, final long after) {
        long found = -1L;
        for (final Track track : sequence.getTracks()) {
            for (int i = 0; i < track.size(); ++i) {
                final MidiEvent event;
                final MidiMessage message;
                if ((message = (event = track.get(i)).getMessage()) instanceof ShortMessage) {
                    final ShortMessage shortMessage;
                    if ((shortMessage = (ShortMessage)message).getCommand() == 176 && shortMessage.getData1() == controller) {
                        final long tick;
                        if ((tick = event.getTick()) > after && (found < 0L || tick < found)) {
                            found = tick;
                        }
                    }
                }
            }
        }
        return found;
    }
    
    /**
     * The StreamPlayer is created and initialised once and then reused. Volume and end listener
     * are set before playback begins, so the first samples already use the scaled volume. Any
     * exception clears current, stops the player and returns false.
     */
    private boolean playSampled(final MusicRequest request) {
        final String name = request.getName();
        final byte[] data = request.getData();
        if (this.sampledPlayer == null) {
            this.sampledPlayer = new StreamPlayer();
            this.sampledPlayer.init();
        }
        try {
            final AudioInputStream openAudioStream = this.openAudioStream(name, data);
            long n;
            if (request.isResume()) {
                n = this.getSavedPosition(name);
            }
            else {
                n = 0L;
            }
            final float scaledVolume = this.getVolumeScale() * this.volume;
            this.sampledPlayer.setVolume(scaledVolume);
            this.sampledPlayer.setEndListener(this::onLoopEnd);
            this.current = MusicTrack.of(request);
            this.sampledPlayer.play(openAudioStream, n);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.current = null;
            this.sampledPlayer.stop();
            return false;
        }
    }
    
    /**
     * Request bytes take precedence over a class resource. If decoding fails, the raw stream is
     * closed before the exception is rethrown.
     */
    private AudioInputStream openAudioStream(final String name, final byte[] buf) throws IOException, UnsupportedAudioFileException {
        InputStream stream;
        if (buf != null) {
            stream = new ByteArrayInputStream(buf);
        }
        else {
            stream = this.getClass().getResourceAsStream(name);
        }
        if (stream == null) {
            throw new IOException("Resource not found: " + name);
        }
        AudioInputStream audioInputStream;
        final AudioFormat format;
        try {
            audioInputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
        }
        catch (UnsupportedAudioFileException | IOException ex) {
            stream.close();
            throw ex;
        }
        // Non-PCM sources are converted to 16-bit signed little-endian PCM at the same rate and
        // channel count. Frame size is 2 bytes per channel, so stereo gives 4-byte frames.
        if ((format = audioInputStream.getFormat()).getEncoding() != AudioFormat.Encoding.PCM_SIGNED && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
            audioInputStream = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16, format.getChannels(), format.getChannels() << 1, format.getSampleRate(), false), audioInputStream);
        }
        return audioInputStream;
    }
    
    /**
     * An absent, null or non-positive saved value all give 0.
     */
    private long getSavedPosition(final String s) {
        Long value;
        if ((value = (Long) this.positions.get(s)) != null && value > 0L) {
            return value;
        }
        return 0L;
    }
    
    /**
     * For MIDI this does not ask whether the sequencer is running; a current track plus a usable
     * sequencer counts as playing. Sampled audio defers to StreamPlayer.
     */
    public final boolean isPlaying() {
        final MusicTrack current;
        if ((current = this.current) == null) {
            return false;
        }
        final String name;
        if ((name = current.name).matches(".*\\.[mM][iI][dD][iI]?$")) {
            return !this.midiFailed && this.sequencer != null;
        }
        return this.sampledPlayer != null && this.sampledPlayer.isPlaying();
    }
    
    /**
     * Saves the position into both the track and the positions map and remembers the track in
     * stopped. It then detaches the end callback so the stopped track cannot trigger onLoopEnd.
     * MIDI reads the position before stopping; sampled audio stops first. When the backend is
     * missing, it returns early and leaves current set.
     */
    public final void stopAndSave() {
        final MusicTrack current;
        if ((current = this.current) == null) {
            return;
        }
        final String name;
        if ((name = current.name).matches(".*\\.[mM][iI][dD][iI]?$")) {
            if (this.midiFailed || this.sequencer == null) {
                return;
            }
            current.position = this.sequencer.getMicrosecondPosition();
            this.stopped = current;
            this.positions.put(current.name, current.position);
            this.sequencer.stop();
            this.sequencer.removeMetaEventListener(this);
        }
        else {
            if (this.sampledPlayer == null) {
                return;
            }
            this.sampledPlayer.stop();
            current.position = this.sampledPlayer.getPosition();
            this.stopped = current;
            this.positions.put(current.name, current.position);
            this.sampledPlayer.setEndListener(null);
        }
        this.current = null;
    }
    
    /**
     * Unboxes the supplier's Float on every call, so a change to the master volume is seen
     * immediately.
     */
    private float getVolumeScale() {
        if (this.volumeSupplier == null) {
            return 1.0f;
        }
        return (Float) this.volumeSupplier.get();
    }
    
    public final void applyVolume() {
        final MusicTrack current;
        if ((current = this.current) == null || !this.isPlaying()) {
            return;
        }
        // Effective volume is the product of the two, e.g. master 0.5 times music 0.8 gives 0.4.
        final float scaledVolume = this.getVolumeScale() * this.volume;
        final String name;
        if ((name = current.name).matches(".*\\.[mM][iI][dD][iI]?$")) {
            if (this.midiFailed || this.sequencer == null) {
                return;
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException ignored) {}
            try {
                // channel volume (controller 7) on all 16 channels
                final Receiver receiver = this.sequencer.getTransmitters().iterator().next().getReceiver();
                // Controller value is the square root of the volume scaled to 0..127 and clamped,
                // e.g. 0.4 gives sqrt 0.632 × 127 = 80.3, so 80, and 0.25 gives 63.5, rounded to
                // 64.
                final int max = Math.max(0, Math.min(127, Math.round((float)Math.sqrt(scaledVolume) * 127.0f)));
                final ShortMessage shortMessage = new ShortMessage();
                for (int i = 0; i < 16; ++i) {
                    // One message object is reused for each channel; timestamp -1 asks the
                    // receiver to act immediately.
                    shortMessage.setMessage(176, i, 7, max);
                    receiver.send(shortMessage, -1L);
                }
            }
            catch (InvalidMidiDataException ex) {
                ex.printStackTrace();
            }
        }
        else if (this.sampledPlayer != null) {
            this.sampledPlayer.setVolume(scaledVolume);
        }
    }
    
    @Override
    public final void meta(final MetaMessage metaMessage) {
        // Type 47 is the MIDI end-of-track meta event, which ends both looping and one-shot tracks
        // through onLoopEnd.
        if (metaMessage.getType() == 47) {
            this.onLoopEnd();
            return;
        }
        // Type 6 is a marker meta event; it triggers a loop only when a marker loop was installed,
        // the track loops, and the payload equals LOOP_END_MARKER.
        if (metaMessage.getType() == 6 && this.loopStartTick >= 0L) {
            final MusicTrack current;
            if ((current = this.current) != null && current.looping && Arrays.equals(metaMessage.getData(), MusicPlayer.LOOP_END_MARKER)) {
                this.seekForLoop(current);
                this.applyVolume();
            }
        }
    }
    
    // a loop start in milliseconds from the request takes precedence over the MIDI loop marker
    private void seekForLoop(final MusicTrack track) {
        // A millisecond start is converted to microseconds and capped at the sequence length, e.g.
        // 12000 ms gives 12,000,000 µs. Without it, the marker tick is used, and failing that, the
        // beginning.
        final long loopStart = track.request.getLoopStartMs();
        final long loopStartTick = this.loopStartTick;
        if (loopStart > 0L) {
            this.sequencer.setMicrosecondPosition(Math.min(loopStart * 1000L, this.sequencer.getMicrosecondLength()));
        }
        else if (loopStartTick >= 0L) {
            this.sequencer.setTickPosition(loopStartTick);
        }
        else {
            this.sequencer.setMicrosecondPosition(0L);
        }
    }
    
    /**
     * Forgets every saved resume point; tracks already playing are unaffected.
     */
    public final void clearPositions() {
        this.positions.clear();
    }
    
    /**
     * Handles the end of a pass from either backend. A looping track restarts at its loop start. A
     * one-shot track is stopped, and its saved position is dropped so the next play starts from
     * zero.
     */
    public final void onLoopEnd() {
        final MusicTrack current;
        if ((current = this.current) == null) {
            return;
        }
        if (current.looping) {
            final long nanoTime = System.nanoTime();
            final long lastLoopTime = this.lastLoopTime;
            this.lastLoopTime = nanoTime;
            // Two passes closer than 250,000,000 ns (250 ms) stop the track and drop its position,
            // so a loop start at or past the end cannot spin endlessly.
            if (lastLoopTime != Long.MIN_VALUE && nanoTime - lastLoopTime < 250000000L) {
                System.out.println("Music loop aborted, a pass is shorter than 250 ms (check loop start): " + current.name);
                this.stopAndSave();
                this.positions.remove(current.name);
                return;
            }
        }
        final String name;
        if ((name = current.name).matches(".*\\.[mM][iI][dD][iI]?$")) {
            if (current.looping) {
                this.seekForLoop(current);
                // The sequencer halts at end of track, so after seeking it has to be started
                // again.
                this.sequencer.start();
                this.applyVolume();
            }
            else {
                this.stopAndSave();
                this.positions.remove(current.name);
            }
        }
        else if (current.looping) {
            try {
                // The sampled stream has been consumed, so it is reopened from the same bytes or
                // resource.
                final AudioInputStream openAudioStream = this.openAudioStream(current.name, current.data);
                final StreamPlayer sampledPlayer = this.sampledPlayer;
                final AudioFormat format = openAudioStream.getFormat();
                final long loopStart = current.request.getLoopStartMs();
                // loop start converted from milliseconds to a byte offset
                final long offset;
                // The millisecond start becomes a frame-aligned byte offset, e.g. 1500 ms at 44100
                // frames/s is 66150 frames, times 4-byte frames gives 264600 bytes. Unknown rate
                // or frame size falls back to 0.
                if (loopStart > 0L && !(format.getFrameRate() <= 0.0f) && format.getFrameSize() > 0) {
                    offset = Math.round(loopStart * (double)format.getFrameRate() / 1000.0) * format.getFrameSize();
                }
                else {
                    offset = 0L;
                }
                sampledPlayer.play(openAudioStream, offset);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A failed reopen clears current, so later end events and volume calls see no
                // track.
                this.current = null;
            }
        }
        else {
            this.stopAndSave();
            this.positions.remove(current.name);
        }
    }
    
    /**
     * Sets the flag first so play refuses new tracks, then stops and saves the current track for a
     * later resume.
     */
    public final void suspend() {
        this.suspended = true;
        this.stopAndSave();
    }

    /** Same as suspend. */
    public final void pause() { suspend(); }
    
    /**
     * Music counts as silenced while suspended or when either its own volume or the master scale
     * is exactly zero.
     */
    public final boolean isSilenced() {
        return this.suspended || this.volume == 0.0f || this.getVolumeScale() == 0.0f;
    }
    
    /**
     * Only clears the suspended flag; nothing restarts until the next play call.
     */
    public final void resume(final boolean b) {
        this.suspended = false;
    }
    
    public final boolean isPaused() {
        return this.suspended;
    }
    
    public final void setPaused(final boolean paused) {
        if (paused) {
            this.suspend();
        } else {
            this.resume(false);
        }
    }
    
    public final void togglePause() {
        this.setPaused(!this.suspended);
    }
    
    public final float getVolume() {
        return this.volume;
    }
    
    /**
     * Clamps to 0..1 like AudioMixer, then pushes the result to the active backend.
     */
    public final void setVolume(float volume) {
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        else if (volume > 1.0f) {
            volume = 1.0f;
        }
        this.volume = volume;
        this.applyVolume();
    }
    
    /**
     * Closes the backends but keeps the references, so later calls reach the closed sequencer and
     * player.
     */
    public final void close() {
        if (this.sequencer != null) {
            this.sequencer.close();
        }
        if (this.sampledPlayer != null) {
            this.sampledPlayer.close();
        }
    }
    
    static {
        LOOP_END_MARKER = "loop-end".getBytes(StandardCharsets.US_ASCII);
    }
}
