package net.syretra.ui.widget;

import net.syretra.engine.core.input.InputController;
import net.syretra.cursor.CursorListener;
import net.syretra.cursor.CursorView;
import net.syretra.image.OffsetBitmap;
import net.syretra.keys.KeyInputListener;

public abstract class EventAdapter implements KeyInputListener, CursorListener {

	/**
	 * Creates an adapter and registers it as a keyboard and cursor listener
	 * @param controller The controller capturing all inputs
	 */
	public EventAdapter(InputController controller) {
		// Registration happens inside the constructor, so the controller can call back before
		// subclass fields are initialized.
		controller.registerTarget(this);
	}

	public final void dispatchPointer(CursorView view) {
		// If any of these checks fails, null is delivered, so onPointer implementations must
		// handle a null view on every dispatch.
		if (view.isBlocked() && view.getStartPoint() != null && view.getMaxSlotIndex() != 0)
			onPointer(view);
		else onPointer(null);
	}

	/**
	 * Dispatched whenever the cursor state is processed. The cursor view is null
	 * unless it is blocked, has a start point and a nonzero slot index
	 * @param view The current input instance
	 */
	public abstract void onPointer(CursorView view);

	public final void dispatchRender(OffsetBitmap bitmap) {
		// The offset is reset so onRender always starts drawing at the buffer origin.
		bitmap.setOffset(0, 0);
		onRender(bitmap);
	}

	/**
	 * Renders the current GUI
	 * @param bmp The buffer to write the image to
	 */
	public abstract void onRender(OffsetBitmap bmp);

	@Override
	public void onScroll(int code) {}
	@Override
	public void onButtonDown(int code) {}
	@Override
	public void onDragged(int code) {}
	/**
	 * This is final and empty, so subclasses cannot react to zoom.
	 */
	@Override
	public final void onZoom(double zoom) {}
	@Override
	public void onTyped(char ch) { }
	@Override
	public void onPressed(int code) { }
	@Override
	public void onReleased(int code) { }
}
