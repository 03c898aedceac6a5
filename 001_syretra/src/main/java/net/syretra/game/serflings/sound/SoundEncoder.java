/*
 * Turns unsigned 8-bit sample data into an in-memory WAV; a preset looked up by index supplies
 * bias and a start/end crop, otherwise the whole input is converted with bias 0x20.
 */
package net.syretra.game.serflings.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Create wav files from the raw pcm files.
 */
public final class SoundEncoder {

	private final static Map<Integer, SoundPreset> presets = Map.of( //
			SoundEffect.MELT.getCode(), new SoundPreset(8, 7680, 0x20));

	public final static int defaultMode = SilenceMode.TRIM;

	public final static byte[] encode(int index, byte[] data, int modemode) throws IOException {
		int bias = 0x20;
		int start = 0;
		int end = data.length;

		int max = data.length;

		SoundPreset preset = presets.get(index);
		if (preset != null) {

			bias = preset.getBias();
			start = Math.min(data.length, preset.getStart());
			end = Math.min(data.length, preset.getEnd());

			if (modemode == SilenceMode.TRIM) {
				// With start 0 and end 6000 on 10000 input bytes, TRIM writes 6000 samples, while
				// SILENCE writes 10000 with the last 4000 set to zero.
				max = end;
			}

		}

		// unsigned 8 bit samples to signed 16 bit little endian
		byte[] trimmed = new byte[(max - start) << 1];
		for (int i = start; i < max; i++) {
			int n = 0;
			if (i < end)
				n = Math.max(-0x8000, Math.min(0x7fff, (data[i] & 0xff) - bias << 9));
			trimmed[(i - start) * 2] = (byte) n;
			trimmed[(i - start) * 2 + 1] = (byte) (n >> 8);
		}
		data = trimmed;

		// 8000 Hz, 16-bit, mono, signed, little-endian, matching the byte pairs written above, so
		// the frame count is the byte count divided by 2.
		AudioFormat format = new AudioFormat(0x1f40, 0x10, 0x1, true, false);
		try (AudioInputStream ain = new AudioInputStream(new ByteArrayInputStream(data), format,
				data.length / format.getFrameSize())) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 0x2c);
			AudioSystem.write(ain, AudioFileFormat.Type.WAVE, out);
			return out.toByteArray();
		}
	}

}
