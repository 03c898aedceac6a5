/*
 * Shifts drawing calls by a settable offset before the base class clips and draws them, so callers
 * can work in coordinates relative to a movable origin. The offset starts at zero and applies to
 * every overridden call made after setOffset. setPixel and drawCircle are not overridden and use
 * raw coordinates.
 */
package net.syretra.image;

public final class OffsetBitmap extends Bitmap {
	private int offsetX;
	private int offsetY;

	public OffsetBitmap(int width, int height) {
		super(width, height);
	}

	public final void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public final void draw(Bitmap source, int x, int y) {
		super.draw(source, x + offsetX, y + offsetY);
	}

	@Override
	public final void drawWithMask(Bitmap source, int[] palette, int x, int y) {
		super.drawWithMask(source, palette, x + offsetX, y + offsetY);
	}

	@Override
	public final void drawPart(Bitmap source, int x, int y, int w, int h) {
		super.drawPart(source, x + offsetX, y + offsetY, w, h);
	}

	@Override
	public final void drawSubImage(Bitmap source, int x, int y, int srcX, int srcY, int w, int h) {
		super.drawSubImage(source, x + offsetX, y + offsetY, srcX, srcY, w, h);
	}

	@Override
	public final void drawMasked(Bitmap source, Bitmap mask, int x, int y) {
		super.drawMasked(source, mask, x + offsetX, y + offsetY);
	}

	@Override
	public final void drawAlpha(Bitmap source, int x, int y, int alpha) {
		super.drawAlpha(source, x + offsetX, y + offsetY, alpha);
	}

	@Override
	public final void blendRect(int x, int y, int width, int height, int color) {
		super.blendRect(x + offsetX, y + offsetY, width, height, color);
	}

	@Override
	public final void drawTiled(Bitmap source, int x, int y, int w, int h) {
		// x and y pass through unchanged because the base drawTiled calls drawPart, which this
		// class overrides to add the offset; adding it here as well would apply it twice.
		super.drawTiled(source, x, y, w, h);
	}

	@Override
	public final void fillRect(int x, int y, int width, int height, int color) {
		super.fillRect(x + offsetX, y + offsetY, width, height, color);
	}

	@Override
	public final void drawRectOutline(int x, int y, int width, int height, int color, int thickness) {
		// Bitmap.drawRect is final but calls drawRectOutline, so it is offset through this
		// override.
		super.drawRectOutline(x + offsetX, y + offsetY, width, height, color, thickness);
	}
}
