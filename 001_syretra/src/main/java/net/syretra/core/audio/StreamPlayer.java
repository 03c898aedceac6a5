/*
 * Plays one AudioInputStream at a time on a single daemon worker thread started by init(). play()
 * parks a stream in a pending slot under lock, and run() waits for it, moves it to currentStream
 * and calls playStream(). playStream() copies whole frames to a SourceDataLine, applies gain and
 * advances bytePosition. stop() and close() signal through the volatile stopRequested and shutdown
 * flags, which the copy loop checks on every pass, and stop() then waits for currentStream to
 * clear. Nothing plays until init() has been called.
 */
package net.syretra.core.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 Plays audio streamed directly from an {@link AudioInputStream} on a background thread.
 <p>
 Supports play, stop, and tracking of the current playback position.
 */
public final class StreamPlayer implements Runnable {

    /**
     * This monitor guards the stream slots and the thread reference, and it carries the
     * wait/notify signals between callers and the worker.
     */
    private final Object lock = new Object();

    // Guarded by lock.
    private AudioInputStream currentStream;
    /**
     * At most one stream waits here, and a newer play() call closes and replaces it.
     */
    private AudioInputStream pendingStream;
    /**
     * Number of bytes to discard from the start of the pending stream before playback.
     */
    private long pendingLoopStart;
    private Thread thread;

    private volatile boolean shutdown;
    private volatile boolean stopRequested;
    private volatile Runnable onFinished;
    /**
     * Only the worker thread writes this value, and getPosition reads it without the lock, so it
     * is volatile.
     */
    private volatile long bytePosition;

    /**
     * Calling this again while a worker thread exists does nothing.
     */
    public final void init() {
        synchronized (lock) {
            if (thread != null) {
                return;
            }
            thread = new Thread(this, getClass().getSimpleName());
            // The thread is a daemon, so a playing worker does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     Sets a callback that fires when the current stream ends naturally — that is, when the
     input stream is fully consumed rather than interrupted by a stop or shutdown.
     The callback is invoked on the player's internal thread, so it should do minimal work.
     */
    public final void setEndListener(final Runnable onFinished) {
        this.onFinished = onFinished;
    }

    @Override
    public final void run() {
        while (!shutdown) {
            AudioInputStream streamToPlay;
            long skip;
            synchronized (lock) {
                // The loop guards against spurious wakeups and against notifies from stop() or
                // close() that leave no stream. Interrupts are swallowed and the wait resumes.
                while (pendingStream == null && !shutdown) {
                    try {
                        lock.wait();
                    } catch (final InterruptedException ignored) {
                    }
                }
                if (shutdown) {
                    return;
                }
                streamToPlay = pendingStream;
                skip = pendingLoopStart;
                pendingStream = null;
                pendingLoopStart = 0L;
                currentStream = streamToPlay;
                bytePosition = skip;
                // Clearing the flag here and again after playback means a stop aimed at an earlier
                // stream cannot cut this one short.
                stopRequested = false;
            }

            // Playback runs without the lock, so play, stop and isPlaying callers are not blocked
            // for the length of the track.
            final boolean finished = playStream(streamToPlay, skip);

            synchronized (lock) {
                // A stream played to its end resets the position to 0. A stopped stream keeps the
                // position where it was interrupted, so getPosition still reports it.
                if (finished) {
                    bytePosition = 0L;
                }
                stopRequested = false;
                currentStream = null;
                // Wakes stop() callers that are waiting for currentStream to become null.
                lock.notifyAll();
            }

            // Read once so a concurrent setEndListener cannot change it between the check and the
            // call. A throwing callback is logged and the worker keeps running.
            final Runnable callback = onFinished;
            if (finished && callback != null) {
                try {
                    callback.run();
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the input reached end of stream with no stop or shutdown. The line
     * and the stream are closed on every path.
     */
    private boolean playStream(final AudioInputStream stream, final long skip) {
        boolean finished = false;
        SourceDataLine line = null;
        try {
            final AudioFormat format = stream.getFormat();
            // The frame size can be reported as AudioSystem.NOT_SPECIFIED (-1), and the floor of 1
            // keeps the modulo alignment below defined.
            final int frameSize = Math.max(1, format.getFrameSize());
            line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            if (format.getFrameRate() > 0f) {
                // The line buffer holds about half a second of audio. For example, 44100 frames/s
                // × 4 bytes / 2 = 88200 bytes, which is already a whole number of frames.
                final int bufferSize = (int) (format.getFrameRate() * frameSize / 2f);
                line.open(format, bufferSize - (bufferSize % frameSize));
            } else {
                line.open(format);
            }
            line.start();

            final boolean gainControlSupported = line.isControlSupported(FloatControl.Type.MASTER_GAIN);
            // Fall back to sample scaling when the line exposes no volume control.
            // Only plain 16-bit PCM is scaled in place.
            final boolean softwareGain =
                    !gainControlSupported
                    && format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED
                    && format.getSampleSizeInBits() == 16;
            // This sentinel makes the first loop pass push the current gain to the line control.
            float lastAppliedGain = -1f;

            // The 16384-byte buffer is rounded down to whole frames, for example to 16380 bytes
            // for 6-byte frames.
            final int bufferSize = 16384 - (16384 % frameSize);
            final byte[] buffer = new byte[bufferSize];
            long totalSkipped = 0;
            // Skip ahead to the start position by reading and discarding bytes.
            if (skip > 0) {
                // Align the skip count to a frame boundary so reads start cleanly.
                final long remaining = skip - (skip % frameSize);
                final byte[] skipBuffer = new byte[16384];
                long bytesSkipped = 0;
                int idleReads = 0;
                while (bytesSkipped < remaining && !shutdown && !stopRequested) {
                    final int wanted = (int) Math.min(skipBuffer.length, remaining - bytesSkipped);
                    final int read = stream.read(skipBuffer, 0, wanted);
                    if (read < 0) break;
                    // Zero-byte reads are retried at most 1000 times, so a stream that never
                    // advances cannot stall the skip. A negative read ends the skip early.
                    if (read == 0) {
                        if (++idleReads > 1000) break;
                        continue;
                    }
                    bytesSkipped += read;
                }
                totalSkipped = bytesSkipped;
            }
            // The reported position starts at the number of skipped bytes.
            bytePosition = totalSkipped;

            int bytesBuffered = 0;
            byte[] pending = buffer;
            while (!shutdown && !stopRequested) {
                // Gain is read once per pass, so the control update and the software scaling use
                // the same value.
                final float gain = this.gain;
                if (gainControlSupported && gain != lastAppliedGain) {
                    final FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                    // Converts the linear gain to decibels with 20·log10(gain); 0.5 gives about
                    // -6.02 dB. Gain is floored at 0.0001 (-80 dB) to avoid log10(0), and the
                    // result is then clamped to the control's range.
                    final float gainDb = (float) (20.0 * Math.log10(Math.max(gain, 0.0001f)));
                    control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), gainDb)));
                    lastAppliedGain = gain;
                }

                // New data is appended after any partial frame carried over from the previous
                // pass.
                final int read = stream.read(pending, bytesBuffered, pending.length - bytesBuffered);
                if (read < 0) {
                    finished = true;
                    break;
                }
                bytesBuffered += read;

                // Only whole frames are written. With 4-byte frames and 10 buffered bytes, 8 bytes
                // are written and 2 are carried over.
                final int bytesToWrite = bytesBuffered - (bytesBuffered % frameSize);
                if (bytesToWrite > 0) {
                    // Software scaling only attenuates: it is skipped when the gain is 1 or more.
                    if (softwareGain && !(gain >= 1f)) {
                        final boolean bigEndian = format.isBigEndian();
                        for (int i = 0; i + 1 < bytesToWrite; i += 2) {
                            // The high byte keeps its sign through the shift, and the low byte is
                            // masked to 0–255. For example, big-endian bytes 0xFF,0x38 give -200,
                            // which becomes -100 at a gain of 0.5.
                            final int sample = bigEndian
                                    ? (pending[i] << 8) | (pending[i + 1] & 0xFF)
                                    : (pending[i + 1] << 8) | (pending[i] & 0xFF);
                            final int scaled = (int) (sample * gain);
                            if (bigEndian) {
                                pending[i] = (byte) (scaled >> 8);
                                pending[i + 1] = (byte) scaled;
                            } else {
                                pending[i] = (byte) scaled;
                                pending[i + 1] = (byte) (scaled >> 8);
                            }
                        }
                    }
                    // SourceDataLine.write blocks until the line accepts the data, which paces
                    // this loop to playback speed.
                    line.write(pending, 0, bytesToWrite);
                    // Counts the bytes handed to the line, which can run ahead of what has been
                    // heard by up to the line's buffer size.
                    bytePosition += bytesToWrite;
                }
                bytesBuffered -= bytesToWrite;
                if (bytesBuffered > 0) {
                    // Moves the leftover partial frame to the front of the buffer for the next
                    // read.
                    System.arraycopy(pending, bytesToWrite, pending, 0, bytesBuffered);
                }
            }

            if (!finished) {
                // Interrupted: report the position actually played by the line.
                bytePosition = totalSkipped + line.getLongFramePosition() * frameSize;
            }
            if (finished) {
                // Let the queued audio finish playing.
                if (!shutdown && !stopRequested) {
                    line.drain();
                }
            }
        } catch (final Exception ex) {
            // Any failure, such as no matching line or an I/O error, counts as not finished, so
            // the end callback does not fire.
            ex.printStackTrace();
            finished = false;
        } finally {
            if (line != null) {
                try {
                    line.close();
                } catch (final Exception ignored) {
                }
            }
            try {
                stream.close();
            } catch (final Exception ignored) {
            }
        }
        // A stop or shutdown that arrives after the last read still turns the result into false.
        return finished && !shutdown && !stopRequested;
    }

    /**
     * Null streams are ignored. A stream that is already playing is not interrupted, so the new
     * one starts after it ends. The skip is a byte offset, such as a value from getPosition.
     */
    public final void play(final AudioInputStream stream, final long skip) {
        if (stream == null) {
            return;
        }
        synchronized (lock) {
            closeStream(pendingStream);
            pendingStream = stream;
            pendingLoopStart = skip;
            lock.notifyAll();
        }
    }

    public final void stop() {
        synchronized (lock) {
            closeStream(pendingStream);
            pendingStream = null;
            pendingLoopStart = 0L;
            if (currentStream == null) {
                return;
            }
            stopRequested = true;
            // On the worker thread itself, waiting would never see currentStream clear, so the
            // method returns right after setting the flag.
            if (Thread.currentThread() == thread) {
                return;
            }
            while (currentStream != null && !shutdown) {
                try {
                    // wait releases the lock so the worker can enter its closing block. The 100 ms
                    // timeout also rechecks shutdown.
                    lock.wait(100);
                } catch (final InterruptedException ignored) {
                }
            }
        }
    }

    public final boolean isPlaying() {
        synchronized (lock) {
            // Also returns true while a stream is queued but has not yet been claimed by the
            // worker.
            return currentStream != null || pendingStream != null;
        }
    }

    /**
     Returns the current playback position in bytes from the start of the stream.
     */
    public final long getPosition() {
        return bytePosition;
    }

    private volatile float gain = 1.0f;

    /**
     Sets the playback gain as a linear amplitude multiplier (0.0 = silence, 1.0 = normal).
     Changes take effect on the next audio buffer write.
     */
    public final void setVolume(final float gain) {
        this.gain = gain;
    }

    /**
     * shutdown is never cleared, so a closed player stays stopped. A current stream ends at the
     * next loop check, though a blocking write or drain can delay that.
     */
    public final void close() {
        final Thread workerThread;
        synchronized (lock) {
            shutdown = true;
            closeStream(pendingStream);
            pendingStream = null;
            workerThread = thread;
            thread = null;
            lock.notifyAll();
        }
        // Skipping the join when called from the worker avoids a thread waiting the full 5 s for
        // itself.
        if (workerThread != null && workerThread != Thread.currentThread()) {
            try {
                workerThread.join(5000);
            } catch (final InterruptedException ignored) {
            }
        }
    }

    /**
     * Close errors are ignored because the stream is being discarded anyway.
     */
    private static void closeStream(final AudioInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (final Exception ignored) {
            }
        }
    }

}
