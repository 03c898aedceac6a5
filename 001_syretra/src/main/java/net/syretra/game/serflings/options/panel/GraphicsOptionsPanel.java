/*
 * Options panel with two toggle buttons, one for video mode and one for fullscreen, that edit the
 * GameConfig taken from ConfigManager. Each click flips one setting, saves the config, then asks
 * the game instance to reapply either the scale or the display mode. Button images show the
 * current state and are refreshed on every onUpdate. The panel starts disabled until its owner
 * calls enable.
 */
package net.syretra.game.serflings.options.panel;

import java.awt.Rectangle;

import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.image.OffsetBitmap;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.display.GraphicsMode;

/**
 * Graphics options panel.
 */
public final class GraphicsOptionsPanel extends OptionsPanel
{
	/** Game settings. */
	private GameConfig settings;

	/** Video mode. */
	private Button videoModeButton;
	/** Switches fullscreen on or off. */
	private Button fullscreenButton;

	/**
	 * Creates new {@link GraphicsOptionsPanel}.
	 * 
	 * @param buttonPanel
	 *            buttonPanel.
	 */
	public GraphicsOptionsPanel(final ButtonPanel buttonPanel) {
		super(buttonPanel);

		settings = ConfigManager.getConfig();

		videoModeButton = buttonPanel.addButton(new Button("dialog-options-area-graphics-videomode", //$NON-NLS-1$
				Sprites.bombImage));
		fullscreenButton = buttonPanel.addButton(new Button("dialog-options-area-graphics-fullscreen", //$NON-NLS-1$
				Sprites.bombImage));

		// Sets the images from the loaded settings so they are right before the first onUpdate.
		updateButtonLabels();

		disable();
	}

	/**
	 * Updates button labels for current game settings.
	 */
	private void updateButtonLabels() {
		// bombImage marks SVGA or fullscreen on; smokeImage marks any other mode or fullscreen
		// off.
		videoModeButton.setImage(settings.videoMode == GraphicsMode.SVGA ? Sprites.bombImage : Sprites.smokeImage);
		fullscreenButton.setImage(settings.fullscreen.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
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
		updateButtonLabels();
	}

	@Override
	public final void applyDefaults() {
		// Defaults are VGA in a window; both apply calls run because either setting may have
		// changed.
		settings.videoMode = GraphicsMode.VGA;
		settings.fullscreen = Boolean.FALSE;

		ConfigManager.saveConfig();

		SerflingsGame.getInstance().applyScale();
		SerflingsGame.getInstance().applyDisplayMode();
	}

	@Override
	public final void onClick(final Button button) {
		if(button == videoModeButton) {
			// Any mode other than VGA, not only SVGA, switches to VGA on the next click.
			if(settings.videoMode == GraphicsMode.VGA) {
				settings.videoMode = GraphicsMode.SVGA;
			} else {
				settings.videoMode = GraphicsMode.VGA;
			}

			ConfigManager.saveConfig();
			// Only the scale is reapplied here; the display mode is left alone.
			SerflingsGame.getInstance().applyScale();
		} else if(button == fullscreenButton) {
			// Unboxes and reboxes the Boolean, so a null fullscreen setting would throw
			// NullPointerException here.
			settings.fullscreen = !settings.fullscreen;

			ConfigManager.saveConfig();
			SerflingsGame.getInstance().applyDisplayMode();
		}
	}

	@Override
	public final void draw(OffsetBitmap image, final Rectangle bounds) {
		final BitmapFont font = SerflingsGame.getInstance().getFont();

		int y = bounds.y + 20;
		// layoutDescription returns the next free y, so the fullscreen row is placed below the
		// video mode row.
		y = layoutDescription(image, y, 24, videoModeButton, font, "options.graphics.videoMode"); //$NON-NLS-1$
		layoutDescription(image, y, 24, fullscreenButton, font, "options.graphics.fullscreen"); //$NON-NLS-1$
	}
}
