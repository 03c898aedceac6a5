package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.ObjectCategory;
import net.syretra.game.serflings.setup.GameType;

/**
 * Tutorial level 2 (see FreeGameTest for the driver): the statistics box counts the sites and then
 * the finished woodcutter, stonecutter and sawmill, and the level is won once they have produced
 * the stones and planks its goals ask. Runs in its own process.
 */
class TutorialTest {
    @TempDir
    Path dir;

    @Test
    void buildingCountsFollowTheSitesAndTheEconomyTutorialIsWon() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 400, TutorialTest.class);
        assertEquals(0, result.exit(), result.output());
    }

    private static final BuildingType[] GOALS = { BuildingType.WOODCUTTER, BuildingType.STONECUTTER, BuildingType.SAWMILL };

    public static void main(String[] args) throws Exception {
        mode = GameType.TUTORIAL;
        mapId = 2;
        start();
        int castle = state.roads[1].owner;
        flags.add(step(castle, Direction.DOWN_RIGHT));
        Building[] sites = { build(GOALS[0], castle, ObjectCategory.TREE), build(GOALS[1], castle, ObjectCategory.STONES),
                build(GOALS[2], castle, null) };
        check(counts(0, 1), "the statistics box counts three sites");
        for (int minute = 0; minute < 20 && (sites[0].isBroken() || sites[1].isBroken() || sites[2].isBroken()); minute++) {
            turns(3000);
        }
        check(counts(1, 0), "the statistics box counts three finished buildings");
        for (int minute = 0; minute < 30 && state.deaths == TickRunner.UNDECIDED; minute++) {
            turns(3000);
        }
        System.out.println("tick " + state.mineCount + ": stones " + state.players[0].goodCounts[9] + ", planks "
                + state.players[0].goodCounts[7]);
        check(state.deaths == 0, "the tutorial's goals are met and the player has won");
        System.exit(0);
    }

    /** Whether the box's count (built) and mark (sites) of each goal's type are as given. */
    private static boolean counts(int built, int sites) {
        CityState player = state.players[0];
        for (BuildingType type : GOALS) {
            System.out.println(type + ": " + player.buildingCounts[type.getValue() - 1] + " built, "
                    + player.pendingCounts[type.getValue() - 1] + " sites");
            if (player.buildingCounts[type.getValue() - 1] != built || player.pendingCounts[type.getValue() - 1] != sites) {
                return false;
            }
        }
        return true;
    }
}
