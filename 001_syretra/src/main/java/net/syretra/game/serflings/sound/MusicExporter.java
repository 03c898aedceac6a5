/*
 * Reads music entries from the archive and turns them into AudioAsset objects. Each is either
 * converted to MIDI by MidiConverter or kept as raw bytes with an xmi suffix. loadMusic fills
 * MusicAssets with converted GAME and ENDING tracks for playback. exportMusic writes each
 * MusicSlot into targetDir twice, once converted and once raw.
 */
package net.syretra.game.serflings.sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

import javax.sound.midi.InvalidMidiDataException;

import net.syretra.engine.core.audio.midi.MidiConverter;
import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveEntry;

public final class MusicExporter {
	public static void loadMusic(Archive archive) {
		List<ArchiveEntry> entries = archive.getEntries();
		MusicAssets.main = buildAsset(entries.get(MusicSlot.GAME.getValue()), false);
		MusicAssets.ending = buildAsset(entries.get(MusicSlot.ENDING.getValue()), false);
	}
	
	public static void exportMusic(Archive archive, File targetDir) {
		List<ArchiveEntry> entries = archive.getEntries();
		try {
			for (MusicSlot slot : MusicSlot.values()) {
				AudioAsset asset = buildAsset(entries.get(slot.getValue()), false);
				// File names join the slot's entry index and lowercased name, e.g. GAME gives
				// 3990-game.mid and 3990-game.xmi.
				try (OutputStream to = new FileOutputStream(targetDir.getPath() + "/" + slot.getValue() + "-" + slot.name().toLowerCase(Locale.ROOT) + ".mid")) {
					to.write(asset.getData());
					to.flush();
				}
				asset = buildAsset(entries.get(slot.getValue()), true);
				try (OutputStream to = new FileOutputStream(targetDir.getPath() + "/" + slot.getValue() + "-" + slot.name().toLowerCase(Locale.ROOT) + ".xmi")) {
					to.write(asset.getData());
					to.flush();
				}
			}
		} catch (IOException e) {
			// Any write failure stops the remaining slots and is rethrown unchecked.
			throw new RuntimeException("Error saving music", e);
		}
	}
	
	/**
	 * With raw set, the asset keeps the entry's own byte array, since array() of a wrapped buffer
	 * returns that array. Otherwise a conversion error is printed and gives an empty array, so
	 * loaded or exported MIDI data can be zero bytes long.
	 */
	private static AudioAsset buildAsset(ArchiveEntry entry, boolean raw) {
		ByteBuffer original = ByteBuffer.wrap(entry.getData()).order(ByteOrder.LITTLE_ENDIAN);
		String suffix;
		
		ByteBuffer buffer = original;
		if (raw) {
			suffix = "xmi";
		} else {
			try {
				buffer = ByteBuffer.wrap(MidiConverter.convert(buffer.array(), 0));
			} catch (IOException | InvalidMidiDataException e) {
				e.printStackTrace();
				buffer = ByteBuffer.allocate(0);
			}
			suffix = "mid";
		}
		
		return new AudioAsset("music-" + entry.getIndex() + "." + suffix, buffer.array());
	}
}
