/*
 * Stand-in for the user-supplied game data file (spae.pa and its siblings), which can't be had
 * here. This program writes a data file in the format the game's loaders read: the container
 * (header, entry table, optionally TPWM compressed), the animation table (entry 2), the three
 * palettes, every sprite id of SpriteId as a plain rectangle in one palette colour, every sound as
 * 0.1 s of silent 8-bit PCM and every music slot as a short silent XMI. Its ids come from the
 * game's own classes, so build the game first, then from the project root:
 *
 *   java -cp 001_syretra/target/classes stubs/spa-generator/SpaGenerator.java [out-file] [--compress]
 *
 * The default out-file is spae.pa.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.syretra.game.serflings.assets.ImageMode;
import net.syretra.game.serflings.assets.PaletteKind;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.sound.MusicSlot;
import net.syretra.game.serflings.sound.SoundEffect;

public class SpaGenerator {

	/** Highest entry index the game reads (the mouse cursor sprite). */
	static final int COUNT = 3999;

	/** Sizes the start-up code and the classpath masks need; all other sprites are 16 x 16. */
	static final Map<SpriteId, int[]> SIZES = Map.ofEntries(
			Map.entry(SpriteId.ENDING_LANDSCAPE, new int[] { 320, 200 }),
			Map.entry(SpriteId.CREDITS_LANDSCAPE, new int[] { 320, 200 }),
			Map.entry(SpriteId.DIALOG_BORDER_TOP, new int[] { 144, 8 }),
			Map.entry(SpriteId.DIALOG_BORDER_BOTTOM, new int[] { 144, 8 }),
			Map.entry(SpriteId.DIALOG_BORDER_LEFT, new int[] { 8, 144 }),
			Map.entry(SpriteId.DIALOG_BORDER_RIGHT, new int[] { 8, 144 }),
			Map.entry(SpriteId.FONT, new int[] { 8, 8 }),
			Map.entry(SpriteId.FONT_SHADOW, new int[] { 8, 8 }),
			Map.entry(SpriteId.MAIN_BORDER_TOP, new int[] { 80, 8 }),
			Map.entry(SpriteId.MAIN_BORDER_BOTTOM, new int[] { 80, 8 }),
			Map.entry(SpriteId.MAIN_BORDER_LEFT, new int[] { 8, 64 }),
			Map.entry(SpriteId.MAIN_BORDER_MIDDLE, new int[] { 8, 64 }),
			Map.entry(SpriteId.MAIN_BORDER_RIGHT, new int[] { 8, 64 }),
			Map.entry(SpriteId.PANEL_BUTTON_BUILD_FLAG, new int[] { 32, 32 }),
			Map.entry(SpriteId.PANEL_BUTTON_BUILD_ROAD, new int[] { 32, 32 }));

	public static void main(String[] args) throws IOException {
		List<String> options = Arrays.asList(args);
		String out = args.length > 0 && !args[0].startsWith("--") ? args[0] : "spae.pa";
		byte[] data = container(entries());
		Files.write(Path.of(out), options.contains("--compress") ? compress(data) : data);
		System.out.println("Wrote " + out);
	}

	static byte[][] entries() {
		byte[][] entries = new byte[COUNT + 1][];
		entries[2] = animations(256, 8);
		for (PaletteKind kind : PaletteKind.values()) {
			entries[kind.getPaletteId()] = palette();
		}
		for (SpriteId sprite : SpriteId.values()) {
			int[] size = SIZES.getOrDefault(sprite, new int[] { 16, 16 });
			for (int id : sprite.getIds()) {
				entries[id] = sprite(sprite.getImageType(), size[0], size[1], 32 + sprite.ordinal() % 200);
			}
		}
		for (SoundEffect sound : SoundEffect.values()) {
			entries[sound.getCode()] = new byte[800];
			Arrays.fill(entries[sound.getCode()], (byte) 0x20);
		}
		for (MusicSlot slot : MusicSlot.values()) {
			entries[slot.getValue()] = xmi();
		}
		return entries;
	}

	/** Little-endian header: total length, entry count, then size and offset of each entry. */
	static byte[] container(byte[][] entries) {
		int header = 8 + 8 * COUNT;
		int total = header;
		for (int i = 1; i <= COUNT; i++) {
			total += entries[i] == null ? 0 : entries[i].length;
		}
		ByteBuffer buf = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(total).putInt(COUNT);
		int offset = header;
		for (int i = 1; i <= COUNT; i++) {
			int size = entries[i] == null ? 0 : entries[i].length;
			buf.putInt(size).putInt(size == 0 ? 0 : offset);
			offset += size;
		}
		for (int i = 1; i <= COUNT; i++) {
			if (entries[i] != null) {
				buf.put(entries[i]);
			}
		}
		return buf.array();
	}

	/**
	 * TPWM: the uncompressed size, then LZSS groups of a flag byte (highest bit first) and 8 items,
	 * a literal byte or a back reference of 3..18 bytes up to 4095 bytes back.
	 */
	static byte[] compress(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("TPWM".getBytes());
		out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
		int[] head = new int[1 << 16], prev = new int[data.length];
		Arrays.fill(head, -1);
		ByteArrayOutputStream group = new ByteArrayOutputStream();
		int flags = 0, items = 0, pos = 0;
		while (pos < data.length) {
			int bestLength = 0, bestDistance = 0;
			if (pos + 3 <= data.length) {
				for (int cand = head[hash(data, pos)], tries = 0; cand >= 0 && pos - cand <= 4095 && tries < 64; cand = prev[cand], tries++) {
					int length = 0;
					while (length < 18 && pos + length < data.length && data[cand + length] == data[pos + length]) {
						length++;
					}
					if (length > bestLength) {
						bestLength = length;
						bestDistance = pos - cand;
					}
				}
			}
			int step = bestLength >= 3 ? bestLength : 1;
			if (step > 1) {
				flags |= 0x80 >> items;
				group.write(((bestDistance >> 8) & 0xF) << 4 | (bestLength - 3));
				group.write(bestDistance & 0xFF);
			} else {
				group.write(data[pos]);
			}
			for (int i = 0; i < step; i++, pos++) {
				if (pos + 3 <= data.length) {
					int h = hash(data, pos);
					prev[pos] = head[h];
					head[h] = pos;
				}
			}
			if (++items == 8 || pos == data.length) {
				out.write(flags);
				out.writeBytes(group.toByteArray());
				group.reset();
				flags = 0;
				items = 0;
			}
		}
		return out.toByteArray();
	}

	static int hash(byte[] data, int pos) {
		return ((data[pos] & 0xFF) << 8 ^ (data[pos + 1] & 0xFF) << 4 ^ (data[pos + 2] & 0xFF)) & 0xFFFF;
	}

	/** Big-endian: total length, a table of count + 1 offsets (relative to byte 4), then 3-byte frames. */
	static byte[] animations(int count, int frames) {
		int table = 4 * (count + 1);
		ByteBuffer buf = ByteBuffer.allocate(4 + table + count * frames * 3);
		buf.putInt(buf.capacity());
		for (int i = 0; i <= count; i++) {
			buf.putInt(table + i * frames * 3);
		}
		return buf.array();
	}

	/** 256 distinct opaque colours; index 1 (backgrounds, shadows) is dark, 31 (text) bright. */
	static byte[] palette() {
		byte[] rgb = new byte[768];
		for (int i = 0; i < 256; i++) {
			rgb[i * 3] = (byte) i;
			rgb[i * 3 + 1] = (byte) (i * 5);
			rgb[i * 3 + 2] = (byte) (255 - i);
		}
		rgb[4] = 24;
		rgb[5] = 64;
		rgb[94] = (byte) 240;
		rgb[95] = 96;
		return rgb;
	}

	/**
	 * Header (origin, size, then the clip fields that SpriteDrawer adds as a drawing offset, here 0;
	 * little-endian), then the body of the image mode: one palette index per pixel for SOLID, else
	 * runs [skip][count] with count index bytes for TRANSPARENT and COLORMODEL, none for OVERLAY and
	 * MASK. Every pixel is covered.
	 */
	static byte[] sprite(int mode, int width, int height, int color) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (mode == ImageMode.SOLID) {
			for (int i = 0; i < width * height; i++) {
				body.write(color);
			}
		} else {
			for (int row = 0; row < height; row++) {
				for (int left = width; left > 0; left -= 255) {
					int run = Math.min(255, left);
					body.write(0);
					body.write(run);
					for (int i = 0; i < run && (mode == ImageMode.TRANSPARENT || mode == ImageMode.COLORMODEL); i++) {
						body.write(color);
					}
				}
			}
		}
		ByteBuffer buf = ByteBuffer.allocate(10 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
		buf.put((byte) 0).put((byte) 0).putShort((short) width).putShort((short) height);
		buf.putShort((short) 0).putShort((short) 0).put(body.toByteArray());
		return buf.array();
	}

	/** FORM XDIR (one sequence), CAT XMID with one FORM XMID whose EVNT is 10 s (120 Hz ticks) of silence. */
	static byte[] xmi() {
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		for (int ticks = 1200; ticks > 0; ticks -= 127) {
			events.write(Math.min(127, ticks));
		}
		events.writeBytes(new byte[] { (byte) 0xFF, 0x2F, 0 });
		byte[] form = concat("XMID".getBytes(), chunk("EVNT", events.toByteArray()));
		byte[] info = chunk("INFO", new byte[] { 1, 0 });
		return concat(chunk("FORM", concat("XDIR".getBytes(), info)),
				chunk("CAT ", concat("XMID".getBytes(), chunk("FORM", form))));
	}

	/** IFF chunk: id, big-endian length, body, a pad byte after odd lengths. */
	static byte[] chunk(String id, byte[] body) {
		ByteBuffer buf = ByteBuffer.allocate(8 + body.length + (body.length & 1));
		buf.put(id.getBytes()).putInt(body.length).put(body);
		return buf.array();
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
