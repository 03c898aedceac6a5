/*
 * Declares an empty final class, visible only within this package, with no members.
 */
package net.syretra.game.serflings.action;

final class ActionSwitchMap {}
