/*
 * A Bitmap with an origin point and a clip size stored alongside its pixels. These values start at
 * 0, and Sprite itself only stores and returns them.
 */
package net.syretra.game.serflings.assets;

import net.syretra.image.Bitmap;

public class Sprite extends Bitmap {
	private int originX, originY, clipWidth, clipHeight;
	
	/**
	 * Copies the pixels of src by drawing it at 0,0 into a bitmap of the same size. Origin and
	 * clip are not copied and stay 0.
	 */
	public Sprite(Bitmap src) {
		super(src.width, src.height);
		draw(src, 0, 0);
	}

	public Sprite(int width, int height) {
		super(width, height);
	}
	
	public int getOriginX() {
		return originX;
	}
	
	public void setOriginX(int originX) {
		this.originX = originX;
	}
	
	public int getOriginY() {
		return originY;
	}
	
	public void setOriginY(int originY) {
		this.originY = originY;
	}
	
	public int getClipWidth() {
		return clipWidth;
	}
	
	public void setClipWidth(int clipWidth) {
		this.clipWidth = clipWidth;
	}
	
	public int getClipHeight() {
		return clipHeight;
	}
	
	public void setClipHeight(int clipHeight) {
		this.clipHeight = clipHeight;
	}
}
