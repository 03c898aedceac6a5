package net.syretra.game.serflings.archive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import lombok.SneakyThrows;
import net.syretra.game.serflings.Launcher;
import net.syretra.game.serflings.savegame.model.SaveArchive;
import net.syretra.game.serflings.savegame.model.SaveSlot;
import net.syretra.game.serflings.savegame.model.SlotStatus;
import net.syretra.game.serflings.setup.GameType;

/**
 * Browses the save game directory and detects the
 * save directory and the save slots in the file ARCHIV.DS.
 * 
 */
public final class SaveLoader implements Callable<SaveArchive> {
	

	/**
	 * Write the file ARCHIV.DS describing the save
	 * game names of the slots.
	 * 
	 * @param archive settings describe slots
	 * @throws IOException if the file cannot be written
	 */
	@SneakyThrows
	public static void writeArchive(SaveArchive archive) throws IOException {
		// Each slot becomes 16 bytes: a 14-byte upper-case name, a 0xff marker, and the occupied
		// byte. Shorter names are padded with spaces in place on the slot, and only the first 14
		// bytes are copied.
		Path file = archive.directory.resolve("ARCHIV.DS");
		byte[] buffer = new byte[16];
		try (OutputStream stream = Files.newOutputStream(file)) {
			for (SaveSlot slot : archive.slots) {
				while (slot.name.length() < 14) {
					slot.name += " ";
				}
				System.arraycopy(slot.name.toUpperCase(Locale.ROOT).getBytes(), 0, buffer, 0, 14);
				buffer[14] = (byte) 0xff;
				buffer[15] = (byte) (slot.occupied);
				stream.write(buffer);
				// Clearing the buffer keeps one slot's bytes from leaking into the next.
				Arrays.fill(buffer, (byte)0);
			}
		}
	}
	
	
	// ---- implementation details -----

	/**
	 * Fill slots and their statuses of this archive. Determine the common
	 * save directory and read savegame file names into slots.
	 * 
	 */
	@SuppressWarnings("PMD") 
	private SaveArchive detectSaves() {
		// read the file ARCHIV.DS from the save directory, else from the current directory
		SaveArchive archive = readArchive(Paths.get("save"));
		if (archive == null) {
			archive = readArchive(Paths.get("."));
		}
		if (archive == null) {
			archive = new SaveArchive();
			Path saveDir = Paths.get("save");
			// With findAtLeastOne set, this is null when no save file exists. The "save" directory
			// is still used if it exists.
			Path[] files = listSaveFiles(saveDir, true);
			if (files != null || Files.exists(saveDir)) {
				archive.directory = saveDir;
			} else {
				archive.directory = Paths.get(".");
			}
		}
		// With findAtLeastOne false this is never null. The array index equals the slot number
		// taken from the file name.
		Path[] files = listSaveFiles(archive.directory, false);
		for (int slotIndex = 0; slotIndex < files.length; ++slotIndex) {
			Path file = files[slotIndex];
			SaveSlot slot = archive.slots[slotIndex];
			if (file != null) {
				try {
					slot.platform = SavegameReader.load(file).config.mode;
					// COMPUTER_ONLY saves are only supported in preview mode.
					if (slot.platform == GameType.COMPUTER_ONLY && !Launcher.previewMode) {
						slot.status = SlotStatus.NOT_SUPPORTED;
					} else {
						slot.status = SlotStatus.OK;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					slot.platform = null;
					slot.status = SlotStatus.ERROR;
				}
			}
			// A file without an occupied entry is given an unnamed name and marked occupied. An
			// occupied entry without a file is reset to an empty new slot.
			if (file != null || slot.occupied == 0) {
				if (file != null && slot.occupied == 0) {
					slot.name = SaveArchive.unnamedSlotName();
					slot.occupied = 1;
				}
				slot.file = file;
			} else {
				slot.name = SaveArchive.newSlotName();
				slot.occupied = 0;
				slot.file = null;
			}
		}

		return archive;
	}
	
	@SneakyThrows
	private static SaveArchive readArchive(Path directory) {
		Path id = directory.resolve("ARCHIV.DS");
		if (!Files.exists(id)) {
			return null;
		}
		SaveArchive result = new SaveArchive();
		result.directory = directory;
		byte[] buffer = new byte[16];
		try (InputStream stream = new BufferedInputStream(Files.newInputStream(id))) {
			// At most 10 records are read. The first short read, or a record without 0xff at byte
			// 14, ends reading and leaves the later slots at their defaults.
			for (int i = 0; i < 10; ++i) {
				int read = stream.read(buffer);
				if (read < buffer.length || (0xff & buffer[14]) != 0xff) {
					break;
				}
				SaveSlot slot = result.slots[i];
				slot.name = new String(buffer, 0, 14);
				// Any nonzero occupied byte counts as 1.
				slot.occupied = buffer[15] == 0 ? 0 : 1;
			}
		}
		return result;
	}
    
    /**
     * @param findAtLeastOne if true return <code>null</code> if no save game is found.
     */
	@SneakyThrows
	private static Path[] listSaveFiles(Path directory, boolean findAtLeastOne) {
		Path[] result = new Path[10];
		if (Files.exists(directory)) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
				for (Path file : files) {
					String name = file.getFileName().toString();
					Matcher matcher = SaveArchive.SLOT_PATTERN.matcher(name);
					if (matcher.matches()) {
						matcher.reset();
						if (matcher.find()) {
							try {
								// Names whose first group does not parse as an int are skipped.
								result[Integer.parseInt(matcher.group(1))] = file;
							} catch (NumberFormatException ex) {
								// ignore
							}
						}
					}
				}
			}
		}
		if (Arrays.stream(result).filter(Objects::nonNull).count() == 0 && findAtLeastOne) {
			return null;
		}
		return result;
	}
    
	@Override
	public SaveArchive call()  {
		return detectSaves();
	}
		
}
