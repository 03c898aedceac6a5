/*
 * Base for fixed-size screen windows: the constructor makes a centred 144 by 160 window. On each
 * layout pass, updateLayout resets bounds, lets the subclass draw through drawContent, and calls
 * onShow when the back control was just pressed. drawLayout frames a content area with border
 * bitmaps and shrinks bounds to it, while drawTitle and drawLabel place text on a 10-pixel line
 * grid.
 */
package net.syretra.game.serflings.screen;

import java.awt.Rectangle;

import net.syretra.engine.core.input.InputSystem;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.cursor.CursorView;
import net.syretra.cursor.OffsetCursorView;
import net.syretra.game.serflings.ControlBindings;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.gui.widget.Button;
import net.syretra.ui.widget.LayoutBox;
import net.syretra.ui.widget.window.Window;

public abstract class BaseScreen extends Window {

	protected Rectangle bounds;

	/**
	 * Read through isFinished; only subclasses can set it.
	 */
	protected boolean finished;

	/**
	 * Stays true in the shown code, so every size change recentres the window.
	 */
	private boolean layoutPending = true;

	public BaseScreen() {
		this.bounds = new Rectangle();

		// Escape does not close these screens; closing goes through the back control in
		// updateLayout.
		closeOnEscape = false;
		width = 144;
		height = 160;

		center();
	}

	@Override
	protected final void updateLayout(OffsetCursorView cursor) {
		// Bounds start as the whole window on every pass; drawLayout, if the subclass calls it,
		// narrows them to the inner area.
		this.bounds.x = 0;
		this.bounds.y = 0;
		this.bounds.width = width;
		this.bounds.height = height;

		drawContent(cursor);

		ControlBindings controls = (ControlBindings) InputSystem.getButtonManager();
		// onShow runs only on the pass where the back control was just pressed, after drawContent,
		// and by default asks the window to close; subclasses can override it.
		if (controls.back.isJustPressed()) {
			onShow();
		}
	}

	protected void onShow() {
		requestClose();
	}

	protected abstract void drawContent(CursorView cursor);

	public boolean isAnimating() {
		return false;
	}

	@Override
	protected final void onSizeChanged(int previousWidth, int previousHeight) {
		super.onSizeChanged(previousWidth, previousHeight);

		if (layoutPending) {
			center();
		}
	}

	protected final void drawTitle(BitmapFont font, OffsetBitmap dst, String title, int line, int color, int shadow, boolean centered) {
		drawLabel(font, dst, title, line, 0, color, shadow, centered);
	}

	protected static void drawLabel(BitmapFont font, OffsetBitmap dst, String title, int line, int fontOffset, int color, int shadow, boolean centered) {
		if (title != null && !title.isEmpty()) {
			int offset;
			// Only titles shorter than 16 characters are centred; longer ones start at the left
			// margin of x = 8.
			if (centered && title.length() < 16) {
				// Center within 16 characters of 8 pixels each
				offset = (16 - title.length()) << 3;
				offset /= 2;
			} else {
				offset = 0;
			}

			font.drawWithShadow(dst, title, 8 + offset, 19 + (line * 10) + fontOffset, color, shadow);
		}
	}

	protected final void drawLayout(OffsetBitmap dst, Sprite image) {
		Bitmap centerTop = Sprites.smallFont;
		Bitmap cornerTopLeft = Sprites.largeFont;
		Bitmap cornerTopRight = Sprites.menuFont;
		Bitmap title = Sprites.mediumFont;
		Bitmap centerBottom = Sprites.hudFont;
		Bitmap cornerBottomLeft = Sprites.textFont;
		Bitmap cornerBottomRight = Sprites.boldFont;
		Bitmap centerLeft = Sprites.titleFont;
		Bitmap centerRight = Sprites.infoFont;

		int leftBorder = centerLeft.width;
		int topBorder = centerTop.height;
		int rightBorder = centerRight.width;
		int bottomBorder = centerBottom.height;

		// From here on, bounds describe the inner content area between the four border strips
		// rather than the whole window.
		this.bounds.x = leftBorder;
		this.bounds.y = topBorder;
		this.bounds.width = this.width - leftBorder - rightBorder;
		this.bounds.height = this.height - topBorder - bottomBorder;

		// Tiling and filling both cover the same inner rectangle that bounds now holds.
		if (image != null) {
			// Tile the sprite over the content area
			dst.drawTiled(image,
					leftBorder, topBorder, width - leftBorder - rightBorder, height - topBorder - bottomBorder);
		} else {
			// Fill in content area
			dst.fillRect(leftBorder, topBorder, width - leftBorder - rightBorder, height - topBorder - bottomBorder, ColorScheme.background);
		}

		// Render top
		dst.drawTiled(centerTop, cornerTopLeft.width, 0, width - cornerTopLeft.width - cornerTopRight.width, topBorder);
		// Render title
		dst.draw(title, (width - title.width) / 2, 0);
		// Render corners
		dst.draw(cornerTopLeft, 0, 0);
		dst.draw(cornerTopRight, width - cornerTopRight.width, 0);

		// bottomPos works out to height - bottomBorder, so the bottom strip ends at the window's
		// lower edge.
		int bottomPos = topBorder + height - topBorder - bottomBorder;
		// Render centerBottom
		dst.drawTiled(centerBottom, cornerBottomLeft.width, bottomPos, width - cornerBottomLeft.width, bottomBorder);
		// Render bottom corners
		dst.draw(cornerBottomLeft, 0, bottomPos);
		// The bottom strip runs from cornerBottomLeft.width to the right edge; this corner is
		// drawn after it and so covers the strip's right end.
		dst.draw(cornerBottomRight, width - cornerBottomRight.width, bottomPos);

		// Render left border
		dst.drawTiled(centerLeft, 0, topBorder, leftBorder, height - topBorder - bottomBorder);
		// Render right border
		dst.drawTiled(centerRight, width - rightBorder, topBorder, rightBorder, height - topBorder - bottomBorder);
	}

	/** Same as attach. */
	protected final LayoutBox addWidget(Button button) { return attach(button); }

	/** The window shows once it is opened through the window manager; showing centres it. */
	public final void setVisible(boolean visible) { if (visible) center(); }

	/**
	 * True once a subclass sets finished; nothing in this class sets it.
	 */
	public final boolean isFinished() {
		return finished;
	}
}
