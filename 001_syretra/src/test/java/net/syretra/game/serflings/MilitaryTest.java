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
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.message.BuildBuildingMessage;
import net.syretra.game.serflings.message.CastleKnightsMessage;

/**
 * A guard room connected by road to the castle in a one-player free game (driven like FreeGameTest):
 * after it is built a knight walks in, occupies it and the player's land grows.
 */
class MilitaryTest {
    @TempDir
    Path dir;

    @Test
    void aKnightOccupiesABuiltGuardRoomAndTheLandGrows() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 240, MilitaryTest.class);
        assertEquals(0, result.exit(), result.output());
    }


    public static void main(String[] args) throws Exception {
        start();
        check(state.players[0].hasCastle(), "castle placed");
        int castle = state.roads[1].owner;
        int castleFlag = step(castle, Direction.DOWN_RIGHT);
        int site = findSite(castle, castleFlag);
        int siteFlag = step(site, Direction.DOWN_RIGHT);
        // the castle takes in two knights (armed from its stock), then hands one back to its store
        send(new CastleKnightsMessage((byte) 1));
        send(new CastleKnightsMessage((byte) 1));
        turns(3000);
        send(new CastleKnightsMessage((byte) -1));
        send(new BuildBuildingMessage(site, BuildingType.GUARD_ROOM.getValue()));
        sendRoad(siteFlag, route(siteFlag, castleFlag), castleFlag);
        Building building = state.roads[map.getTileAt(site).getAmount()];
        int land = land();
        for (int minute = 0; minute < 15 && land() == land; minute++) {
            turns(3000);
        }
        check(!building.isBroken(), "guard room built");
        check(land() > land, "knight occupies it, land grows");
        System.exit(0);
    }

    private static int land() {
        int count = 0;
        for (int i = 0; i <= map.getCounterA(); i++) {
            count += RoadBuilder.ownerOf(map.getTileAt(i)) == 0 ? 1 : 0;
        }
        return count;
    }
}
