/*
 * Plain holder of public buffer fields with no behaviour of its own.
 */
package net.syretra.game.serflings.setup;

import java.util.ArrayList;

public final class SetupBuffer {

	public byte[] bytes;
	public int[] values;
	public int count;
	public ArrayList entries;
}
