package net.syretra.engine.graphics.image;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

import net.syretra.engine.core.image.PngWriter;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.image.Bitmap;

/**
 * Loading, saving, cropping and recolouring of bitmaps.
 */
public final class ImageUtil {

	private ImageUtil() {
	}

	/**
	 * Returns a copy of the sprite, origin and clip included, in which the blue player colours
	 * (the colours the player sprites are stored in) are replaced by the given player colours of
	 * the same rank.
	 */
	public static Sprite recolor(Sprite sprite, int[] colors) {
		Sprite result = new Sprite(sprite.width, sprite.height);
		result.indexMap = sprite.indexMap;
		result.setOriginX(sprite.getOriginX());
		result.setOriginY(sprite.getOriginY());
		result.setClipWidth(sprite.getClipWidth());
		result.setClipHeight(sprite.getClipHeight());
		int[] base = Palettes.bluePalette;
		for (int i = 0; i < result.pixels.length; i++) {
			result.pixels[i] = sprite.pixels[i];
			for (int c = 0; c < base.length && c < colors.length; c++) {
				if (sprite.pixels[i] == base[c]) {
					result.pixels[i] = colors[c];
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Loads an image resource; a missing resource or read error throws unchecked.
	 */
	public static Bitmap loadImage(URL url) {
		if (url == null) {
			throw new IllegalArgumentException("Image resource not found");
		}
		try {
			return new Bitmap(ImageIO.read(url));
		} catch (IOException e) {
			throw new UncheckedIOException("Error loading image " + url, e);
		}
	}

	/**
	 * Copies the w x h area at x, y into a new bitmap; the area must lie inside the source.
	 */
	public static Bitmap crop(Bitmap source, int x, int y, int w, int h) {
		if (x < 0 || y < 0 || w < 0 || h < 0 || x + w > source.width || y + h > source.height) {
			throw new IllegalArgumentException("Crop area outside the image");
		}
		Bitmap result = new Bitmap(w, h);
		for (int row = 0; row < h; row++) {
			System.arraycopy(source.pixels, (y + row) * source.width + x, result.pixels, row * w, w);
		}
		return result;
	}

	public static void saveImage(Bitmap bitmap, File file) {
		PngWriter.write(bitmap, file);
	}
}
