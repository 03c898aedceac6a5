package net.syretra.bitmapfont;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import net.syretra.engine.core.graphics.TileSplitter;
import net.syretra.image.Bitmap;
import net.syretra.util.io.LineReader;

/**
 * Bitmapped font
 *
 *
 */
public class BitmapFont {
	
	/**
	 * Built during class loading; a failure here surfaces as an ExceptionInInitializerError on
	 * first use of BitmapFont.
	 */
	public static final BitmapFont DEFAULT_FONT = loadDefaultFont();
		
	private static BitmapFont loadDefaultFont() {
		// Load the bitmap image and split it into tiles
		Bitmap[][] fontBitmap = TileSplitter.splitTiles(BitmapFont.class.getResource("/img/font/dos.png"), 8, 8);
		
		
		// Load the character information
		String[] chars = null;
		
		try {
			// Each line of the text file is one row of 8x8 tiles, and a character's position
			// within its line is its column.
			List<String> charsList = LineReader.readLines(new InputStreamReader(BitmapFont.class.getResourceAsStream("/img/font/dos.txt"),"UTF-8"));
			chars = charsList.toArray(new String[0]);
		} catch (IOException ex) {
			throw new RuntimeException("Error loading dos font", ex);
		}
		
		// Construct the bitmap font
		return new BitmapFont(chars, fontBitmap);
	}
	
	
	/**
	 * Character set for this bitmap font, one per line
	 */
	private final String[] chars;
	
	/**
	 * Combined glyph set
	 */
	protected final String charSet;
	
	/** A cache of character conversions */
	private final HashMap charCache = new HashMap();
	
	/**
	 * Tile set for bitmap font
	 */
	private final Bitmap[][] glyphs;
	
	/**
	 * Tile set for drop shadows
	 */
	private final Bitmap[][] shadowGlyphs;
	
	/** Offset for drawing shadows */
	private final Point offset;
	
	/**
	 * Cell width
	 */
	private final int charWidth;
	
	/**
	 * Cell height
	 */
	private final int charHeight;
	
	
	private BitmapFont(String[] chars, Bitmap[][] glyphs) {
		this(chars, glyphs, null, null);
	}
	
	/**
	 * Create a new bitmap font
	 * @param chars Array of characters, one bitmap row
	 * @param glyphs Two-dimensional bitmap array organised according to <code>characters</code>
	 */
	public BitmapFont(String[] chars, Bitmap[][] glyphs, Bitmap[][] shadowGlyphs, Point offset) {
		
		// Keep character set and tiles
		this.chars = chars;
		// Indexed [column][row]: drawText reads glyphs[tileX][tileY], where tileX is the position
		// inside a row string and tileY is the row index.
		this.glyphs = glyphs;
		this.shadowGlyphs = shadowGlyphs;
		// Only read when shadowGlyphs is non-null and a shadow is requested, so it must be
		// non-null whenever shadowGlyphs is.
		this.offset = offset;
		
		// Internal character set
		charSet = this.chars == null ? "" : String.join("", this.chars);
	
		// Assume cell size from top left tile
		Bitmap topLeft;
		// Empty glyph arrays give a 0x0 cell, so every advance, offset and width computed from the
		// cell size becomes 0.
		try {
			topLeft = glyphs[0][0];
		} catch (ArrayIndexOutOfBoundsException ex) {
			charWidth = 0;
			charHeight = 0;
			return;
		}
		charWidth = topLeft.width;
		charHeight = topLeft.height;
	}
	
	/**
	 * Draw text to a bitmap
	 * @param target Target bitmap
	 * @param text Text string
	 * @param x Initial x-coord
	 * @param y Initial y-coord
	 */
	public final void draw(Bitmap target, String text, int x, int y, int alpha) {
		// An alpha of 0 selects an opaque draw rather than a fully transparent one.
		drawText(target, text, x, y, alpha, false, 0);
	}
	
	/**
	 * Draw text to a bitmap and draw a drop shadow 
	 * @param target Target bitmap
	 * @param text Text string
	 * @param x Initial x-coord
	 * @param y Initial y-coord
	 */
	public final void drawWithShadow(Bitmap target, String text, int x, int y, int alpha, int shadowAlpha) {
		drawText(target, text, x, y, alpha, true, shadowAlpha);
	}

	/** Same as drawWithShadow. */
	public final void draw(Bitmap target, String text, int x, int y, int alpha, int shadowAlpha) { drawWithShadow(target, text, x, y, alpha, shadowAlpha); }
	
	/**
	 * Draw text to a bitmap and draw a drop shadow 
	 * @param target Target bitmap
	 * @param text Text string
	 * @param x Initial x-coord
	 * @param y Initial y-coord
	 * @param shadow Whether to draw drop shadow
	 */
	private void drawText(Bitmap target, String text, int x, int y, int alpha, boolean shadow, int shadowAlpha) {
		// Check if character set is valid
		if (chars == null) {
			return;
		}
		
		// Cycle through each characer of the text
		for (int i=0; i<text.length(); i++) {
			
			// Read next character
			char c = text.charAt(i);
			
			// Handle standard whitespace characters
			if (c == ' ') {
				// A space always advances one cell, even when the font has no space tile.
				x += charWidth;
				continue;
			}
			
			// Get the the character replacement
			String cString = resolveGlyphKey(c);
			// A character with no glyph and no usable equivalent still takes up one blank cell.
			if (cString == null) {
				x += charWidth;
				continue;
			}
			
			// Cycle through each of the characters
			for (int j=0; j<cString.length(); j++) {
				
				// Determine char position intile set
				char tileChar = cString.charAt(j);
				int tileX = -1;
				int tileY = -1;
				
				// Rows are searched in order, so a character present in several rows uses the
				// first.
				for (int k=0; k<chars.length; k++) {
					if ((tileX = chars[k].indexOf(tileChar)) != -1) {
						tileY = k;
						break;
					}
				}
				
				// Draw the tile
				if (tileX != -1) {
				
					// Shadow tile if specified
					if (shadow && shadowGlyphs != null) {
						if (shadowAlpha != 0) {
							target.drawAlpha(shadowGlyphs[tileX][tileY], x + offset.x, y + offset.y, shadowAlpha);
						} else {
							target.draw(shadowGlyphs[tileX][tileY], x + offset.x, y + offset.y);
						}
					}
					
					// Draw main letter
					if (alpha != 0) {
						target.drawAlpha(glyphs[tileX][tileY], x, y, alpha);
					} else {
						target.draw(glyphs[tileX][tileY], x, y);
					}
				}
				
				// Advances once per character of the equivalent, so one text character can take
				// several cells.
				x += charWidth;
			}
		}
	}
	
	/**
	 * Map a character to an equivalent string; by default the character itself
	 * @param character Character to map
	 * @return Equivalent string
	 */
	protected String resolveChar(char character) {
		return String.valueOf(character);
	}
	
	/**
	 * Find the glyph string used to draw a given character
	 * @param character Character to test
	 * @return Glyph string for the character, or null if it can't be drawn
	 */
	private String resolveGlyphKey(char character) {
		// Get index of character's tile in tile bitmap
		int mapIndex = charSet.indexOf(character);
		
		// Check standard character
		if (mapIndex != -1) {
			// charSet is the rows joined with no separator, so {"AB","CD"} gives "ABCD".
			// Characters found here are returned as themselves and never cached.
			return String.valueOf(character);
		}
		
		// Check character cache
		if (charCache.containsKey(character)) {
			// Only successful mappings are cached; characters without an equivalent call
			// resolveChar again on every lookup.
			return (String)charCache.get(character);
		}
		
		// Check character mappings
		String equivChar = resolveChar(character);
		
		// Check if not equivalent
		if (!equivChar.equals(String.valueOf(character))) {
			
			// Check that all of the characters of an equivalent string exists
			boolean equivalentValid = true;
			
			for (int i=0; i<equivChar.length(); i++) {
				char subChar = equivChar.charAt(i);
				
				int subCharIndex;
				
				// If a character is missing, treat it as invalid
				if ((subCharIndex = charSet.indexOf(subChar)) == -1) {
					equivalentValid = false;
					break;
				}
			}
			
			// Only consider the equivalent if all of its characters exist
			if (equivalentValid) {
				charCache.put(character, equivChar);
				return equivChar;
			}
		}
		
		return null;
	}
	
	/**
	 * Determine if the character set has a given character
	 * @param character Character to test
	 * @return Whether the character is in the set
	 */
	public final boolean hasGlyph(char character) {
		// Check if character set is valid
		if (chars == null) {
			return false;
		}
		
		// Get index of character's tile in character set
		if (character == ' ') {
			return true;
		}
		
		// Get character, if any
		if (resolveGlyphKey(character) != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get the indent of a line to be centered on a 40-column display
	 * @param line Line of text
	 * @param displayCols Not used
	 * @return Left offset of line, in pixels
	 */
	public final int getCenteredOffset(String line, int displayCols) {
		int cols = 0;
		
		// If the line is shorter than the display area, indent according to the difference of their length
		if (line.length() < 40) {
			// The width is fixed at 40 columns and displayCols is ignored. A 10-character line
			// gets (40 - 10) / 2 = 15 columns, which is 120 pixels with 8-pixel cells; odd
			// differences round down.
			cols = (40 - line.length()) / 2;
		}
		
		return cols * charWidth;
	}
	
	/**
	 * Get the indent of a line for left-aligned text
	 * @param line Line index
	 * @return Left offset of line, in pixels (always 0)
	 */
	@SuppressWarnings({ "SameReturnValue" })
    public final int getIndent(int line) {
		return 0 * charHeight;
	}
	
	/**
	 * Get the overall width of our text in pixels
	 * @param text Text to determine the length of
	 * @return Length in pixels
	 */
	public final int getTextWidth(String text) {
		// Counts one cell per text character, while drawText uses one cell per character of a
		// mapped equivalent, so mapped text can draw wider than this.
		return text.length() * charWidth;
	}
	
	
	/**
	 * Get the width of a character in the bitmap font, in pixels
	 * @return Width of character
	 */
	public final int getCharWidth() {
		return charWidth;
	}
	
	/**
	 * Get the height of a character in the bitmap font, in pixels
	 * @return Height of character
	 */
	public final int getCharHeight() {
		return charHeight;
	}
}
