/*
 * Converts a bitmap to a BufferedImage and writes it as PNG through ImageIO; ImageUtil.saveImage
 * calls it.
 */
package net.syretra.engine.core.image;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import net.syretra.image.Bitmap;

/**
 * Writes bitmaps as PNG files.
 */
public final class PngWriter {

	private PngWriter() {
	}

	/**
	 * Write errors are rethrown unchecked.
	 */
	public static void write(Bitmap bitmap, File file) {
		try {
			ImageIO.write(bitmap.toBufferedImage(), "png", file);
		} catch (IOException e) {
			// Callers such as saveImage then need no throws clause, and the message names the
			// file.
			throw new UncheckedIOException("Error writing " + file, e);
		}
	}
}
