/*
 * Checks SoundEncoder's WAV output: 8-bit samples biased around 0x20 become signed 16-bit
 * little-endian samples, and the MELT preset either cuts off or zeroes the input past its range.
 */
package net.syretra.game.serflings.sound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SoundEncoderTest {

    private static byte[] samples(byte[] wav) {
        // Skips the 44-byte WAV header.
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    @Test
    void encodesUnsignedPcmAroundBias0x20AsSigned16BitWav() throws Exception {
        byte[] wav = SoundEncoder.encode(SoundEffect.CLICK.getCode(), new byte[] { 0x20, 0x21, 0x1F }, SoundEncoder.defaultMode);
        assertEquals("RIFF", new String(wav, 0, 4));
        // Each step from 0x20 is 512: 0x21 gives 0x0200, stored as bytes 0, 2, and 0x1F gives
        // -512, stored as 0, 0xFE.
        assertArrayEquals(new byte[] { 0, 0, 0, 2, 0, (byte) 0xFE }, samples(wav));
    }

    @Test
    void meltPresetTrimsOrSilencesBeyondItsRange() throws Exception {
        byte[] pcm = new byte[7700];
        Arrays.fill(pcm, (byte) 0x21);
        int melt = SoundEffect.MELT.getCode();
        // MELT drops the first 8 input bytes, and TRIM also drops everything from input byte 7680
        // on, leaving 7672 samples.
        assertEquals((7680 - 8) * 2, samples(SoundEncoder.encode(melt, pcm, SilenceMode.TRIM)).length);
        byte[] silenced = samples(SoundEncoder.encode(melt, pcm, SilenceMode.SILENCE));
        assertEquals((7700 - 8) * 2, silenced.length);
        // The high byte of input 7679 is still 2, while input 7680 is the first one zeroed.
        assertEquals(2, silenced[(7679 - 8) * 2 + 1]);
        assertEquals(0, silenced[(7680 - 8) * 2 + 1]);
    }
}
