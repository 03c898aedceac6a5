/*
 * Tracks the conquest win condition for one player and turns it into a title, a status colour and
 * display rows. The first update scans the game state's slot table. It collects intact guard
 * rooms, watch towers and garrisons whose flags have low two bits equal to 1, and records each
 * category's count. Every later update drops buildings whose flags no longer match and reports
 * each category's progress against that first count. The title ends with either the number of
 * cleared categories or the won or lost text, taken from state.deaths. Callers read the results
 * through the getters after calling update.
 */
package net.syretra.game.serflings.objectives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.syretra.messages.Messages;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.TickRunner;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.util.BitOps;

public final class WinConditions implements WinConditionSource {
    private String title;
    private int status;
    /**
     * Six rows are allocated, but update fills only rows 0 to 3; rows 4 and 5 keep null text and
     * stay invisible, and only their state changes once the game is decided.
     */
    private ConditionRow[] rows = new ConditionRow[]{ new ConditionRow(), new ConditionRow(), new ConditionRow(), new ConditionRow(), new ConditionRow(), new ConditionRow() };
    /**
     * Maps each category type to the buildings that still qualify; it stays null until the first
     * update, so its nullness marks whether setup has run.
     */
    private HashMap buildings;
    /**
     * Maps each category type to its building count at the first update; it is never changed
     * later, so it serves as each row's denominator.
     */
    private HashMap totals;

    /**
     * Aktualisiert Titel, Status und Zeilen der Siegbedingung "Eroberung".
     * <p>
     * Beim ersten Aufruf werden alle intakten Wachtposten, Wachtürme und
     * Garnisonen gemerkt, deren Flags-Wert (flags &amp; 3) 1 ist. Eine Rubrik
     * ist erfüllt, sobald keines ihrer Gebäude diesen Wert mehr hat.
     *
     * @param state  aktueller Spielstand
     * @param cstate cstate
     */
    @Override
    public final void update(final GameState state, final CityState cstate) {
        // =======================================================================
        // == GESAMTLISTE DER MILITÄRGEBÄUDE
        // ===============================================
        // Wird nur einmal erzeugt
        if (buildings == null) {
            // =======================================================================
            // == LEERE LISTE
            // =========================================================
            buildings = new HashMap();
            buildings.put(BuildingType.GUARD_ROOM, new ArrayList());
            buildings.put(BuildingType.WATCH_TOWER, new ArrayList());
            buildings.put(BuildingType.GARRISON, new ArrayList());

            // =======================================================================
            // == GEBÄUDE DER LISTE HINZUFÜGEN
            // ====================================================
            // Belegte Plätze stehen bitweise in buildingMask, 8 Bits je Eintrag, höchstes Bit zuerst
            int remaining = state.cityCount;
            // The do-while runs exactly cityCount times; a count of zero or less skips the scan
            // entirely.
            if (--remaining >= 0) {
                int index = 0;
                int word = 0;
                int bit = 7;
                do {
                    // Slot index maps to word index / 8 and bit 7 - index % 8, so slot 9 reads bit
                    // 6 of word 1.
                    if (BitOps.getBit(state.roadData[word], bit) != 0) {
                        Building building = state.roads[index];
                        if ((building.flags & 3) == 1) {
                            BuildingType type = building.getType();
                            // Nur intakte Gebäude der drei Rubriken
                            if (!building.isBroken() && (type == BuildingType.GUARD_ROOM || type == BuildingType.WATCH_TOWER || type == BuildingType.GARRISON)) {
                                ((List)this.buildings.get(type)).add(building);
                            }
                        }
                    }
                    if (--bit < 0) {
                        bit = 7;
                        word++;
                    }
                    // The index advances for every slot, occupied or not, which keeps roads and
                    // roadData in step.
                    index++;
                } while (--remaining >= 0);
            }
            // Anzahl der Gebäude pro Rubrik
            totals = new HashMap();
            totals.put(BuildingType.GUARD_ROOM, ((List)buildings.get(BuildingType.GUARD_ROOM)).size());
            totals.put(BuildingType.WATCH_TOWER, ((List)buildings.get(BuildingType.WATCH_TOWER)).size());
            totals.put(BuildingType.GARRISON, ((List)buildings.get(BuildingType.GARRISON)).size());
        }

        // =======================================================================
        // == GEBÄUDE ENTFERNEN, DEREN FLAGS-WERT NICHT MEHR 1 IST
        // ==============================================
        for (Map.Entry entry : (Set<Map.Entry>) buildings.entrySet()) {
            // Removal goes through the iterator so the list can shrink while it is walked; a
            // removed building is never added back, because the lists are built only once.
            Iterator itermb = ((List)entry.getValue()).iterator();

            while (itermb.hasNext()) {
                Building mb = (Building)itermb.next();
                if ((mb.flags & 3) != 1) {
                    itermb.remove();
                }
            }
        }

        // Anzahl der erfüllten (leeren) Rubriken
        int totalHeep = 0;
        // Counts the categories whose list is empty, from 0 to 3; a category that had no buildings
        // at setup counts as cleared from the start.
        if (((List)buildings.get(BuildingType.GUARD_ROOM)).size() == 0) ++totalHeep;
        if (((List)buildings.get(BuildingType.WATCH_TOWER)).size() == 0) ++totalHeep;
        if (((List)buildings.get(BuildingType.GARRISON)).size() == 0) ++totalHeep;
        // This flag is set for any decided game, lost as well as won, and only triggers the final
        // state override.
        boolean isWon = false;

        // The game mode picks the title key on every call; any mode other than mission or tutorial
        // uses the general game title.
        if (state.config.mode == GameType.MISSION) {
            this.title = Messages.get("winConditions.title.mission", new Object[0]);
        } else if (state.config.mode == GameType.TUTORIAL) {
            this.title = Messages.get("winConditions.title.tutorial", new Object[0]);
        } else {
            this.title = Messages.get("winConditions.title.game", new Object[0]);
        }

        // Any other deaths value shows the won text if it is this player's index, else the lost
        // text, whatever the categories show.
        this.title += " ";

        // 65535: Spiel noch nicht gewonnen
        if (state.deaths == TickRunner.UNDECIDED) {
            // While undecided, the title shows the cleared categories; for example, two empty
            // lists give "[2/3]".
            this.title = this.title + "[" + totalHeep + "/3]";
            this.status = ColorScheme.incomplete;
        } else if (state.deaths == cstate.getPlayerId()) {
            this.title = this.title + "[" + Messages.get("game.won", new Object[0]) + "]";
            this.status = ColorScheme.complete;
            isWon = true;
        } else {
            this.title = this.title + "[" + Messages.get("game.lost", new Object[0]) + "]";
            this.status = ColorScheme.LOST_COLOR;
            isWon = true;
        }

        this.rows[0].visible = true;
        this.rows[0].highlighted = true;
        this.rows[0].text = Messages.get("winConditions.tutorial.conquest", new Object[0]);
        this.rows[1].visible = true;
        this.rows[1].text = "- " + Messages.get("building.title.guard_room", new Object[0]);

        // Row text is done/total, where done = total - remaining; for example, 5 guard rooms at
        // setup with 2 left gives ": 3/5", and an empty list prints total/total.
        int size = (Integer)this.totals.get(BuildingType.GUARD_ROOM);
        if (((List)this.buildings.get(BuildingType.GUARD_ROOM)).size() == 0) {
            this.rows[1].text = this.rows[1].text + ": " + size + "/" + size;
            this.rows[1].state = ColorScheme.complete;
        } else {
            this.rows[1].text = this.rows[1].text + ": " + (size - ((List)this.buildings.get(BuildingType.GUARD_ROOM)).size()) + "/" + size;
            this.rows[1].state = ColorScheme.incomplete;
        }

        this.rows[2].visible = true;
        this.rows[2].text = "- " + Messages.get("building.title.watch_tower", new Object[0]);
        size = (Integer)this.totals.get(BuildingType.WATCH_TOWER);
        if (((List)this.buildings.get(BuildingType.WATCH_TOWER)).size() == 0) {
            this.rows[2].text = this.rows[2].text + ": " + size + "/" + size;
            this.rows[2].state = ColorScheme.complete;
        } else {
            this.rows[2].text = this.rows[2].text + ": " + (size - ((List)this.buildings.get(BuildingType.WATCH_TOWER)).size()) + "/" + size;
            this.rows[2].state = ColorScheme.incomplete;
        }

        this.rows[3].visible = true;
        this.rows[3].text = "- " + Messages.get("building.title.garrison", new Object[0]);
        size = (Integer)this.totals.get(BuildingType.GARRISON);
        if (((List)this.buildings.get(BuildingType.GARRISON)).size() == 0) {
            this.rows[3].text = this.rows[3].text + ": " + size + "/" + size;
            this.rows[3].state = ColorScheme.complete;
        } else {
            this.rows[3].text = this.rows[3].text + ": " + (size - ((List)this.buildings.get(BuildingType.GARRISON)).size()) + "/" + size;
            this.rows[3].state = ColorScheme.incomplete;
        }

        // Row 0 is complete only when all three category rows are complete, that is, when every
        // list is empty.
        if (this.rows[1].state == ColorScheme.complete && this.rows[2].state == ColorScheme.complete && this.rows[3].state == ColorScheme.complete) {
            this.rows[0].state = ColorScheme.complete;
        } else {
            this.rows[0].state = ColorScheme.incomplete;
        }

        if (isWon) {
            // Once decided, every row, rows 4 and 5 included, takes the title's status and
            // overrides the per-category states.
            Arrays.stream(this.rows).forEach(cr -> cr.state = this.status);
        }
    }

    @Override
    public final String getTitle() {
        return this.title;
    }

    @Override
    public final int getStatus() {
        return this.status;
    }

    @Override
    public final ConditionRow[] getRows() {
        // The internal array is returned, not a copy, so callers share the rows that the next
        // update rewrites.
        return this.rows;
    }
}
