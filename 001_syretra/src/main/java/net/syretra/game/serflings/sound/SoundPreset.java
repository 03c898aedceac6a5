package net.syretra.game.serflings.sound;

/**
 * Fixes for one sound entry: the sample range [start, end) to keep and the zero level (bias) of
 * its unsigned 8-bit samples.
 */
public final class SoundPreset {
	private final int start;
	private final int end;
	private final int bias;

	public SoundPreset(int start, int end, int bias) {
		this.start = start;
		this.end = end;
		this.bias = bias;
	}

	public final int getStart() {
		return start;
	}

	public final int getEnd() {
		return end;
	}

	public final int getBias() {
		return bias;
	}
}
