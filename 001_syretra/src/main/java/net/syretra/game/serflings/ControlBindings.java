/*
 * Declares the game's input buttons on top of ButtonManager and, by default, maps mouse buttons
 * and keys onto them. Buttons in the first group come from createButton with a number, and those
 * in the second from createUnnamedButton. The next block of fields gives other names to the same
 * Button objects, so a mapping added under one name is seen under the other. The no-argument
 * constructor installs the defaults; passing false adds no mappings here.
 */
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
	 * Field initializers run before the constructor body, so every button and alias already exists
	 * when the default mappings are added.
	 */
	public final Button up = createButton(0);
	public final Button down = createButton(1);
	public final Button left = createButton(2);
	public final Button right = createButton(3);
	public final Button fire = createButton(4);
	public final Button jump = createButton(5);
	public final Button crouch = createButton(6);
	public final Button reload = createButton(7);
	public final Button button1Key = createButton(8);
	public final Button menu = createButton(9);
	public final Button inventory = createButton(10);
	public final Button map = createButton(11);
	public final Button chat = createButton(12);
	public final Button select = createButton(13);
	public final Button cancel = createButton(14);
	public final Button confirm = createButton(15);
	public final Button zoomIn = createButton(20);
	public final Button zoomOut = createButton(21);
	public final Button rotate = createButton(22);
	public final Button escape = createButton(25);

	public final Button build = createUnnamedButton();
	public final Button demolish = createUnnamedButton();
	public final Button upgrade = createUnnamedButton();
	public final Button repair = createUnnamedButton();
	public final Button sell = createUnnamedButton();
	public final Button info = createUnnamedButton();
	public final Button help = createUnnamedButton();

	/*
	 * The names the game's screens and toolbar use for the buttons above (same objects).
	 */
	public final Button primaryClick = up;
	public final Button specialClick = left;
	public final Button secondaryClick = right;
	public final Button scrollUp = fire;
	public final Button scrollRight = jump;
	public final Button scrollDown = crouch;
	public final Button scrollLeft = reload;
	public final Button button2Key = menu;
	public final Button button3Key = inventory;
	public final Button button4Key = map;
	public final Button button5Key = chat;
	public final Button back = select;
	public final Button pause = cancel;
	public final Button messageKey = confirm;
	public final Button speedUp = zoomIn;
	public final Button speedDown = zoomOut;
	public final Button speedReset = rotate;
	/**
	 * The aliases cross into the unnamed group: toggleOverlay through screenshot are the same
	 * objects as build through help.
	 */
	public final Button toggleOverlay = build;
	public final Button toggleCursorFreeze = demolish;
	public final Button toggleFullscreen = upgrade;
	public final Button toggleGraphicsMode = repair;
	public final Button toggleSound = sell;
	public final Button toggleMusic = info;
	public final Button screenshot = help;

	public ControlBindings() {
		this(true);
	}

	public ControlBindings(final boolean assignDefaults) {
		if (assignDefaults) {
			/* default mouse bindings */
			up.addMapping(new MouseButtonKey(MouseEvent.BUTTON1));
			down.addMapping(new MouseButtonKey(MouseEvent.BUTTON1, true));
			// specialClick, the alias of left, gets two mappings: a chord of the left and right
			// mouse buttons, or the middle button alone.
			left.addMapping(new MouseChord(new MouseButtonKey(MouseEvent.BUTTON1), new MouseButtonKey(MouseEvent.BUTTON3)));
			left.addMapping(new MouseButtonKey(MouseEvent.BUTTON2));
			right.addMapping(new MouseButtonKey(MouseEvent.BUTTON3));
			/* default key bindings */
			fire.addMapping(new KeyStroke(KeyEvent.VK_UP));
			jump.addMapping(new KeyStroke(KeyEvent.VK_RIGHT));
			crouch.addMapping(new KeyStroke(KeyEvent.VK_DOWN));
			reload.addMapping(new KeyStroke(KeyEvent.VK_LEFT));
			// Digit keys 1 to 5 drive button1Key to button5Key, because button2Key to button5Key
			// are the same objects as menu, inventory, map and chat.
			button1Key.addMapping(new KeyStroke(KeyEvent.VK_1));
			menu.addMapping(new KeyStroke(KeyEvent.VK_2));
			inventory.addMapping(new KeyStroke(KeyEvent.VK_3));
			map.addMapping(new KeyStroke(KeyEvent.VK_4));
			chat.addMapping(new KeyStroke(KeyEvent.VK_5));
			confirm.addMapping(new KeyStroke(KeyEvent.VK_SPACE));
			// speedUp takes three key codes, because a plus can arrive as VK_PLUS, as VK_EQUALS
			// from the unshifted key, or as VK_ADD from the keypad; speedDown does the same for
			// the main and keypad minus.
			zoomIn.addMapping(new KeyStroke(KeyEvent.VK_PLUS));
			zoomIn.addMapping(new KeyStroke(KeyEvent.VK_EQUALS));
			zoomIn.addMapping(new KeyStroke(KeyEvent.VK_ADD));
			zoomOut.addMapping(new KeyStroke(KeyEvent.VK_MINUS));
			zoomOut.addMapping(new KeyStroke(KeyEvent.VK_SUBTRACT));
			rotate.addMapping(new KeyStroke(KeyEvent.VK_0));
			rotate.addMapping(new KeyStroke(KeyEvent.VK_NUMPAD0));
			// Under their alias names, Escape triggers back (select) and P triggers pause
			// (cancel), while the field named escape is bound to Tab.
			escape.addMapping(new KeyStroke(KeyEvent.VK_TAB));
			select.addMapping(new KeyStroke(KeyEvent.VK_ESCAPE));
			cancel.addMapping(new KeyStroke(KeyEvent.VK_P));
			build.addMapping(new KeyStroke(KeyEvent.VK_F3));
			demolish.addMapping(new KeyStroke(KeyEvent.VK_F4));
			upgrade.addMapping(new KeyStroke(KeyEvent.VK_F11));
			// toggleFullscreen, the alias of upgrade, answers to F11 and to a KeyStroke built from
			// Enter and Alt.
			upgrade.addMapping(new KeyStroke(KeyEvent.VK_ENTER, KeyEvent.VK_ALT));
			repair.addMapping(new KeyStroke(KeyEvent.VK_V));
			sell.addMapping(new KeyStroke(KeyEvent.VK_S));
			info.addMapping(new KeyStroke(KeyEvent.VK_M));
			// screenshot is the alias of help, so Print Screen triggers it.
			help.addMapping(new KeyStroke(KeyEvent.VK_PRINTSCREEN));
		}
	}

}
