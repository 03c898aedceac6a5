package net.syretra.game.serflings.options.panel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.function.Consumer;

import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.gui.widget.Label;
import net.syretra.image.OffsetBitmap;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.screens.OptionsTab;

/**
 * Drawing and control for options category list.
 */
public final class OptionsCategoryPanel extends OptionsPanel
{
	/** Size of category buttons, in pixels. */
	private static final Dimension CATEGORY_BUTTON_SIZE = new Dimension(110, 16);

	/** Border width of category buttons. */
	private static final int borderWidth = ColorScheme.buttonBorder;
	/** Radius of category buttons. */
	private static final int radius = Palettes.gamePalette[144];
	/** Text color of category buttons. */
	private static final int labelColor = ColorScheme.buttonText;

	/** Listener for category selections. */
	private Consumer categoryListener;
	/** Game button. */
	private Button gameButton;
	/** Graphics button. */
	private Button graphicsButton;
	/** Audio button. */
	private Button audioButton;
	/** Controls button. */
	private Button controlsButton;

	/**
	 * Creates new {@link OptionsCategoryPanel}.
	 * 
	 * @param buttonPanel
	 *            buttonPanel.
	 * @param categoryListener
	 *            listener for category selections.
	 */
	public OptionsCategoryPanel(final ButtonPanel buttonPanel, final Consumer categoryListener) {
		super(buttonPanel);
		this.categoryListener = categoryListener;

		// Positions are not set here; draw places the buttons each time the panel is drawn.
		gameButton = buttonPanel.addButton(createCategoryButton("dialog-options-area-game", "options.game.title")); //$NON-NLS-1$ //$NON-NLS-2$
		graphicsButton = buttonPanel.addButton(createCategoryButton("dialog-options-area-graphics", "options.graphics.title")); //$NON-NLS-1$ //$NON-NLS-2$
		audioButton = buttonPanel.addButton(createCategoryButton("dialog-options-area-audio", "options.audio.title")); //$NON-NLS-1$ //$NON-NLS-2$
		controlsButton = buttonPanel.addButton(createCategoryButton("dialog-options-area-controls", "options.controls.title")); //$NON-NLS-1$ //$NON-NLS-2$

		disable();
	}

	/**
	 * Creates styled category button.
	 * 
	 * @param name
	 *            name.
	 * @param textKey
	 *            key of text to display.
	 * @return styled category button.
	 */
	private static Button createCategoryButton(final String name, final String textKey) {
		final Button button = new Button(name);
		// Every category button is 110 by 16 pixels; draw centres them using this width.
		button.setSize(CATEGORY_BUTTON_SIZE.width, CATEGORY_BUTTON_SIZE.height);
		button.setBorderWidth(borderWidth);
		button.enablePadding(1);
		button.setRadius(radius);

		final Label label = new Label();
		// The game instance and its font must exist before the first category button is created.
		label.setFont(SerflingsGame.getInstance().getFont());
		label.setText(textKey);
		label.setColor(labelColor);
		button.setLabel(label);

		return button;
	}

	@Override
	public final void enable() {
		context.setEnabled(true);
	}

	@Override
	public final void disable() {
		context.setEnabled(false);
	}

	@Override
	public final void onUpdate(final CursorView cursor) {
	}

	@Override
	public final void onClick(final Button button) {
		// Buttons are matched by identity; a button not created by this panel is ignored.
		if(button == gameButton) {
			categoryListener.accept(OptionsTab.GAME);
		} else if(button == graphicsButton) {
			categoryListener.accept(OptionsTab.GRAPHICS);
		} else if(button == audioButton) {
			categoryListener.accept(OptionsTab.AUDIO);
		} else if(button == controlsButton) {
			categoryListener.accept(OptionsTab.CONTROLS);
		}
	}

	@Override
	public final void draw(final OffsetBitmap image, final Rectangle bounds) {
		// Centres the column; with bounds x 10 and width 200 this gives 10 + (200 - 110) / 2 = 55.
		final int x = bounds.x + (bounds.width - CATEGORY_BUTTON_SIZE.width) / 2;
		// Rows are 32 pixels apart, twice the button height, leaving a 16 pixel gap between
		// buttons.
		gameButton.setPosition(x, bounds.y + 32);
		graphicsButton.setPosition(x, bounds.y + 64);
		audioButton.setPosition(x, bounds.y + 96);
		controlsButton.setPosition(x, bounds.y + 128);
	}
}
