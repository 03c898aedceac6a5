/*
 * Base for views over a TileData that are bound to one SerflingTask kind. Subclasses call a check
 * before every access, so a view used after the data changes kind reports through Assert.fail, and
 * written values are checked against a bit width.
 */
package net.syretra.game.serflings.logic.task.base;

import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitWidth;

public class SerflingTaskBase {
	protected final TileData data;
	private SerflingTask task;

	public SerflingTaskBase(TileData data, SerflingTask task) {
		this.data = data;
		this.task = task;
	}
	
	protected final void checkState() {
		if (this.data.getKind() != this.task) {
			Assert.fail("State of serfling does not match state " + this.task + " of data object: " + this.data.getKind(), false);
		}
	}

	protected final void checkStateAndUse(int value, BitWidth bitWidth) {
		checkState();
		Assert.checkBits(value, bitWidth);
	}
}
