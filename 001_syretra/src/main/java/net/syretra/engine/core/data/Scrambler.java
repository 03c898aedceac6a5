package net.syretra.engine.core.data;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Scrambles small data files such as the unlock file, so they are not plain bytes on disk. Each
 * byte becomes two: the high nibble of the first and the low nibble of the second hold a random
 * lead byte; the remaining nibbles hold the byte XOR the lead XOR 0xAA. SerflingsGame.decodeUnlock
 * reads it back.
 */
public final class Scrambler {

	public static byte[] scramble(final byte[] data) {
		final byte[] result = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			final int lead = ThreadLocalRandom.current().nextInt(256);
			final int temp = (data[i] ^ lead ^ 0xAA) & 0xFF;
			result[2 * i] = (byte)((lead & 0xF0) | (temp >>> 4));
			result[2 * i + 1] = (byte)(((temp & 0x0F) << 4) | (lead & 0x0F));
		}
		return result;
	}
}
