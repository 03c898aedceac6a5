/*
 * Keeps an image as a row-major array of ARGB ints, indexed y * width + x, and draws into it.
 * Every blit entry point funnels into clipAndBlit, which clips the requested region against this
 * bitmap and against the source or mask. blendRows then reads each source pixel through
 * PixelOps.mapPixel and merges it with blendPixel, whose formula depends on hasAlpha. The
 * rectangle, span and pixel writers overwrite pixels without blending. toBufferedImage copies the
 * array into one cached image that is rebuilt only when the size changes.
 */
package net.syretra.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import net.syretra.util.MathUtil;

public class Bitmap {
	public int width;
	public int height;
	public int[] pixels;
	/**
	 * Optional per-pixel palette index. It is consulted only when a draw call also supplies a
	 * palette, and then only the RGB bits are replaced while the pixel's own alpha is kept.
	 */
	public int[] indexMap;
	// true when pixels are stored premultiplied (TYPE_INT_ARGB_PRE)
	public boolean hasAlpha;
	private BufferedImage cachedImage;
	/**
	 * Backing int array of cachedImage, so writing into it changes that image directly.
	 */
	private int[] cachedPixels;

	public Bitmap(int w, int h) {
		this(w, h, true);
	}

	private Bitmap(int w, int h, boolean hasAlpha) {
		this.width = w;
		this.height = h;
		this.pixels = new int[w * h];
		this.hasAlpha = true;
	}

	public Bitmap(BufferedImage image) {
		this.width = image.getWidth();
		this.height = image.getHeight();
		// getRGB yields non-premultiplied ARGB. For a premultiplied image, the raw raster data
		// replaces it so the stored values stay premultiplied and agree with hasAlpha.
		this.pixels = image.getRGB(0, 0, width, height, null, 0, width);
		if (image.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
			this.pixels = (int[]) image.getRaster().getDataElements(0, 0, width, height, null);
			this.hasAlpha = true;
		} else {
			this.hasAlpha = false;
		}
	}

	public final BufferedImage toBufferedImage() {
		if (this.cachedImage == null || this.cachedImage.getWidth() != width || this.cachedImage.getHeight() != height) {
			this.cachedImage = new BufferedImage(width, height, hasAlpha ? BufferedImage.TYPE_INT_ARGB_PRE : BufferedImage.TYPE_INT_ARGB);
			this.cachedPixels = ((DataBufferInt) this.cachedImage.getRaster().getDataBuffer()).getData();
		}
		// The copy runs on every call, and the same image instance is returned each time, so a
		// later call overwrites what an earlier caller still holds.
		System.arraycopy(this.pixels, 0, this.cachedPixels, 0, this.pixels.length);
		return this.cachedImage;
	}

	public final void fill(int color) {
		Arrays.fill(pixels, color);
	}

	public void drawTiled(Bitmap source, int x, int y, int w, int h) {
		// Tile counts round up so that a partial last tile is drawn. For example, w = 50 over a
		// 20-wide source gives 3 columns, and the third tile at nextX 40 is cut to 50 - 40 = 10
		// pixels wide. Each tile goes through drawPart, so it is always read from the source's
		// top-left corner.
		int columns = MathUtil.divideCeil(w, source.width);
		int rows = MathUtil.divideCeil(h, source.height);

		for (int texX = 0; texX < columns; texX++) {
			for (int texY = 0; texY < rows; texY++) {
				// Calculate next position by multiplying the width/height of
				// the tile by
				// the "index" of the tile
				int nextX = texX * source.width;
				int nextY = texY * source.height;

				// If tile is at the bottom of the image and it's larger than
				// the expected size,
				// make its size equal to the expected size.
				int newWidth = nextX + source.width > w ? w - nextX : source.width;
				int newHeight = nextY + source.height > h ? h - nextY : source.height;

				drawPart(source, x + nextX, y + nextY, newWidth, newHeight);
			}
		}
	}

	public void draw(Bitmap source, int x, int y) {
		clipAndBlit(source, null, null, x, y, 0, 0, source.width, source.height, 0);
	}

	public void drawWithMask(Bitmap source, int[] palette, int x, int y) {
		clipAndBlit(source, palette, null, x, y, 0, 0, source.width, source.height, 0);
	}

	public void drawPart(Bitmap source, int x, int y, int w, int h) {
		clipAndBlit(source, null, null, x, y, 0, 0, w, h, 0);
	}

	public void drawSubImage(Bitmap source, int x, int y, int srcX, int srcY, int w, int h) {
		clipAndBlit(source, null, null, x, y, srcX, srcY, w, h, 0);
	}

	public void drawMasked(Bitmap source, Bitmap mask, int x, int y) {
		clipAndBlit(source, null, mask, x, y, 0, 0, mask.width, mask.height, 0);
	}

	public void drawAlpha(Bitmap source, int x, int y, int alpha) {
		clipAndBlit(source, null, null, x, y, 0, 0, source.width, source.height, alpha);
	}

	/** Blits selected region of source into another, clipping if needed. **/
	private void clipAndBlit(Bitmap source, int[] palette, Bitmap mask, int x, int y, int sourceX, int sourceY, int width, int height, int alpha) {
		int fromX = x;
		int fromY = y;
		int toX = fromX + width;
		int toY = fromY + height;

		if (mask == null) {
			// Without a mask, a negative source offset pushes the target start right by the same
			// amount, so those off-source columns are skipped.
			if (sourceX < 0) {
				fromX += Math.abs(sourceX);
			}
			if (sourceY < 0) {
				fromY += Math.abs(sourceY);
			}
		}

		if (fromX < 0) {
			fromX = 0;
		}
		if (fromY < 0) {
			fromY = 0;
		}
		if (toX > this.width) {
			toX = this.width;
		}
		if (toY > this.height) {
			toY = this.height;
		}

		// Whatever distance clipping moved the target start is added to the source start; fromX
		// never drops below x, so the difference is exactly that shift. For example, x = -5,
		// sourceX = 0 and width 20 give fromX 0, toX 15 and sX1 5.
		int sX1 = sourceX + Math.abs(fromX - x);
		int sY1 = sourceY + Math.abs(fromY - y);
		int sX2 = sX1 + (toX - fromX);
		int sY2 = sY1 + (toY - fromY);

		if (sX1 < 0) {
			sX1 = 0;
		}
		if (sY1 < 0) {
			sY1 = 0;
		}

		// When a mask is given, its size limits the far edge, because source coordinates then
		// index the mask while the source itself is tiled.
		if (sX2 > (mask != null ? mask.width : source.width)) {
			toX = fromX + ((mask != null ? mask.width : source.width) - sX1);
		}
		if (sY2 > (mask != null ? mask.height : source.height)) {
			toY = fromY + ((mask != null ? mask.height : source.height) - sY1);
		}

		blendRows(source, palette, mask, alpha, fromX, fromY, toX, toY, sX1, sY1);
	}

	private void blendRows(Bitmap source, int[] palette, Bitmap mask, int alpha, int fromX, int fromY, int toX, int toY, int sX1, int sY1) {
		int sourceIndex;
		int targetIndex;
		int value;

		for (int blitY = 0, rows = (toY - fromY); blitY < rows; blitY++) {
			for (int blitX = 0, columns = (toX - fromX); blitX < columns; blitX++) {
				targetIndex = (fromY + blitY) * width + (fromX + blitX);
				sourceIndex = (sY1 + blitY) * (mask != null ? mask.width : source.width) + (sX1 + blitX);

				if (mask == null) {
					value = PixelOps.mapPixel(source.pixels, source.indexMap, palette, sourceIndex);
				} else {
					// The source is repeated across the mask area
					int imageX = (sX1 + blitX) % source.width;
					int imageY = ((sY1 + blitY) % source.height) * source.width;
					int texelIndex = imageY + imageX;
					int texelColor = PixelOps.mapPixel(source.pixels, source.indexMap, palette, texelIndex);

					value = texelColor & mask.pixels[sourceIndex];
				}

				pixels[targetIndex] = blendPixel(pixels[targetIndex], value, alpha);
			}
		}
	}

	private int blendPixel(int target, int value, int alpha) {
		// A value of zero, or one with zero alpha, leaves the target untouched, so transparent
		// source pixels skip blending.
		if (value == 0 || (value & 0xff000000) == 0) {
			return target;
		} else {
			int blendResult;
			if (hasAlpha) {
				blendResult = PixelOps.blendColor(target, value);
			} else {
				blendResult = PixelOps.blendColorScaled(target, value);
			}
			// The first blend is already done here, so we have to
			// re-blend accordingly.
			if (alpha != 0) {
				if (hasAlpha) {
					blendResult = PixelOps.blendColor(blendResult, PixelOps.premultiply(alpha));
				} else {
					blendResult = PixelOps.blendColorScaled(blendResult, alpha);
				}
			}
			return blendResult;
		}
	}

	public void fillRect(int x, int y, int width, int height, int color) {
		int fromX = x;
		int fromY = y;
		int toX = fromX + width;
		int toY = fromY + height;

		// When the rectangle lies off the bitmap, clipping can leave rows or columns zero or
		// negative; the loops then write nothing.
		if (fromX < 0) {
			fromX = 0;
		}
		if (fromY < 0) {
			fromY = 0;
		}
		if (toX > this.width) {
			toX = this.width;
		}
		if (toY > this.height) {
			toY = this.height;
		}

		int rows = (toY - fromY);
		int columns = (toX - fromX);

		for (int rectY = 0; rectY < rows; rectY++) {
			for (int rectX = 0; rectX < columns; rectX++) {
				int index = (fromY + rectY) * this.width + (fromX + rectX);
				pixels[index] = color;
			}
		}
	}

	public void blendRect(int x, int y, int width, int height, int color) {
		// A zero colour would leave every pixel unchanged in blendPixel, so the loop is skipped.
		if (color == 0) {
			return;
		}

		int fromX = x;
		int fromY = y;
		int toX = fromX + width;
		int toY = fromY + height;

		if (fromX < 0) {
			fromX = 0;
		}
		if (fromY < 0) {
			fromY = 0;
		}
		if (toX > this.width) {
			toX = this.width;
		}
		if (toY > this.height) {
			toY = this.height;
		}

		int rows = (toY - fromY);
		int columns = (toX - fromX);

		for (int rectY = 0; rectY < rows; rectY++) {
			for (int rectX = 0; rectX < columns; rectX++) {
				int index = (fromY + rectY) * this.width + (fromX + rectX);
				pixels[index] = this.blendPixel(pixels[index], color, 0);
			}
		}
	}

	public final void setPixel(int x, int y, int color) {
		int index;
		// Coordinates outside the bitmap are ignored without error.
		if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
			index = y * this.width + x;
			pixels[index] = color;
		}
	}

	public final void drawRect(int x, int y, int width, int height, int color) {
		drawRectOutline(x, y, width, height, color, 1);
	}

	public void drawRectOutline(int x, int y, int width, int height, int color, int thickness) {
		if (thickness <= 0) {
			return;
		}

		int fromX = x;
		int fromY = y;
		int toX = fromX + width;
		int toY = fromY + height;

		if (fromX < 0) {
			fromX = 0;
		}
		if (fromY < 0) {
			fromY = 0;
		}
		if (toX > this.width) {
			toX = this.width;
		}
		if (toY > this.height) {
			toY = this.height;
		}

		int rows = (toY - fromY);
		int cols = (toX - fromX);

		for (int rectY = 0; rectY < rows; rectY++) {
			for (int rectX = 0; rectX < cols; rectX++) {
				// A pixel is written when it lies in the first or last thickness columns or rows
				// of the clipped rectangle. With cols 10 and thickness 2, columns 0, 1, 8 and 9
				// are drawn. Because the edges come from the clipped area, a side that lies
				// off-screen is drawn along the bitmap border instead.
				if (rectX >= 0 && rectX <= thickness - 1 || rectX >= cols - 1 - (thickness - 1) && rectX <= cols - 1 || rectY >= 0
						&& rectY <= thickness - 1 || rectY >= rows - 1 - (thickness - 1)
						&& rectY <= rows - 1) {
					int index = (fromY + rectY) * this.width + (fromX + rectX);
					pixels[index] = color;
				}
			}
		}
	}

	public final void drawCircle(int originX, int originY, int radius, int color) {
		int midX = originX;
		int midY = originY;
		int x = radius;
		int y = 0;
		// The midpoint decision value is kept at four times scale so it stays an integer. Each
		// step draws four horizontal spans mirrored across both axes, so the disc is filled rather
		// than outlined.
		int p = 5 - 4 * radius;

		while (x >= y) {
			fillSpan(midX - y, midX + y, midY + x, color);
			fillSpan(midX - y, midX + y, midY - x, color);

			fillSpan(midX - x, midX + x, midY + y, color);
			fillSpan(midX - x, midX + x, midY - y, color);

			if (p < 0) {
				p = p + 8 * y + 12;
			} else {
				p = p + 8 * (y - x) + 20;
				x--;
			}

			y = y + 1;
		}
	}

	private void fillSpan(int x1, int x2, int y, int color) {
		int index;

		// Rows outside the bitmap are dropped and x is clamped. If the span lies fully left or
		// fully right of the bitmap, x1 ends above x2 and nothing is written.
		if (y < 0 || y >= this.height) {
			return;
		}

		if (x1 < 0) {
			x1 = 0;
		}
		if (x2 >= this.width) {
			x2 = this.width - 1;
		}

		for (int x = x1; x <= x2; x++) {
			index = y * this.width + x;
			pixels[index] = color;
		}
	}
}
