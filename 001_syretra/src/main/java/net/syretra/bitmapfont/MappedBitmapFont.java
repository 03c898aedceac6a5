package net.syretra.bitmapfont;

import java.awt.Point;

import net.syretra.engine.core.i18n.text.AccentStripper;
import net.syretra.game.serflings.assets.Sprite;

/**
 * Bitmapped font
 *
 *
 */
public final class MappedBitmapFont extends BitmapFont {
	
	/** Character mapper */
	private AccentStripper mapper;
	
	/**
	 * Create a new bitmap font
	 * @param chars Array of characters, one bitmap row
	 * @param glyphs Two-dimensional Sprite array organised according to <code>characters</code>
	 */
	public MappedBitmapFont(String[] chars, Sprite[][] glyphs, Sprite[][] shadowGlyphs, Point offset) {
		super(chars, glyphs, shadowGlyphs, offset);
		// Built from charSet, which the superclass constructor has already filled; that
		// constructor never calls resolveChar, so the mapper is set before it is used.
		mapper = new AccentStripper(charSet);
	}
	
	@Override
	protected final String resolveChar(char character) {
		return mapper.strip(character);
	}
}
