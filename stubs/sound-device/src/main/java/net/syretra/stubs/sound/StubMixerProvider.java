/*
 * Stand-in sound device (stubs/): this machine has no sound card, so runs and tests put this Java
 * Sound mixer on the class path. It accepts the PCM lines the game opens (SourceDataLine, Clip) and
 * consumes their bytes in real time without playing them. Not part of the game.
 */
package net.syretra.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class StubMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "syretra stubs",
            "Consumes audio in real time and discards it", "1.0") {};
    private static final StubMixer MIXER = new StubMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("Unknown mixer: " + info);
    }
}
