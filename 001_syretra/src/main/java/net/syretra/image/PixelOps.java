package net.syretra.image;

/**
 * Colour math on packed ARGB ints with 8-bit channels, using /0xff for 0..1 scaling.
 */
public final class PixelOps {

	/** Read and map pixel value. **/
	public static int mapPixel(int[] pixels, int[] indexMap, int[] palette, int index) {
		// The palette applies only when both maps exist and the index falls within the palette.
		// Otherwise the raw pixel is returned.
		if (indexMap != null && palette != null) {
			int paletteIndex = indexMap[index];
			if (paletteIndex >= 0 && paletteIndex < palette.length) {
				// Keeps the pixel's own alpha and takes RGB from the palette entry.
				return (pixels[index] & 0xff000000) | (palette[paletteIndex] & 0x00ffffff);
			}
		}
		return pixels[index];
	}

	/** Premultiply channel values by alpha value. **/
	public static int premultiply(int color) {
		// Obtain the alpha value, if its fully transparent
		// nothing can be displayed, if it's fully opaque
		// the color can be displayed as is. Otherwise it
		// should be "premultiplied" before use.
		int alpha = color >>> 24;
		if (alpha == 0) {
			return 0;
		} else if (alpha == 0xff) {
			return color;
		}

		// Each channel is scaled by alpha/255 in place and masked back into its byte: green in
		// 0x8000FF00 becomes 0x80, giving 0x80008000.
		int premultiplied = (int) (((color & 0x00ff0000L) * alpha / 0xff) & 0x00ff0000) | ((color & 0x0000ff00) * alpha / 0xff) & 0x0000ff00 | ((color & 0x000000ff) * alpha / 0xff) & 0x000000ff;
		return (color & 0xff000000) | premultiplied;
	}

	/**
	 * Perform alpha blending routine and apply results to destination pixel.
	 * The source channels are expected to be premultiplied.
	 **/
	public static int blendColor(int destination, int source) {
		// A destination of exactly 0 is treated as empty, so the source is returned unblended.
		if (source == 0) {
			return destination;
		} else if (destination == 0) {
			return source;
		}

		int sourceAlpha = source >>> 24;
		if (sourceAlpha == 0) {
			return destination;
		}

		int destAlpha = destination >>> 24;
		if (sourceAlpha == 0xff || destAlpha == 0x00) {
			return source;
		}

		int oneMinusAlpha = 0xff - sourceAlpha;

		int destRed = destination & 0xff0000;
		int destGreen = destination & 0x00ff00;
		int destBlue = destination & 0x0000ff;

		int sourceRed = source & 0xff0000;
		int sourceGreen = source & 0x00ff00;
		int sourceBlue = source & 0x0000ff;

		// Premultiplied source-over: out = src + dst × (1 − a). Blue 0x40 at alpha 0x80 over
		// opaque blue 0xFF gives 0x40 + 0x7F = 0xBF.
		int outRed = (int) ((((long) sourceRed * 0xff + (long) destRed * oneMinusAlpha) / 0xff) & 0xff0000);
		int outGreen = ((sourceGreen * 0xff + destGreen * oneMinusAlpha) / 0xff) & 0x00ff00;
		int outBlue = ((sourceBlue * 0xff + destBlue * oneMinusAlpha) / 0xff) & 0x0000ff;

		// Keep full alpha when the destination is opaque.
		int outAlpha = 0xff;
		// Result alpha is a_s + a_d × (1 − a_s).
		if (destAlpha != 0xff) {
			outAlpha = ((sourceAlpha * 0xff + destAlpha * oneMinusAlpha) / 0xff) & 0xff;
		}

		return (outAlpha << 24) | outRed | outGreen | outBlue;
	}

	/**
	 * Perform alpha blending routine and apply results to destination pixel.
	 * The source channels are scaled by the source alpha.
	 **/
	public static int blendColorScaled(int destination, int source) {
		if (source == 0) {
			return destination;
		} else if (destination == 0) {
			return source;
		}

		int sourceAlpha = source >>> 24;
		if (sourceAlpha == 0) {
			return destination;
		}

		int destAlpha = destination >>> 24;
		if (sourceAlpha == 0xff || destAlpha == 0x00) {
			return source;
		}

		int oneMinusAlpha = 0xff - sourceAlpha;

		int destRed = destination & 0xff0000;
		int destGreen = destination & 0x00ff00;
		int destBlue = destination & 0x0000ff;

		int sourceRed = source & 0xff0000;
		int sourceGreen = source & 0x00ff00;
		int sourceBlue = source & 0x0000ff;

		// Source channels are first weighted by their own alpha, so the same blue example gives
		// (0x40 × 0x80 + 0xFF × 0x7F) / 0xFF = 0x9F.
		int outRed = (int) ((((long) sourceRed * sourceAlpha + (long) destRed * oneMinusAlpha) / 0xff) & 0xff0000);
		int outGreen = ((sourceGreen * sourceAlpha + destGreen * oneMinusAlpha) / 0xff) & 0x00ff00;
		int outBlue = ((sourceBlue * sourceAlpha + destBlue * oneMinusAlpha) / 0xff) & 0x0000ff;

		// Keep full alpha when the destination is opaque.
		int outAlpha = 0xff;
		if (destAlpha != 0xff) {
			outAlpha = ((sourceAlpha * 0xff + destAlpha * oneMinusAlpha) / 0xff) & 0xff;
		}

		return (outAlpha << 24) | outRed | outGreen | outBlue;
	}
}
