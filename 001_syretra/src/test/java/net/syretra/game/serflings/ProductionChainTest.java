package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.ObjectCategory;
import net.syretra.game.serflings.message.BuildFlagMessage;
import net.syretra.game.serflings.message.FlagMessage;

/**
 * Production chains of a one-player free game (see FreeGameTest): woodcutter and sawmill turn trees
 * into planks, the stonecutter brings stones, the forester plants trees and a geologist sent to a
 * flag leaves resource signs. Runs in its own process.
 */
class ProductionChainTest {
    @TempDir
    Path dir;

    @Test
    void woodcutterSawmillStonecutterForesterAndGeologistWork() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 400, ProductionChainTest.class);
        assertEquals(0, result.exit(), result.output());
    }

    public static void main(String[] args) throws Exception {
        start();
        int castle = state.roads[1].owner;
        flags.add(step(castle, Direction.DOWN_RIGHT));
        int[] castleGoods = state.buildings[state.roads[1].encodePosition()].counters;

        Building woodcutter = build(BuildingType.WOODCUTTER, castle, ObjectCategory.TREE);
        int mountainFlag = mountainFlag(castle);
        int signs = count(mountainFlag, ObjectCategory.SIGN);
        // the flag box offers the geologist once a carrier serves the flag's road
        for (int i = 0; i < 20 && GameContext.findFreeCell(game.game, state.flags[map.getTileAt(mountainFlag).getAmount()]) < 0; i++) {
            turns(500);
        }
        send(new FlagMessage(mountainFlag));
        Building sawmill = build(BuildingType.SAWMILL, castle, null);
        Building stonecutter = build(BuildingType.STONECUTTER, castle, ObjectCategory.STONES);
        Building forester = build(BuildingType.FORESTER, castle, null);
        int foresterAt = step(flags.get(flags.size() - 1), Direction.UP_LEFT);
        int trees = count(foresterAt, ObjectCategory.TREE);
        for (int minute = 0; minute < 20 && (woodcutter.isBroken() || sawmill.isBroken() || stonecutter.isBroken()
                || forester.isBroken()); minute++) {
            turns(3000);
        }
        check(!woodcutter.isBroken() && !sawmill.isBroken() && !stonecutter.isBroken() && !forester.isBroken(), "sites finished");
        int planks = castleGoods[7];
        int stones = castleGoods[9];
        for (int minute = 0; minute < 20 && (castleGoods[7] <= planks || castleGoods[9] <= stones
                || count(foresterAt, ObjectCategory.TREE) <= trees || count(mountainFlag, ObjectCategory.SIGN) <= signs); minute++) {
            turns(3000);
        }
        check(castleGoods[7] > planks, "sawmill turns trunks into planks");
        check(castleGoods[9] > stones, "stonecutter brings stones");
        check(count(foresterAt, ObjectCategory.TREE) > trees, "forester plants trees");
        check(count(mountainFlag, ObjectCategory.SIGN) > signs, "geologist leaves signs");
        System.exit(0);
    }

    /** A flag near the castle with mountain terrain around it, joined by road. */
    private static int mountainFlag(int castle) {
        int[] at = map.getCoords(castle);
        for (int r = 2; r < 12; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    int flag = map.indexFromCoords((at[0] + dx) & (map.getWidth() - 1), (at[1] + dy) & (map.getHeightRows() - 1));
                    if (object(flag) != MapObjectType.NONE || mountains(flag) < 4 || connect(flag, true) < 0) {
                        continue;
                    }
                    send(new BuildFlagMessage(flag));
                    if (object(flag) == MapObjectType.FLAG && connect(flag, false) >= 0) {
                        System.out.println("mountain flag at " + flag);
                        return flag;
                    }
                }
            }
        }
        throw new IllegalStateException("no flag near mountains");
    }

    private static int mountains(int position) {
        int n = 0;
        int[] at = map.getCoords(position);
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                int terrain = map.getTileAt(map.indexFromCoords((at[0] + dx) & (map.getWidth() - 1),
                        (at[1] + dy) & (map.getHeightRows() - 1))).getTerrain();
                n += (terrain & 0xf) >= 11 && (terrain & 0xf) < 15 ? 1 : 0;
            }
        }
        return n;
    }

}
