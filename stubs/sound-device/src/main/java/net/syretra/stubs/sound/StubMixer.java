/*
 * Stand-in sound device (stubs/), see StubMixerProvider: the mixer that hands out the lines.
 */
package net.syretra.stubs.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * The stub's single mixer: it offers source lines only (SourceDataLine and Clip, integer PCM) and
 * no target lines.
 */
final class StubMixer implements Mixer {
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private final Line.Info[] sources;
    final List<Line> openLines = new CopyOnWriteArrayList<>();

    StubMixer() {
        // Any rate and channel count of 8 to 32 bit integer PCM, signed or unsigned, in both byte orders.
        List<AudioFormat> formats = new ArrayList<>();
        for (int bits = 8; bits <= 32; bits += 8) {
            for (boolean bigEndian : new boolean[] {false, true}) {
                formats.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, bits, ANY, ANY, ANY, bigEndian));
                formats.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, bits, ANY, ANY, ANY, bigEndian));
            }
        }
        AudioFormat[] all = formats.toArray(new AudioFormat[0]);
        sources = new Line.Info[] {new DataLine.Info(SourceDataLine.class, all, ANY, ANY),
                new DataLine.Info(Clip.class, all, ANY, ANY)};
    }

    @Override
    public Info getMixerInfo() {
        return StubMixerProvider.INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return sources.clone();
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        for (Line.Info source : sources) {
            if (info.matches(source)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
        AudioFormat format = formats.length > 0 ? formats[0] : new AudioFormat(44100f, 16, 2, true, false);
        return Clip.class.equals(info.getLineClass()) ? new StubClip(this, format) : new StubSourceLine(this, format);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? ANY : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return openLines.toArray(new Line[0]);
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * open and close do nothing and isOpen always reports true, whereas a Java Sound mixer stays
     * closed until opened.
     */
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    /**
     * Listeners are ignored, so no OPEN or CLOSE events are ever sent for the mixer, unlike a Java
     * Sound mixer.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
