/*
 * Builds a 342 by 280 options dialog holding a category panel and four settings panels, each on
 * its own attached ButtonPanel and keyed by OptionsTab. Only the current panel is enabled. The
 * category panel's callback calls showTab, which swaps the enabled panel and turns the back and
 * defaults buttons on for settings tabs and off for MAIN. Each paint lays the three bottom buttons
 * out from the current bounds, draws a title that carries the tab's name, then draws the current
 * panel. Clicks on close, back and defaults are handled here, and any other click is passed on to
 * the current panel.
 */
package net.syretra.game.serflings.screens;

import java.util.HashMap;

import net.syretra.image.OffsetBitmap;
import net.syretra.messages.Messages;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.options.panel.AudioOptionsPanel;
import net.syretra.game.serflings.options.panel.ControlsOptionsPanel;
import net.syretra.game.serflings.options.panel.GameOptionsPanel;
import net.syretra.game.serflings.options.panel.GraphicsOptionsPanel;
import net.syretra.game.serflings.options.panel.OptionsCategoryPanel;
import net.syretra.game.serflings.options.panel.OptionsPanel;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.game.serflings.screen.BaseScreen;

public final class OptionsScreen extends BaseScreen {
	
	private final Button closeButton;
	private final Button backButton;
	private final Button defaultsButton;
	
	private OptionsTab tab = OptionsTab.MAIN;
	private OptionsPanel currentPanel;
	/**
	 * Keys are OptionsTab values and values are OptionsPanels; the casts in the constructor and in
	 * showTab rely on that.
	 */
	private HashMap panels = new HashMap();
	
	public OptionsScreen() {
		width = 342;
		height = 280;
		
		closeButton = (Button) attach( new Button( "dialog-options-close", Sprites.exitImage ) );

		backButton = (Button) attach( new Button( "dialog-options-back", Sprites.backIcon ) );
		backButton.setEnabled( false );
		
		defaultsButton = (Button) attach( new Button( "dialog-options-default", Sprites.gemImage ) );
		defaultsButton.setEnabled( false );
		
		{
			ButtonPanel panel = new ButtonPanel();
			attach( panel );
			
			panels.put( OptionsTab.MAIN, new OptionsCategoryPanel( panel, tab->showTab( (OptionsTab) tab ) ) );
		}
		{
			ButtonPanel panel = new ButtonPanel();
			attach( panel );
			
			panels.put( OptionsTab.GAME, new GameOptionsPanel( panel ) );
		}
		{
			ButtonPanel panel = new ButtonPanel();
			attach( panel );
			
			panels.put( OptionsTab.GRAPHICS, new GraphicsOptionsPanel( panel ) );
		}
		{
			ButtonPanel panel = new ButtonPanel();
			attach( panel );
			
			panels.put( OptionsTab.AUDIO, new AudioOptionsPanel( panel ) );
		}
		{
			ButtonPanel panel = new ButtonPanel();
			attach( panel );
			
			panels.put( OptionsTab.CONTROLS, new ControlsOptionsPanel( panel ) );
		}
		
		// Starts on MAIN, which matches back and defaults being disabled in the constructor.
		currentPanel = (OptionsPanel) panels.get( tab );
		currentPanel.enable();
	}
	
	@Override
	protected final void drawContent(CursorView cursor) {
		currentPanel.onUpdate( cursor );
	}

	@Override
	protected final void paintContent(OffsetBitmap g) {
		BitmapFont font = SerflingsGame.getInstance().getFont();
		
		drawLayout( g, SpriteLoader.getSprite( SpriteId.DIALOG_BACKGROUNDS.getFirstId() ) );
		
		// Centres a 112-pixel row of three buttons placed at offset, offset+48 and offset+96. For
		// example, with a width of 342 the offset is (342-112)/2 = 115. Each button sits 24 pixels
		// above the bottom edge.
		int offset = ( bounds.width - 112 ) / 2;
		// The positions are worked out again on every paint, so the buttons follow the dialog if
		// its bounds change.
		backButton.setPosition( bounds.x + offset, bounds.y + bounds.height - 16 - 8 );
		defaultsButton.setPosition( bounds.x + offset + 16 + 32, bounds.y + bounds.height - 16 - 8 );
		closeButton.setPosition( bounds.x + offset + 16 + 32 + 16 + 32, bounds.y + bounds.height - 16 - 8 );
		
		String s = Messages.get( "options.main.title" );
		switch( tab ) {
			case GAME:
				s += " - " + Messages.get( "options.game.title" );
				break;
			case GRAPHICS:
				s += " - " + Messages.get( "options.graphics.title" );
				break;
			case AUDIO:
				s += " - " + Messages.get( "options.audio.title" );
				break;
			case CONTROLS:
				s += " - " + Messages.get( "options.controls.title" );
				break;
			case MAIN:
				break;
		}
		// The text is centred across the dialog and vertically within the top 24-pixel strip.
		font.drawWithShadow( g, s, bounds.x + ( bounds.width - font.getTextWidth( s ) ) / 2, 
			bounds.y + ( 24 - font.getCharHeight() ) / 2, ColorScheme.text, ColorScheme.shadow );
		
		currentPanel.draw( g, bounds );
	}
	
	@Override
	public final void onClick(Button button) {
		SoundController.playSound(SoundEffects.click);
		if( button == closeButton ) {
			requestClose();
		}
		else if( button == backButton ) {
			showTab( OptionsTab.MAIN );
		}
		else if( button == defaultsButton ) {
			// defaultsButton is enabled only while a settings tab is shown, not the category
			// panel.
			currentPanel.applyDefaults();
		}
		else {
			currentPanel.onClick( button );
		}
	}
	
	private void showTab( OptionsTab tab ) {
		this.tab = tab;
		// The back and defaults buttons are only enabled on settings tabs.
		if( this.tab == OptionsTab.MAIN ) {
			backButton.setEnabled( false );
			defaultsButton.setEnabled( false );
		}
		else {
			backButton.setEnabled( true );
			defaultsButton.setEnabled( true );
		}

		// The old panel is disabled before the new one is enabled, so only one panel is active at
		// a time.
		currentPanel.disable();
		currentPanel = (OptionsPanel) panels.get( tab );
		currentPanel.enable();
	}
	
	@Override
	public final void onScroll( int key ) {
		// Key 8 acts as back only while back is enabled, which means only on a settings tab. Key
		// 27 closes the screen from any tab.
		if( key == 8 && backButton.isEnabled() ) {
			backButton.click();
		}
		else if( key == 27 ) {
			requestClose();
		}
	}

	@Override
	protected final void onActivate() {
		// Input suspension is lifted while the screen is active, and full input is restored when
		// it is deactivated.
		InputSystem.setSuspended( false );
	}
	
	@Override
	protected final void onDeactivate() {
		InputSystem.enableFullInput();
	}
}
