/*
 * Stand-in sound device (stubs/), see StubMixerProvider: a clip holds its data and runs through it
 * in real time; at the end it stops itself and tells its listeners, as a real clip does.
 */
package net.syretra.stubs.sound;

import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;

/**
 * Starting the clip launches a daemon watcher thread that repeatedly advances the played frame
 * count up to limit(). While loops remain, it sets the position back to loopStart. Otherwise it
 * stops the clip once the end is reached. The loop fields are shared with that thread under the
 * clip's lock, and loop() sets the count before it calls start().
 */
final class StubClip extends StubLine implements Clip {
    private byte[] data;
    private int frames;
    private int loopStart;
    private int loopEnd = -1;
    /** Loops left; LOOP_CONTINUOUSLY is -1. Guarded by this. */
    private int loops;

    StubClip(StubMixer mixer, AudioFormat format) {
        super(mixer, Clip.class, format);
    }

    @Override
    protected long limit() {
        return loops != 0 && loopEnd >= 0 ? loopEnd + 1 : frames;
    }

    @Override
    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
        if (open) {
            throw new IllegalStateException("Clip is already open");
        }
        synchronized (this) {
            this.format = format;
            this.bufferSize = bufferSize - bufferSize % frameSize();
            this.data = Arrays.copyOfRange(data, offset, offset + this.bufferSize);
            frames = this.bufferSize / frameSize();
            played = 0;
            loopStart = 0;
            loopEnd = -1;
        }
        opened();
    }

    @Override
    public void open(AudioInputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        open(stream.getFormat(), bytes, 0, bytes.length);
    }

    @Override
    public void open() {
        throw new IllegalArgumentException("A clip needs its data to open");
    }

    @Override
    public void start() {
        boolean wasRunning = running;
        super.start();
        if (!wasRunning && running) {
            Thread watcher = new Thread(this::watch, "stub-clip");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    /** Wraps loops and stops the clip at its end. */
    private void watch() {
        while (true) {
            pause();
            synchronized (this) {
                if (!running) {
                    return;
                }
                advance(limit());
                if (played < limit()) {
                    continue;
                }
                if (loops != 0) {
                    played = loopStart;
                    if (loops > 0) {
                        loops--;
                    }
                    continue;
                }
            }
            stop();
            return;
        }
    }

    @Override
    public void loop(int count) {
        synchronized (this) {
            loops = count;
        }
        start();
    }

    @Override
    public synchronized void setLoopPoints(int start, int end) {
        if (start < 0 || start >= frames || end >= frames || (end >= 0 && end < start)) {
            throw new IllegalArgumentException("Invalid loop points: " + start + ", " + end);
        }
        loopStart = start;
        loopEnd = end;
    }

    @Override
    public synchronized void setFramePosition(int frame) {
        advance(limit());
        played = Math.max(0, Math.min(frames, frame));
    }

    @Override
    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * frameRate() / 1e6));
    }

    @Override
    public int getFrameLength() {
        return frames;
    }

    @Override
    public long getMicrosecondLength() {
        return (long) (frames * 1e6 / frameRate());
    }

    @Override
    public void drain() {
        while (open && running) {
            pause();
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public int available() {
        return 0;
    }
}
