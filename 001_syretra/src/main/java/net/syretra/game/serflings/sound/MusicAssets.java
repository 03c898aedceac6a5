/*
 * Holds the built-in music tracks that MusicExporter.loadMusic fills; they are null before that.
 */
package net.syretra.game.serflings.sound;

public final class MusicAssets {
	public static AudioAsset main, ending;
}
