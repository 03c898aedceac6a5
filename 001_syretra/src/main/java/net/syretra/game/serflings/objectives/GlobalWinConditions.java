/*
 * Builds the objectives panel for ordinary games from the current game and city state. Each update
 * call recomputes a title carrying either a progress count or a won/lost mark, an overall status
 * color, and five fixed rows, which the getters then hand out. The building-score goal gates the
 * rest: the land and military goals count toward progress, and are shown, only once the building
 * score reaches 50 or the game is decided. The getters only read what the last update stored, so
 * update must run first; before that the title is null.
 */
package net.syretra.game.serflings.objectives;

import java.util.Arrays;

import net.syretra.messages.Messages;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.TickRunner;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.setup.GameType;

/**
 * Implementation of win conditions method for global rules.
 */
public final class GlobalWinConditions implements WinConditionSource {

    /** Title of the widget. */
    private String title;

    /** Color indicating the status of the game. */
    private int state;

    /** List of conditions. */
    private ConditionRow[] rows;

    /**
     * The row slots are created once and reused, because update rewrites their fields in place and
     * never replaces the array. A caller holding the array from getRows therefore sees each later
     * update.
     */
    public GlobalWinConditions() {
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
        // Sums buildingScore over every entry of gs.units, so an empty array gives 0.
        int buildScore = Arrays.stream(gs.units).mapToInt(k -> k.buildingScore).sum();
        // Both percentages come from the city statistics table, and both use gs.playerScores[0] as
        // the second index.
        int landPercent = cs.statistics[4][gs.playerScores[0]];
        int militaryPercent = cs.statistics[12][gs.playerScores[0]];

        // Set for either decided outcome, loss included. It later forces every row to the title
        // color and keeps rows 2 to 4 shown.
        boolean won;
        won = false;

        if (gs.config.mode == GameType.MISSION) {
            this.title = Messages.get("winConditions.title.mission");
        } else if (gs.config.mode == GameType.TUTORIAL) {
            this.title = Messages.get("winConditions.title.tutorial");
        } else {
            this.title = Messages.get("winConditions.title.game");
        }
        this.title += " ";

        // While deaths holds UNDECIDED (65535) the game is undecided and the title shows progress.
        // Any other value is compared with the local player's id.
        if (deaths == TickRunner.UNDECIDED) {
            // Land and military are only counted inside the building branch. So buildScore 40 with
            // land 90 gives [0/3], while buildScore 60, land 80 and military 40 give [2/3].
            int objectivesAchievedNum = 0;
            if (buildScore >= 50) {
                ++objectivesAchievedNum;
                if (landPercent >= 75) {
                    ++objectivesAchievedNum;
                }
                if (militaryPercent >= 75) {
                    ++objectivesAchievedNum;
                }
            }
            this.title += "[" + objectivesAchievedNum + "/3]";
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
        this.rows[0].text = Messages.get("winConditions.default.global");

        this.rows[1].visible = true;
        this.rows[1].text = "- " + Messages.get(
            "winConditions.default.global.buildingScore");
        // The displayed score is capped at the goal, so a score of 73 is shown as 50/50.
        if (buildScore >= 50) {
            this.rows[1].text += ": " + 50 + "/50";
            this.rows[1].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[1].text += ": " + buildScore + "/50";
            this.rows[1].state = ColorScheme.INCOMPLETE_COLOR;
        }
        // The top header mirrors its single goal row.
        this.rows[0].state = this.rows[1].state;

        // While hidden, rows 2 to 4 keep whatever text and colors they last had, because they are
        // only rewritten when shown.
        if ( (buildScore < 50) && !won) {
            this.rows[2].visible = false;
            this.rows[3].visible = false;
            this.rows[4].visible = false;
        } else {
            this.rows[2].visible = true;
            this.rows[2].highlighted = true;
            this.rows[2].text = Messages.get(
                "winConditions.default.superiority");

            this.rows[3].visible = true;
            this.rows[3].text = "- " + Messages.get(
                "winConditions.default.superiority.landOwnershipScore") + ": "
                + landPercent + "/" + 75 + "%";
            if (landPercent >= 75) {
                this.rows[3].state = ColorScheme.WON_COLOR;
            } else {
                this.rows[3].state = ColorScheme.INCOMPLETE_COLOR;
            }

            this.rows[4].visible = true;
            this.rows[4].text = "- " + Messages.get(
                "winConditions.default.superiority.militaryScore") + ": "
                + militaryPercent + "/" + 75 + "%";
            if (militaryPercent >= 75) {
                this.rows[4].state = ColorScheme.WON_COLOR;
            } else {
                this.rows[4].state = ColorScheme.INCOMPLETE_COLOR;
            }
            // The superiority header turns won only when both of its goal rows have.
            if (this.rows[3].state == ColorScheme.WON_COLOR
                    && this.rows[4].state == ColorScheme.WON_COLOR) {
                this.rows[2].state = ColorScheme.WON_COLOR;
            } else {
                this.rows[2].state = ColorScheme.INCOMPLETE_COLOR;
            }
        }

        // Once the game is decided, every row takes the title color, hidden rows included,
        // overriding the per-goal colors set above.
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
