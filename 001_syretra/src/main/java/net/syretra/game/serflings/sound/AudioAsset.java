/*
 * Pairs a name with sound bytes. getData returns the stored array itself, and the no-argument
 * constructor leaves both fields null.
 */
package net.syretra.game.serflings.sound;

public final class AudioAsset {
	private String name;
	private byte[] data;
	
	public AudioAsset() {}
	
	public AudioAsset(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @return the data
	 */
	public final byte[] getData() {
		return data;
	}
}
