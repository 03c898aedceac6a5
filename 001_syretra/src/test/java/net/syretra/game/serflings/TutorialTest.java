package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.ObjectCategory;
import net.syretra.game.serflings.message.CoalGoldsmelterMessage;
import net.syretra.game.serflings.message.CoalSteelsmelterMessage;
import net.syretra.game.serflings.message.WheatPigfarmMessage;
import net.syretra.game.serflings.objectives.FoodObjective;
import net.syretra.game.serflings.objectives.MetalObjective;
import net.syretra.game.serflings.objectives.ToolObjective;
import net.syretra.game.serflings.objectives.TutorialDefenseWinConditions;
import net.syretra.game.serflings.objectives.TutorialEconomyWinConditions;
import net.syretra.game.serflings.objectives.WinConditionSource;
import net.syretra.game.serflings.objectives.WinConditions;
import net.syretra.game.serflings.screens.MissionResultDialog;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.messages.Messages;

/**
 * Tutorial levels as the tutorial menu starts them (see FreeGameTest for the driver): the
 * statistics box counts the sites of the buildings the level's goals ask for and then the
 * finished buildings, and the level is won once they have produced the goods its goals ask (the
 * toolbar then opens the result dialog). Each level runs in its own process.
 */
class TutorialTest {
    @TempDir
    Path dir;

    @Test
    void buildingCountsFollowTheSitesAndTheEconomyTutorialIsWon() throws Exception {
        run(2);
    }

    /** Level 3: fish, bread and ham from fisherman, farm, mill, bakery, pig farm and butcher. */
    @Test
    void theFoodTutorialIsWon() throws Exception {
        run(3);
    }

    /**
     * Level 4: gold bars and pig iron from the three mines (each with one of the castle's picks),
     * the goldsmith and the steel works, the miners fed by the castle's food and a fisherman, the
     * coal sliders moved as the goods are made.
     */
    @Test
    void theMetalTutorialIsWon() throws Exception {
        run(4);
    }

    /** Each level's win-condition widget, once another player is the winner, shows the level lost. */
    @Test
    void anotherPlayersWinShowsTheLevelAsLost() {
        Messages.addBundle("messages-serflings");
        Messages.setLocale(Locale.ENGLISH);
        // the goal colours come from the game palette, which this process does not load
        Palettes.gamePalette = new int[256];
        GameState state = new GameState(3);
        state.config = new GameSetup();
        state.config.mode = GameType.TUTORIAL;
        state.deaths = 1;
        for (WinConditionSource source : new WinConditionSource[] { new TutorialDefenseWinConditions(), new TutorialEconomyWinConditions(),
                new FoodObjective(), new MetalObjective(), new ToolObjective(), new WinConditions() }) {
            source.update(state, state.players[0]);
            assertTrue(source.getTitle().endsWith("[" + Messages.get("game.lost") + "]"), source.getTitle());
        }
    }

    private void run(int level) throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 400, TutorialTest.class, String.valueOf(level));
        assertEquals(0, result.exit(), result.output());
    }

    /** The buildings each level's goals ask for, by level, in the order they are placed (large before small). */
    private static final BuildingType[][] GOALS = { {}, {}, { BuildingType.WOODCUTTER, BuildingType.STONECUTTER, BuildingType.SAWMILL },
            { BuildingType.FARMER_CORN, BuildingType.BAKERY, BuildingType.FARMER_PIGS, BuildingType.BUTCHER, BuildingType.WINDMILL,
                    BuildingType.FISHERMAN },
            { BuildingType.COAL_MINE, BuildingType.GOLD_MINE, BuildingType.ORE_MINE, BuildingType.GOLDSMITH, BuildingType.STEEL_WORKER } };

    public static void main(String[] args) throws Exception {
        mode = GameType.TUTORIAL;
        mapId = Integer.parseInt(args[0]);
        start();
        int castle = state.roads[1].owner;
        flags.add(step(castle, Direction.DOWN_RIGHT));
        List<Building> sites = new ArrayList<>();
        for (BuildingType type : GOALS[mapId]) {
            sites.add(build(type, castle, type.getValue() >= 5 && type.getValue() <= 8, at -> suits(type, at)));
        }
        check(counts(0, 1), "the statistics box counts the sites");
        if (mapId == 4) {
            // the castle's food feeds the miners for a while; a fisherman catches more
            sites.add(build(BuildingType.FISHERMAN, castle, false, at -> suits(BuildingType.FISHERMAN, at)));
            // the settings box's coal sliders: the little coal goes to the steel works first (the
            // goldsmith's slider at 0), to the goldsmith once the pig iron is made
            send(new CoalGoldsmelterMessage(0));
        }
        if (mapId == 3) {
            // the settings box's pig farm slider at full: the farm's corn goes to it as to the mill
            send(new WheatPigfarmMessage(65500));
        }
        for (int minute = 0; minute < 20 && sites.stream().anyMatch(Building::isBroken); minute++) {
            turns(3000);
        }
        check(counts(1, 0), "the statistics box counts the finished buildings");
        for (int minute = 0; minute < 300 && state.deaths == TickRunner.UNDECIDED; minute++) {
            turns(3000);
            if (mapId == 4 && state.players[0].getGoldsmithPriority() == 0 && GameContext.count(state.players[0].goodCounts[Good.PIG_IRON.getIndex()]) >= 5) {
                send(new CoalSteelsmelterMessage(0));
                send(new CoalGoldsmelterMessage(65500));
            }
        }
        System.out.println("tick " + state.tick + ": goods made " + java.util.Arrays.toString(state.players[0].goodCounts));
        check(state.deaths == 0, "the tutorial's goals are met and the player has won");
        // a frame's pass over the toolbar (this harness runs no frames of its own)
        game.hud.handlePointer(null);
        Object boxes = GameProcess.field(game.getSoundManager(), "stack");
        check(((java.util.Collection<?>) GameProcess.field(boxes, "pending")).stream().anyMatch(box -> box instanceof MissionResultDialog),
                "the toolbar opens the result dialog");
        System.exit(0);
    }

    /** Whether the site suits the building: trees or stones near, water near a fisherman, deposits of its kind near a mine. */
    private static boolean suits(BuildingType type, int at) {
        return switch (type) {
            case WOODCUTTER -> count(at, ObjectCategory.TREE) > 2;
            case STONECUTTER -> count(at, ObjectCategory.STONES) > 2;
            case FISHERMAN -> terrain(at, 0, 4) > 3;
            case COAL_MINE -> deposits(at, 3) > 2;
            case GOLD_MINE -> deposits(at, 1) > 2;
            case ORE_MINE -> deposits(at, 2) > 2;
            default -> true;
        };
    }

    /** Whether the box's count (built) and mark (sites) of each goal's type are as given. */
    private static boolean counts(int built, int sites) {
        CityState player = state.players[0];
        for (BuildingType type : GOALS[mapId]) {
            System.out.println(type + ": " + player.buildingCounts[type.getValue() - 1] + " built, "
                    + player.pendingCounts[type.getValue() - 1] + " sites");
            if (player.buildingCounts[type.getValue() - 1] != built || player.pendingCounts[type.getValue() - 1] != sites) {
                return false;
            }
        }
        return true;
    }
}
