/*
 * Tracks the defense tutorial goals for the local city and declares the win once they are met.
 * Each update call reads the city's building counts, latches the three defensive buildings into
 * sticky flags and counts four goals, the castle among them. When all four hold while the game is
 * undecided, it writes the city index into gs.deaths. It then rebuilds the title, the status color
 * and five rows, hiding the three building rows until a castle exists unless the game is decided.
 * The getters only return what the last update stored.
 */
package net.syretra.game.serflings.objectives;

import java.util.Arrays;

import net.syretra.messages.Messages;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.TickRunner;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.setup.GameType;

/**
 * Win conditions for defense scenario of the tutorial game.
 */
public final class TutorialDefenseWinConditions implements WinConditionSource {

    /** Flag indicating whether a guard room was built. */
    private boolean hasGuardRoom;

    /** Flag indicating whether a watch tower was built. */
    private boolean hasWatchTower;

    /** Flag indicating whether a garrison was built. */
    private boolean hasGarrison;

    /** Title of the widget. */
    private String title;

    /** Color indicating the status of the game. */
    private int state;

    /** List of conditions. */
    private ConditionRow[] rows;

    /**
     * The five rows are allocated once and refilled in place by each update, so the array from
     * getRows stays current.
     */
    public TutorialDefenseWinConditions() {
        this.rows = new ConditionRow[5];
        this.rows[0] = new ConditionRow();
        this.rows[1] = new ConditionRow();
        this.rows[2] = new ConditionRow();
        this.rows[3] = new ConditionRow();
        this.rows[4] = new ConditionRow();
    }

    @Override
    public void update(final GameState gs, final CityState cs) {
        // Update parameters.
        int deaths = gs.deaths;
        // Castle presence is read fresh on every call, so losing the castle lowers the count
        // again, unlike the three latched flags below.
        boolean castleStatus = cs.hasCastle();
        // Each flag latches: once a count above zero is seen it stays true even if the building is
        // later gone, since nothing here resets it.
        if (cs.buildingCounts[BuildingType.GUARD_ROOM.getIndex()] > 0) {
            this.hasGuardRoom = true;
        }
        if (cs.buildingCounts[BuildingType.WATCH_TOWER.getIndex()] > 0) {
            this.hasWatchTower = true;
        }
        if (cs.buildingCounts[BuildingType.GARRISON.getIndex()] > 0) {
            this.hasGarrison = true;
        }
        // Example: a castle present and a guard room and garrison seen, but no watch tower, gives
        // 3 and the title [3/4].
        int buildingAchieved = 0;
        if (castleStatus) {
            ++buildingAchieved;
        }
        if (this.hasGuardRoom) {
            ++buildingAchieved;
        }
        if (this.hasWatchTower) {
            ++buildingAchieved;
        }
        if (this.hasGarrison) {
            ++buildingAchieved;
        }

        // Set for either decided outcome, not only a win.
        boolean won = false;
        // every goal met: the game is won (GameContext.checkWinner runs this check each cycle)
        if (buildingAchieved == 4 && deaths == TickRunner.UNDECIDED) {
            // The local deaths value was read before this write, so the call that records the win
            // still shows [4/4] progress. The won or lost title appears on the next call, once
            // gs.deaths no longer holds UNDECIDED.
            gs.deaths = cs.getIndex();
        }

        if (gs.config.mode == GameType.MISSION) {
            this.title = Messages.get("winConditions.title.mission");
        } else if (gs.config.mode == GameType.TUTORIAL) {
            this.title = Messages.get("winConditions.title.tutorial");
        } else {
            this.title = Messages.get("winConditions.title.game");
        }
        this.title += " ";

        // UNDECIDED (65535) marks an undecided game. Any other value is compared with the local
        // player's id.
        if (deaths == TickRunner.UNDECIDED) {
            this.title += "[" + buildingAchieved + "/4]";
            this.state = ColorScheme.INCOMPLETE_COLOR;
        } else if (deaths == cs.getPlayerId()) {
            this.title += "[" + Messages.get("game.won") + "]";
            this.state = ColorScheme.WON_COLOR;
            won = true;
        } else {
            this.title += "[" + Messages.get("game.lost") + "]";
            this.state = ColorScheme.LOST_COLOR;
            won = true;
        }

        this.rows[0].visible = true;
        this.rows[0].highlighted = true;
        this.rows[0].text = Messages.get("winConditions.tutorial.construction");

        this.rows[1].visible = true;
        this.rows[1].text = "- " + Messages.get("building.title.castle");
        if (castleStatus) {
            this.rows[1].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[1].state = ColorScheme.INCOMPLETE_COLOR;
        }
        // Row 0 first mirrors the castle row. If rows 2 to 4 are shown below, it is overwritten by
        // whether all three defensive buildings are done, so the castle itself is not part of that
        // later check.
        this.rows[0].state = this.rows[1].state;

        // While hidden, rows 2 to 4 keep their previous text and colors.
        if (!castleStatus && !won) {
            this.rows[2].visible = false;
            this.rows[3].visible = false;
            this.rows[4].visible = false;
        } else {
            this.rows[2].visible = true;
            this.rows[2].text = "- " + Messages.get("building.title.guard_room");
            if (this.hasGuardRoom) {
                // Each building row shows a fixed 1/1 or 0/1 taken from its flag rather than the
                // real count, so two guard rooms still read 1/1.
                this.rows[2].text += ": " + 1 + "/1";
                this.rows[2].state = ColorScheme.WON_COLOR;
            } else {
                this.rows[2].text += ": " + 0 + "/1";
                this.rows[2].state = ColorScheme.INCOMPLETE_COLOR;
            }
            this.rows[3].visible = true;
            this.rows[3].text = "- " + Messages.get("building.title.watch_tower");
            if (this.hasWatchTower) {
                this.rows[3].text += ": " + 1 + "/1";
                this.rows[3].state = ColorScheme.WON_COLOR;
            } else {
                this.rows[3].text += ": " + 0 + "/1";
                this.rows[3].state = ColorScheme.INCOMPLETE_COLOR;
            }
            this.rows[4].visible = true;
            this.rows[4].text = "- " + Messages.get("building.title.garrison");
            if (this.hasGarrison) {
                this.rows[4].text += ": " + 1 + "/1";
                this.rows[4].state = ColorScheme.WON_COLOR;
            } else {
                this.rows[4].text += ": " + 0 + "/1";
                this.rows[4].state = ColorScheme.INCOMPLETE_COLOR;
            }
            if (this.rows[2].state == ColorScheme.WON_COLOR
                    && this.rows[3].state == ColorScheme.WON_COLOR
                    && this.rows[4].state == ColorScheme.WON_COLOR) {
                this.rows[0].state = ColorScheme.WON_COLOR;
            } else {
                this.rows[0].state = ColorScheme.INCOMPLETE_COLOR;
            }
        }

        // On a decided game every row, hidden ones included, takes the title's color.
        if (won) {
            Arrays.stream(this.rows).forEach(k -> k.state = this.state);
        }
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public int getStatus() {
        return this.state;
    }

    @Override
    public ConditionRow[] getRows() {
        return this.rows;
    }

}
