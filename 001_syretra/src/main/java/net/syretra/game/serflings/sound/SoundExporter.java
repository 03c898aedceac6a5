/*
 * Reads sound entries from an archive by each effect's code and converts them through
 * SoundEncoder. loadSounds fills the shared SoundEffects fields with default WAV assets, while
 * exportSounds writes WAV and raw PCM files for every effect into a directory. Both paths go
 * through convertEntry, which either passes the entry bytes through as PCM or encodes them, with
 * its isDataBad flag forcing the no-preset encoding. For MELT, whose code is the one key in
 * SoundEncoder's preset map, exportSounds also writes three extra variants.
 */
package net.syretra.game.serflings.sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveEntry;

public final class SoundExporter {

	/**
	 * Assigns every effect except UNKNOWN, WATER and WIND, each through the default conversion
	 * with defaultMode cropping.
	 */
	public final static void loadSounds(Archive archive) {
		final var entries = archive.getEntries();

		//@formatter:off
		SoundEffects.message = 				toDefaultEntry(entries.get(SoundEffect.MESSAGE.getCode()));
		SoundEffects.confirm = 				toDefaultEntry(entries.get(SoundEffect.CONFIRM.getCode()));
		SoundEffects.deny = 				toDefaultEntry(entries.get(SoundEffect.DENY.getCode()));
		SoundEffects.scroll = 				toDefaultEntry(entries.get(SoundEffect.SCROLL.getCode()));
		SoundEffects.click = 				toDefaultEntry(entries.get(SoundEffect.CLICK.getCode()));
		SoundEffects.fightHit = 			toDefaultEntry(entries.get(SoundEffect.FIGHT_HIT.getCode()));
		SoundEffects.fight1 = 				toDefaultEntry(entries.get(SoundEffect.FIGHT_1.getCode()));
		SoundEffects.fight2 = 				toDefaultEntry(entries.get(SoundEffect.FIGHT_2.getCode()));
		SoundEffects.fightDodge = 			toDefaultEntry(entries.get(SoundEffect.FIGHT_DODGE.getCode()));
		SoundEffects.resourceFound = 		toDefaultEntry(entries.get(SoundEffect.RESOURCE_FOUND.getCode()));
		SoundEffects.pickaxe = 				toDefaultEntry(entries.get(SoundEffect.PICKAXE.getCode()));
		SoundEffects.hammerMetal = 			toDefaultEntry(entries.get(SoundEffect.HAMMER_METAL.getCode()));
		SoundEffects.axe = 					toDefaultEntry(entries.get(SoundEffect.AXE.getCode()));
		SoundEffects.treeFall = 			toDefaultEntry(entries.get(SoundEffect.TREE_FALL.getCode()));
		SoundEffects.hammerWood = 			toDefaultEntry(entries.get(SoundEffect.HAMMER_WOOD.getCode()));
		SoundEffects.mining = 				toDefaultEntry(entries.get(SoundEffect.MINING.getCode()));
		SoundEffects.hammer = 				toDefaultEntry(entries.get(SoundEffect.HAMMER.getCode()));
		SoundEffects.sawWood = 				toDefaultEntry(entries.get(SoundEffect.SAW_WOOD.getCode()));
		SoundEffects.saw = 					toDefaultEntry(entries.get(SoundEffect.SAW.getCode()));
		SoundEffects.cleaver = 				toDefaultEntry(entries.get(SoundEffect.CLEAVER.getCode()));
		SoundEffects.hammerStone = 			toDefaultEntry(entries.get(SoundEffect.HAMMER_STONE.getCode()));
		SoundEffects.plant = 				toDefaultEntry(entries.get(SoundEffect.PLANT.getCode()));
		SoundEffects.dig = 					toDefaultEntry(entries.get(SoundEffect.DIG.getCode()));
		SoundEffects.harvest = 				toDefaultEntry(entries.get(SoundEffect.HARVEST.getCode()));
		SoundEffects.fishingRod = 			toDefaultEntry(entries.get(SoundEffect.FISHING_ROD.getCode()));
		
		SoundEffects.pig = 					toDefaultEntry(entries.get(SoundEffect.PIG.getCode()));
		SoundEffects.melt = 				toDefaultEntry(entries.get(SoundEffect.MELT.getCode()));
		SoundEffects.row = 					toDefaultEntry(entries.get(SoundEffect.ROW.getCode()));
		SoundEffects.mill = 				toDefaultEntry(entries.get(SoundEffect.MILL.getCode()));
		SoundEffects.fightDie = 			toDefaultEntry(entries.get(SoundEffect.FIGHT_DIE.getCode()));
		
		SoundEffects.bird1 = 				toDefaultEntry(entries.get(SoundEffect.BIRD_1.getCode()));
		SoundEffects.bird2 = 				toDefaultEntry(entries.get(SoundEffect.BIRD_2.getCode()));
		SoundEffects.sorrow = 				toDefaultEntry(entries.get(SoundEffect.SORROW.getCode()));
		SoundEffects.bird3 = 				toDefaultEntry(entries.get(SoundEffect.BIRD_3.getCode()));
		SoundEffects.bird4 = 				toDefaultEntry(entries.get(SoundEffect.BIRD_4.getCode()));
		SoundEffects.burn = 				toDefaultEntry(entries.get(SoundEffect.BURN.getCode()));
		//@formatter:on
	}

	/**
	 * Each effect yields files named code-lowercasename.wav and .pcm, for example 3962-melt.wav.
	 * The first IOException ends the whole loop as a RuntimeException, and files already written
	 * stay in place.
	 */
	public final static void exportSounds(Archive archive, File dir) {
		final var entries = archive.getEntries();

		try {
			for (SoundEffect s : SoundEffect.values()) {

				//Default
				AudioAsset entry = convertEntry(entries.get(s.getCode()), false, false, SoundEncoder.defaultMode);
				try (OutputStream out = new FileOutputStream(
						dir.getPath() + "/" + s.getCode() + "-" + s.name().toLowerCase(Locale.ROOT) + ".wav")) {
					out.write(entry.getData());
					out.flush();
				}

				// MELT additionally gets -original (encoded as if no preset existed),
				// -fixed-silence and -fixed-trim; -fixed-trim passes TRIM explicitly, which is
				// also the current defaultMode.
				if (s.getCode() == SoundEffect.MELT.getCode()) {

					//Original
					entry = convertEntry(entries.get(s.getCode()), false, true, SoundEncoder.defaultMode);
					try (OutputStream out = new FileOutputStream(
							dir.getPath() + "/" + s.getCode() + "-" + s.name().toLowerCase(Locale.ROOT) + "-original.wav")) {
						out.write(entry.getData());
						out.flush();
					}

					//Fixed silence
					entry = convertEntry(entries.get(s.getCode()), false, false, SilenceMode.SILENCE);
					try (OutputStream out = new FileOutputStream(
							dir.getPath() + "/" + s.getCode() + "-" + s.name().toLowerCase(Locale.ROOT) + "-fixed-silence.wav")) {
						out.write(entry.getData());
						out.flush();
					}

					//Fixed trim
					entry = convertEntry(entries.get(s.getCode()), false, false, SilenceMode.TRIM);
					try (OutputStream out = new FileOutputStream(
							dir.getPath() + "/" + s.getCode() + "-" + s.name().toLowerCase(Locale.ROOT) + "-fixed-trim.wav")) {
						out.write(entry.getData());
						out.flush();
					}

				}

				//Pcm file
				entry = convertEntry(entries.get(s.getCode()), true, false, SoundEncoder.defaultMode);
				try (OutputStream out = new FileOutputStream(dir.getPath() + "/" + s.getCode() + "-" + s.name().toLowerCase(Locale.ROOT) + ".pcm")) {
					out.write(entry.getData());
					out.flush();
				}

			}
		} catch (IOException e) {
			// Wraps the checked exception so callers need not declare IOException.
			throw new RuntimeException("Error saving sound", e);
		}

	}

	/**
	 * Shorthand used by loadSounds: a preset is applied if one matches the entry index, with
	 * defaultMode cropping.
	 */
	private final static AudioAsset toDefaultEntry(ArchiveEntry entry) {
		return convertEntry(entry, false, false, SoundEncoder.defaultMode);
	}

	/**
	 * pcm skips encoding entirely, and isDataBad is only read on the encode path. The returned
	 * asset is named sound-index.wav or sound-index.pcm, for example sound-62.wav for an entry
	 * whose index is 62.
	 */
	private final static AudioAsset convertEntry(ArchiveEntry entry, boolean pcm, boolean isDataBad, int modemode) {
		// ByteBuffer.wrap shares the array getData returned, so on the pcm path that same array is
		// what goes into the AudioAsset.
		ByteBuffer buffer = ByteBuffer.wrap(entry.getData()).order(ByteOrder.LITTLE_ENDIAN);
		String type = null;
		if (pcm) {
			type = "pcm";
		} else {
			// index -1 matches no preset, so the data is encoded unchanged
			try {
				buffer = ByteBuffer.wrap(SoundEncoder.encode(isDataBad ? -1 : entry.getIndex(), buffer.array(), modemode));
			} catch (IOException e) {
				// On encode failure the asset gets zero bytes instead of an exception, so
				// exportSounds writes an empty file and loadSounds stores empty audio.
				e.printStackTrace();
				buffer = ByteBuffer.allocate(0);
			}
			type = "wav";
		}
		return new AudioAsset("sound-" + entry.getIndex() + "." + type, buffer.array());
	}

}
