package net.syretra.ui.widget;

import net.syretra.cursor.CursorView;
import net.syretra.image.OffsetBitmap;

/**
 * An input component that forwards input and rendering to a group instance.
 * It also allows to listen for the renderer finishing.
 */
public abstract class ContainerWidget extends Widget {

	/**
	 * Renders the gui onto the specified buffer
	 * @param image The image to draw onto
	 */
	public final void render(OffsetBitmap image) {
		// The offset is reset so drawContent draws from the origin regardless of earlier offsets.
		image.setOffset(0, 0);
		// The widget's own content is drawn first so the children render over it, and afterRender
		// runs last.
		drawContent(image);
		layoutHelper.layout(0, 0, false);
		layoutHelper.paint(image);
		afterRender(image);
	}

	/**
	 * Draws the widget onto the specified buffer
	 * @param image The base instance 
	 */
	protected abstract void drawContent(OffsetBitmap image);

	/**
	 * Override to be notified whenever the rendering has been finished.
	 * @param bitmap The image that was rendered onto
	 */
	protected void afterRender(OffsetBitmap bitmap) { }


	/**
	 * Passes the cursor input to this widget and then to its children
	 * @param view Copy of the cursor view or null if it is no longer available
	 */
	public final void handlePointer(CursorView view) {
		// The widget sees the input before its children.
		onPointerInput(view);
		layoutHelper.handlePointer(view);
	}

	/**
	 * Implement to run custom code during an input dispatch
	 * @param cursor Copy of the cursor view or null if it is no longer available
	 */
	protected abstract void onPointerInput(CursorView cursor);
}
