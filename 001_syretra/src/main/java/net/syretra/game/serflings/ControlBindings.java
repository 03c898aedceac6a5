package net.syretra.game.serflings;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import net.syretra.engine.core.input.Button;
import net.syretra.engine.core.input.ButtonManager;
import net.syretra.keys.KeyStroke;
import net.syretra.cursor.MouseButtonKey;
import net.syretra.cursor.MouseChord;

public final class ControlBindings extends ButtonManager {

	/**
	 * Ids are given explicitly and skip 16–19, 23 and 24.
	 */
	public final Button primaryClick = createButton(0);
	public final Button down = createButton(1);
	public final Button specialClick = createButton(2);
	public final Button secondaryClick = createButton(3);
	public final Button scrollUp = createButton(4);
	public final Button scrollRight = createButton(5);
	public final Button scrollDown = createButton(6);
	public final Button scrollLeft = createButton(7);
	public final Button button1Key = createButton(8);
	public final Button button2Key = createButton(9);
	public final Button button3Key = createButton(10);
	public final Button button4Key = createButton(11);
	public final Button button5Key = createButton(12);
	public final Button back = createButton(13);
	public final Button pause = createButton(14);
	public final Button messageKey = createButton(15);
	public final Button speedUp = createButton(20);
	public final Button speedDown = createButton(21);
	public final Button speedReset = createButton(22);
	public final Button escape = createButton(25);

	/**
	 * These buttons are created without a numeric id.
	 */
	public final Button toggleOverlay = createUnnamedButton();
	public final Button toggleCursorFreeze = createUnnamedButton();
	public final Button toggleFullscreen = createUnnamedButton();
	public final Button toggleGraphicsMode = createUnnamedButton();
	public final Button toggleSound = createUnnamedButton();
	public final Button toggleMusic = createUnnamedButton();
	public final Button screenshot = createUnnamedButton();

	public ControlBindings() {
		this(true);
	}

	/**
	 * With false, every button is created with no mappings.
	 */
	public ControlBindings(final boolean assignDefaults) {
		if (assignDefaults) {
			/* default mouse bindings */
			primaryClick.addMapping(new MouseButtonKey(MouseEvent.BUTTON1));
			down.addMapping(new MouseButtonKey(MouseEvent.BUTTON1, true));
			specialClick.addMapping(new MouseChord(new MouseButtonKey(MouseEvent.BUTTON1), new MouseButtonKey(MouseEvent.BUTTON3)));
			specialClick.addMapping(new MouseButtonKey(MouseEvent.BUTTON2));
			secondaryClick.addMapping(new MouseButtonKey(MouseEvent.BUTTON3));
			/* default key bindings */
			scrollUp.addMapping(new KeyStroke(KeyEvent.VK_UP));
			scrollRight.addMapping(new KeyStroke(KeyEvent.VK_RIGHT));
			scrollDown.addMapping(new KeyStroke(KeyEvent.VK_DOWN));
			scrollLeft.addMapping(new KeyStroke(KeyEvent.VK_LEFT));
			button1Key.addMapping(new KeyStroke(KeyEvent.VK_1));
			button2Key.addMapping(new KeyStroke(KeyEvent.VK_2));
			button3Key.addMapping(new KeyStroke(KeyEvent.VK_3));
			button4Key.addMapping(new KeyStroke(KeyEvent.VK_4));
			button5Key.addMapping(new KeyStroke(KeyEvent.VK_5));
			messageKey.addMapping(new KeyStroke(KeyEvent.VK_SPACE));
			// Plus, the unshifted equals key and keypad all speed up, so it works with or
			// without Shift and on the keypad.
			speedUp.addMapping(new KeyStroke(KeyEvent.VK_PLUS));
			speedUp.addMapping(new KeyStroke(KeyEvent.VK_EQUALS));
			speedUp.addMapping(new KeyStroke(KeyEvent.VK_ADD));
			// Both the main-row minus and keypad subtract slow down.
			speedDown.addMapping(new KeyStroke(KeyEvent.VK_MINUS));
			speedDown.addMapping(new KeyStroke(KeyEvent.VK_SUBTRACT));
			// Both the digit-row 0 and keypad 0 reset the speed.
			speedReset.addMapping(new KeyStroke(KeyEvent.VK_0));
			speedReset.addMapping(new KeyStroke(KeyEvent.VK_NUMPAD0));
			escape.addMapping(new KeyStroke(KeyEvent.VK_TAB));
			back.addMapping(new KeyStroke(KeyEvent.VK_ESCAPE));
			pause.addMapping(new KeyStroke(KeyEvent.VK_P));
			toggleOverlay.addMapping(new KeyStroke(KeyEvent.VK_F3));
			toggleCursorFreeze.addMapping(new KeyStroke(KeyEvent.VK_F4));
			toggleFullscreen.addMapping(new KeyStroke(KeyEvent.VK_F11));
			toggleFullscreen.addMapping(new KeyStroke(KeyEvent.VK_ENTER, KeyEvent.VK_ALT));
			toggleGraphicsMode.addMapping(new KeyStroke(KeyEvent.VK_V));
			toggleSound.addMapping(new KeyStroke(KeyEvent.VK_S));
			toggleMusic.addMapping(new KeyStroke(KeyEvent.VK_M));
			screenshot.addMapping(new KeyStroke(KeyEvent.VK_PRINTSCREEN));
		}
	}

}
