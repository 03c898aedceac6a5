/*
 * Tracks the economy tutorial goals for the local city and declares the win once they are met.
 * Each update call latches three production buildings into sticky flags, reads the current stone
 * and timber stock and counts five goals. When all five hold while the game is undecided, it
 * writes the city index into gs.deaths. It then rebuilds the title, the status color and seven
 * always-visible rows: a construction header over three building rows, and a production header
 * over two stock rows. The getters return what the last update stored.
 */
package net.syretra.game.serflings.objectives;

import java.util.Arrays;

import net.syretra.messages.Messages;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.TickRunner;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.setup.GameType;

/**
 * Win conditions for economy scenario of the tutorial game.
 */
public final class TutorialEconomyWinConditions implements WinConditionSource {

    /** Flag indicating whether a stonecutter was built. */
    private boolean hasStonecutter;

    /** Flag indicating whether a woodcutter was built. */
    private boolean hasWoodcutter;

    /** Flag indicating whether a sawmill was built. */
    private boolean hasSawmill;

    /** Title of the widget. */
    private String title;

    /** Color indicating the status of the game. */
    private int state;

    /** List of conditions. */
    private ConditionRow[] rows;

    /**
     * The seven rows are allocated once and refilled in place on each update.
     */
    public TutorialEconomyWinConditions() {
        this.rows = new ConditionRow[7];
        this.rows[0] = new ConditionRow();
        this.rows[1] = new ConditionRow();
        this.rows[2] = new ConditionRow();
        this.rows[3] = new ConditionRow();
        this.rows[4] = new ConditionRow();
        this.rows[5] = new ConditionRow();
        this.rows[6] = new ConditionRow();
    }

    @Override
    public void update(final GameState gs, final CityState cs) {
        // Update parameters.
        int deaths = gs.deaths;
        // The flags latch once a count above zero is seen, and nothing here clears them, so a
        // stonecutter that is later removed still counts.
        if (cs.buildingCounts[BuildingType.STONECUTTER.getIndex()] > 0) {
            this.hasStonecutter = true;
        }
        if (cs.buildingCounts[BuildingType.WOODCUTTER.getIndex()] > 0) {
            this.hasWoodcutter = true;
        }
        if (cs.buildingCounts[BuildingType.SAWMILL.getIndex()] > 0) {
            this.hasSawmill = true;
        }
        // Stock is read fresh on each call through GameContext.stockCount, so unlike the flags
        // these two goals can be lost again when goods are used.
        int stones = GameContext.stockCount(cs.goodsStock[Good.STONES.getIndex()]);
        int timber = GameContext.stockCount(cs.goodsStock[Good.TIMBER.getIndex()]);
        // Counts all five goals, the two stock goals included. For example, all three buildings
        // with 6 stones but 3 timber gives 4 and the title [4/5].
        int buildingAchieved = 0;
        if (this.hasStonecutter) {
            ++buildingAchieved;
        }
        if (this.hasWoodcutter) {
            ++buildingAchieved;
        }
        if (this.hasSawmill) {
            ++buildingAchieved;
        }
        if (stones >= 5) {
            ++buildingAchieved;
        }
        if (timber >= 5) {
            ++buildingAchieved;
        }

        // Set for either decided outcome, loss included.
        boolean won = false;
        // every goal met: the game is won (GameContext.checkWinner runs this check each cycle)
        if (buildingAchieved == 5 && deaths == TickRunner.UNDECIDED) {
            // The local deaths value holds what was read before this write, so the call that
            // records the win still shows [5/5]. The won or lost title appears from the next call
            // on.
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
            this.title += "[" + buildingAchieved + "/5]";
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

        // Unlike the other two objective sets, no row is ever hidden here.
        this.rows[0].visible = true;
        this.rows[0].highlighted = true;
        this.rows[0].text = Messages.get("winConditions.tutorial.construction");

        this.rows[1].visible = true;
        this.rows[1].text = "- " + Messages.get("building.title.stonecutter");
        if (this.hasStonecutter) {
            // The building rows show a fixed 1/1 or 0/1 from the flag, not the actual building
            // count.
            this.rows[1].text += ": " + 1 + "/1";
            this.rows[1].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[1].text += ": " + 0 + "/1";
            this.rows[1].state = ColorScheme.INCOMPLETE_COLOR;
        }
        this.rows[2].visible = true;
        this.rows[2].text = "- " + Messages.get("building.title.woodcutter");
        if (this.hasWoodcutter) {
            this.rows[2].text += ": " + 1 + "/1";
            this.rows[2].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[2].text += ": " + 0 + "/1";
            this.rows[2].state = ColorScheme.INCOMPLETE_COLOR;
        }
        this.rows[3].visible = true;
        this.rows[3].text = "- " + Messages.get("building.title.sawmill");
        if (this.hasSawmill) {
            this.rows[3].text += ": " + 1 + "/1";
            this.rows[3].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[3].text += ": " + 0 + "/1";
            this.rows[3].state = ColorScheme.INCOMPLETE_COLOR;
        }
        // The construction header turns won only when all three building rows have.
        if (this.rows[1].state == ColorScheme.WON_COLOR
                && this.rows[2].state == ColorScheme.WON_COLOR
                && this.rows[3].state == ColorScheme.WON_COLOR) {
            this.rows[0].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[0].state = ColorScheme.INCOMPLETE_COLOR;
        }

        this.rows[4].visible = true;
        this.rows[4].highlighted = true;
        this.rows[4].text = Messages.get("winConditions.tutorial.production");

        this.rows[5].visible = true;
        this.rows[5].text = "- " + Messages.get("goods.title.stones");
        // The shown count is capped at the goal, so 7 stones read 5/5 and 3 stones read 3/5.
        if (stones >= 5) {
            this.rows[5].text += ": " + 5 + "/5";
            this.rows[5].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[5].text += ": " + stones + "/5";
            this.rows[5].state = ColorScheme.INCOMPLETE_COLOR;
        }

        this.rows[6].visible = true;
        this.rows[6].text = "- " + Messages.get("goods.title.timber");
        if (timber >= 5) {
            this.rows[6].text += ": " + 5 + "/5";
            this.rows[6].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[6].text += ": " + timber + "/5";
            this.rows[6].state = ColorScheme.INCOMPLETE_COLOR;
        }
        // The production header follows both stock rows, and since stock is read live it can fall
        // back to incomplete.
        if (this.rows[5].state == ColorScheme.WON_COLOR
                && this.rows[6].state == ColorScheme.WON_COLOR) {
            this.rows[4].state = ColorScheme.WON_COLOR;
        } else {
            this.rows[4].state = ColorScheme.INCOMPLETE_COLOR;
        }

        // Once the game is decided, every row takes the title color, replacing the per-goal colors
        // set above.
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
