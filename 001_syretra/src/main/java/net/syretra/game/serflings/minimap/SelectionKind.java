/*
 * Tells a selection listener whether a flag or a building was chosen.
 */
package net.syretra.game.serflings.minimap;

public enum SelectionKind {
	FLAG, BUILDING
}
