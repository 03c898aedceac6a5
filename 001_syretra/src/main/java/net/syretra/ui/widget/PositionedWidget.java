package net.syretra.ui.widget;

import net.syretra.cursor.CursorView;
import net.syretra.cursor.OffsetCursorView;
import net.syretra.image.OffsetBitmap;

public abstract class PositionedWidget extends Widget {

	/** The absolute render position as offsets relative to the viewport */
	protected int offsetX, offsetY;
	/** Saved screen size, never updated by this class */
	private int savedX, savedY;
	/** The absolute width of the window */
	protected int width, height;

	/**
	 * Paints this gui onto the specified viewport
	 * @param image The target instance to render onto
	 */
	public final void render(OffsetBitmap image) {
		//Keep the position inside the screen
		if (offsetX > image.width-20)
			offsetX=image.width-20;
		// Only upper bounds are clamped; an 800 pixel wide image caps offsetX at 780, while
		// negative offsets are left as they are.
		if (offsetY > image.height-20)
			offsetY=image.height-20;

		//Notify the current screen size
		this.onSizeChanged(image.width, image.height);
		// onSizeChanged above runs after the clamp, so a position it sets is not clamped until the
		// next render.
		image.setOffset(offsetX, offsetY);
		//Draw content
		paintContent(image);
		// Children are laid out at 0,0 because the bitmap offset already places the window.
		layoutHelper.layout(0, 0, false);
		layoutHelper.paint(image);
	}

	/**
	 * Method that is called before a gui is getting rendered.
	 * This allows to dynamically update the layout if the screen size changes.
	 * @param width The usable width
	 * @param height The usable height
	 */
	protected void onSizeChanged(int width, int height) { }


	/**
	 * Paints this gui onto the specified output instance.
	 * Note that the content is always rendered relative to 0,0 which is why offsets need to be added
	 * @param g The target to render a gui onto
	 */
	protected abstract void paintContent(OffsetBitmap g);

	/**
	 * Processes the cursor by updating the layout and processing all input actions.
	 * @param view The cursor or null if it isn't active
	 */
	public final void handlePointer(CursorView view) {
		OffsetCursorView offsetView;
		// Children get the cursor wrapped with the window offset; a null view stays null so
		// children clear their hover.
		if (view!=null)
			offsetView=new OffsetCursorView(view, offsetX, offsetY);
		else offsetView=null;
		//Re-Layout and process input
		updateLayout(offsetView);
		// updateLayout runs before the children see the input.
		layoutHelper.handlePointer(offsetView);
	}

	/**
	 * Processes the cursor input of this widget.
	 * Called from {@link #handlePointer(CursorView)} before the children receive the input
	 * @param view The cursor relative to this widget or null if it isn't active
	 */
	protected abstract void updateLayout(OffsetCursorView view);


	/**
	 * Gets the absolute X position for this window
	 * @return The position
	 */
	public final int getOffsetX() {
		return offsetX;
	}

	/**
	 * Gets the absolute Y position for this window
	 * @return The position
	 */
	public final int getOffsetY() {
		return offsetY;
	}

	/**
	 * @return The width of the content
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * @return The height of the content
	 */
	public final int getHeight() {
		return height;
	}
}
