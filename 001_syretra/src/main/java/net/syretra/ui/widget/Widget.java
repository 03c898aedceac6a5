package net.syretra.ui.widget;

import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ClickListener;
import net.syretra.gui.widget.Group;
import net.syretra.gui.widget.Slider;
import net.syretra.gui.widget.SliderListener;

/**
 * A widget that can receive and process input/render instructions.
 */
public abstract class Widget implements ClickListener, SliderListener {

	/** The widget to forward all input and rendering calls to */
	protected Group layoutHelper=new Group();
	//=== Layout related methods ===

	/**
	 * Adds a child to be layouted.
	 * @param button The new child to be added
	 * @return The same button
	 */
	protected final LayoutBox attach(Button button) {
		// Every attached button reports its clicks back to this widget through onClick.
		layoutHelper.addChild(button);
		if (button instanceof Button)
			button.addClickListener(this);
		return button;
	}

	@Override
	public void onClick(Button button) { }

	/**
	 * This is final and empty, so subclasses cannot react to slider changes.
	 */
	@Override
	public final void onSliderChange(Slider slider) { }

	public void onTyped(char c) {}
	public void onScroll(int notches) {}
	public void onButtonDown(int button) {}
	public void onDragged(int slot) {}
	public void onPressed(int keyCode) {}
	public void onButtonUp(int button) {}
	public void onReleased(int keyCode) {
		onDragged(keyCode);
	}
}
