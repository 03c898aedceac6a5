/*
 * One display line of a win condition: its text, a ColorScheme state value, and visibility and
 * highlight flags.
 */
package net.syretra.game.serflings.objectives;

public final class ConditionRow {
    public String text;
    public int state;
    public boolean visible = false;
    public boolean highlighted = false;

    public ConditionRow() {
    }
}
