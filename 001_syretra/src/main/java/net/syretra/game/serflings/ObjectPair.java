/*
 * Groups one Building with one SerfState; both fields start out null.
 */
package net.syretra.game.serflings;

import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.pathfinding.SerfState;

final class ObjectPair {

	Building first;
	SerfState second;

}
