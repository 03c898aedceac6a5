package net.syretra.engine.core.graphics;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.syretra.image.Bitmap;

/**
 * Scaling of bitmaps.
 */
public final class Bitmaps {

	/**
	 * Scales the source to width by height. A width or height of 0 follows from the other one
	 * and the source's aspect ratio; nearest keeps hard pixel edges, otherwise pixels are blended.
	 */
	public static Bitmap resize(Bitmap source, int width, int height, boolean nearest) {
		if (width == 0 && source.height != 0) width = source.width * height / source.height;
		if (height == 0 && source.width != 0) height = source.height * width / source.width;
		if (width <= 0 || height <= 0) return new Bitmap(Math.max(width, 0), Math.max(height, 0));
		BufferedImage image = new BufferedImage(width, height, source.hasAlpha ? BufferedImage.TYPE_INT_ARGB_PRE : BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, nearest
			? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(source.toBufferedImage(), 0, 0, width, height, null);
		graphics.dispose();
		return new Bitmap(image);
	}
}
