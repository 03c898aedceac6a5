/*
 * Decodes 256-color palettes stored as archive entries, then either publishes them in the shared
 * Palettes fields or writes each one as a PNG. toPalette checks the entry size and turns each RGB
 * triplet into an opaque color. selectColors then cuts small sub-palettes out of the game palette.
 */
package net.syretra.game.serflings.assets;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

import net.syretra.engine.core.image.PngWriter;
import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveEntry;
import net.syretra.util.BitOps;

public final class ImageExporter {
	public static void loadPalettes(Archive archive) {
		List<ArchiveEntry> entries = archive.getEntries();
		// Entries are looked up by PaletteKind id. The derived palettes below all read
		// gamePalette, so it must be assigned first.
		Palettes.gamePalette = toPalette(entries.get(PaletteKind.GAME.getPaletteId()));
		Palettes.endingPalette = toPalette(entries.get(PaletteKind.ENDING.getPaletteId()));
		Palettes.introPalette = toPalette(entries.get(PaletteKind.INTRO.getPaletteId()));
		
		Palettes.menuPalette = selectColors(Palettes.gamePalette, 31);
		selectColors(Palettes.gamePalette, 1);
		
		Palettes.bluePalette = selectColors(Palettes.gamePalette, 64, 65, 66, 67);
		Palettes.redPalette = selectColors(Palettes.gamePalette, 72, 73, 74, 75);
		Palettes.violetPalette = selectColors(Palettes.gamePalette, 68, 69, 70, 71);
		Palettes.yellowPalette = selectColors(Palettes.gamePalette, 76, 77, 78, 79);
		// Indices are taken in the order given. So greenPalette starts with game color 31, and its
		// first entry equals the only entry of menuPalette.
		Palettes.greenPalette = selectColors(Palettes.gamePalette, 31, 29, 27, 25);
		Palettes.pinkPalette = selectColors(Palettes.gamePalette, 83, 82, 81, 80);
		Palettes.turquoisePalette = selectColors(Palettes.gamePalette, 247, 246, 245, 244);
		Palettes.orangePalette = selectColors(Palettes.gamePalette, 95, 94, 93, 92);
	}
	
	public static void exportPngs(Archive archive, File targetDir) {
		List<ArchiveEntry> entries = archive.getEntries();
		for (PaletteKind kind : PaletteKind.values()) {
			int[] palette = toPalette(entries.get(kind.getPaletteId()));
			// Reads each palette from the archive again instead of using Palettes. Files are named
			// like <id>-<lowercase kind>.png.
			PngWriter.write(Palettes.toImage(palette), new File(targetDir.getPath() + "/" + kind.getPaletteId() + "-" + kind.name().toLowerCase(Locale.ROOT) + ".png"));
		}
	}
	
	private static int[] toPalette(ArchiveEntry entry) {
		// An entry must hold exactly 768 bytes, three per color; any other length throws.
		if (entry.getData().length != 256 * 3) throw new RuntimeException("Illegal data for palette in index " + entry.getIndex());
		ByteBuffer buffer = ByteBuffer.wrap(entry.getData()).order(ByteOrder.LITTLE_ENDIAN);
		int[] colors = new int[256];		
		for (int i = 0; i < colors.length; i++) {
			// Masking turns signed bytes into 0..255, e.g. byte -1 becomes 255. Each color is then
			// built from alpha 255 and these three values.
			int r = buffer.get() & 0xFF;
			int g = buffer.get() & 0xFF;
			int b = buffer.get() & 0xFF;
			int color = BitOps.fromBytesBigEndian(255, r, g, b);
			colors[i] = color;
		}
		return colors;
	}
	
	private static int[] selectColors(int[] palette, int... indices) {
		int[] colors = new int[indices.length];
		for (int i = 0; i < colors.length; i++) colors[i] = palette[indices[i]];
		return colors;
	}
}
