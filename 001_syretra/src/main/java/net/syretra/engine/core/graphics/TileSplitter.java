package net.syretra.engine.core.graphics;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

import net.syretra.image.Bitmap;

/**
 * Cuts an image into equal tiles.
 */
public final class TileSplitter {

	/**
	 * Loads the image and cuts it into tiles indexed [column][row]; a partial tile at the right or
	 * bottom edge is dropped.
	 */
	public static Bitmap[][] splitTiles(URL url, int tileWidth, int tileHeight) {
		BufferedImage image;
		try {
			image = ImageIO.read(url);
		} catch (IOException ex) {
			throw new UncheckedIOException("Error loading tiles from " + url, ex);
		}
		Bitmap[][] tiles = new Bitmap[image.getWidth() / tileWidth][image.getHeight() / tileHeight];
		for (int x = 0; x < tiles.length; x++) {
			for (int y = 0; y < tiles[x].length; y++) {
				tiles[x][y] = new Bitmap(image.getSubimage(x * tileWidth, y * tileHeight, tileWidth, tileHeight));
			}
		}
		return tiles;
	}
}
