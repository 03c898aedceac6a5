/*
 * Turns a byte array into a String by looking up each byte as an index into glyphTable. Index 26
 * gives a space. A byte below 0 or at or past the table's 27 entries throws
 * IllegalArgumentException.
 */
package net.syretra.game.serflings.scenario;

/**
 * Decodes raw glyph indices into text.
 */
public final class TextDecoder {
	private static String[] glyphTable = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", " " };
	
	public static String decode(byte[] encrypted) {
		StringBuilder text = new StringBuilder(encrypted.length);
		for( byte b : encrypted ) {
			if( b < 0 || b >= glyphTable.length )
				throw new IllegalArgumentException("Invalid raw number for decryption: " + b);
			text.append(glyphTable[b]);
		}
		return text.toString();
	}
}
