/*
 * Stand-in sound device (stubs/), see StubMixerProvider: a streaming line. write blocks while its
 * buffer is full, so a writer is held to the real-time rate.
 */
package net.syretra.stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

final class StubSourceLine extends StubLine implements SourceDataLine {
    /** Frames written so far; guarded by this. */
    private long written;

    StubSourceLine(StubMixer mixer, AudioFormat format) {
        super(mixer, SourceDataLine.class, format);
    }

    @Override
    protected long limit() {
        return written;
    }

    @Override
    public void open(AudioFormat format, int bufferSize) {
        if (open) {
            return;
        }
        synchronized (this) {
            this.format = format;
            // Half a second unless asked otherwise, in whole frames.
            int size = bufferSize > 0 ? bufferSize : (int) (frameRate() / 2) * frameSize();
            this.bufferSize = Math.max(frameSize(), size - size % frameSize());
            written = 0;
            played = 0;
        }
        opened();
    }

    @Override
    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() {
        open(format);
    }

    @Override
    public int write(byte[] b, int off, int len) {
        if (len % frameSize() != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len);
        }
        int done = 0;
        while (done < len && open) {
            synchronized (this) {
                advance(written);
                long room = bufferSize / frameSize() - (written - (long) played);
                int n = (int) Math.min(room * frameSize(), len - done);
                if (n > 0) {
                    written += n / frameSize();
                    done += n;
                }
            }
            // Like a real line: a stopped line takes what fits and returns.
            if (done < len) {
                if (!running) {
                    break;
                }
                pause();
            }
        }
        return done;
    }

    @Override
    public void drain() {
        while (open && running) {
            synchronized (this) {
                advance(written);
                if (played >= written) {
                    return;
                }
            }
            pause();
        }
    }

    @Override
    public synchronized void flush() {
        advance(written);
        written = (long) played;
        played = written;
    }

    @Override
    public synchronized int available() {
        advance(written);
        return (int) (bufferSize - (written - (long) played) * frameSize());
    }
}
