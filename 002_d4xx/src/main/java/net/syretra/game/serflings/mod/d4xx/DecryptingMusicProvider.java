/*
 * Serves three music tracks, each loaded from a bundled resource on first request, XOR-decoded,
 * and cached in its own field. The getters are synchronized on the instance, so concurrent first
 * calls load a track only once. A failed load leaves the field null, so the next call tries again.
 */
package net.syretra.game.serflings.mod.d4xx;

import java.io.InputStream;

import net.syretra.game.serflings.api.mod.audio.MusicProvider;
import net.syretra.game.serflings.api.mod.audio.MusicTrack;

class DecryptingMusicProvider implements MusicProvider {
    private MusicTrack mainMusic;
    private MusicTrack endingMusic;
    private MusicTrack introMusic;

    @Override
    public synchronized MusicTrack getMainMusic() {
        if (mainMusic == null) {
            mainMusic = loadTrack("/res/main.dat", "main.ogg");
        }
        return mainMusic;
    }

    @Override
    public synchronized MusicTrack getEndingMusic() {
        if (endingMusic == null) {
            endingMusic = loadTrack("/res/ending.dat", "ending.ogg");
        }
        return endingMusic;
    }

    @Override
    public synchronized MusicTrack getIntroMusic() {
        if (introMusic == null) {
            introMusic = loadTrack("/res/intro.dat", "intro.ogg");
        }
        return introMusic;
    }

    // Reads a bundled resource and XOR-decodes it with the repeating key; null if missing or unreadable.
    private static MusicTrack loadTrack(String path, String fileName) {
        try (InputStream in = DecryptingMusicProvider.class.getResourceAsStream(path)) {
            if (in == null) return null;
            byte[] key = XorKey.key;
            byte[] data = in.readAllBytes();
            for (int i = 0; i < data.length; i++) {
                // The key repeats through the index i % key.length: with the 32-byte key, byte 40
                // uses key[8]. Decoding happens in place on the buffer that readAllBytes returned.
                data[i] ^= key[i % key.length];
            }
            return new MusicTrack(fileName, data);
        } catch (Exception ignored) {
            return null;
        }
    }
}
