package net.syretra.game.serflings.display;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum GraphicsMode {
	/**
	 * JSON names are "0" and "1", unrelated to getScale().
	 */
	@JsonProperty("0")
	VGA(2),
	
	@JsonProperty("1")
	SVGA(1);
	
	private int value;
	GraphicsMode(int value) {
		this.value = value;
	}
	
	public final int getScale() {
		return value;
	}
}
