/*
 * Stand-in sound device (stubs/), see StubMixerProvider: what its lines share. The play position
 * moves on with the clock while the line runs, at the format's frame rate.
 */
package net.syretra.stubs.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Shared base of the stub's lines: the play position comes from the system clock, capped by what
 * the subclass allows, and no audio is ever output.
 */
abstract class StubLine implements DataLine {
    private final StubMixer mixer;
    private final Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The gain control accepts values but they change nothing, since the stub produces no sound.
     */
    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
    protected AudioFormat format;
    protected int bufferSize;
    protected volatile boolean open;
    protected volatile boolean running;
    /** Frames played so far; guarded by this. */
    protected double played;
    private long lastNanos;

    StubLine(StubMixer mixer, Class<?> lineClass, AudioFormat format) {
        this.mixer = mixer;
        this.info = new Info(lineClass, format);
        this.format = format;
    }

    /** Moves the position on by the time passed while running, but not past limit. */
    protected final synchronized void advance(long limit) {
        long now = System.nanoTime();
        if (running) {
            played = Math.max(played, Math.min(limit, played + (now - lastNanos) * (double) frameRate() / 1e9));
        }
        lastNanos = now;
    }

    /** Frames the position may reach now. */
    protected abstract long limit();

    protected final float frameRate() {
        return format.getFrameRate() > 0 ? format.getFrameRate() : 44100f;
    }

    protected final int frameSize() {
        return Math.max(1, format.getFrameSize());
    }

    protected final void opened() {
        open = true;
        mixer.openLines.add(this);
        fire(LineEvent.Type.OPEN);
    }

    protected final void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }

    @Override
    public void start() {
        boolean started;
        synchronized (this) {
            advance(limit());
            started = open && !running;
            running = open;
        }
        if (started) {
            // START is fired as soon as start() is called on an open line, whereas Java Sound
            // sends START when the line actually begins active I/O; likewise isActive here just
            // mirrors running rather than real data flow.
            fire(LineEvent.Type.START);
        }
    }

    @Override
    public void stop() {
        boolean stopped;
        synchronized (this) {
            advance(limit());
            stopped = running;
            running = false;
        }
        if (stopped) {
            fire(LineEvent.Type.STOP);
        }
    }

    @Override
    public void close() {
        if (!open) {
            return;
        }
        stop();
        open = false;
        mixer.openLines.remove(this);
        fire(LineEvent.Type.CLOSE);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        advance(limit());
        return (long) played;
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / frameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Info getLineInfo() {
        return info;
    }

    @Override
    public Control[] getControls() {
        return new Control[] {gain};
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return FloatControl.Type.MASTER_GAIN.equals(control);
    }

    @Override
    public Control getControl(Control.Type control) {
        if (!isControlSupported(control)) {
            throw new IllegalArgumentException("Unsupported control type: " + control);
        }
        return gain;
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
