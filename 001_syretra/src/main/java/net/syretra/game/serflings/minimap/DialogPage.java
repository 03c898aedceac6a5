package net.syretra.game.serflings.minimap;

import net.syretra.image.OffsetBitmap;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.gui.widget.ClickListener;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.assets.Sprite;

/**
 * A page of the minimap dialog that adds its buttons to the given panel and receives their clicks.
 */
public abstract class DialogPage implements ClickListener {

	protected ButtonPanel container;

	public DialogPage(ButtonPanel container) {
		this.container = container;
	}

	/**
	 * Show this page.
	 */
	public abstract void show();

	/**
	 * Hide this page.
	 */
	public abstract void hide();

	/**
	 * Handles a button click onto this page.
	 */
	@Override
	public void onClick(Button button) {
	}

	/**
	 * Returns the sprite background of this page.
	 */
	public Sprite getContent() {
		// Pages without a background of their own return null.
		return null;
	}

	public abstract void onGameEvent(CursorView cursor);

	public abstract void onPanelEvent(OffsetBitmap offset);

}
