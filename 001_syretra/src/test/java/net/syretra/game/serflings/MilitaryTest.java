package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.message.AttackTargetMessage;
import net.syretra.game.serflings.message.BuildBuildingMessage;
import net.syretra.game.serflings.message.CastleKnightsMessage;
import net.syretra.game.serflings.message.KnightOccupationMessage;
import net.syretra.game.serflings.message.StartAttackMessage;
import net.syretra.game.serflings.setup.PlayerKind;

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

    /** A knight of the occupied guard room attacks the computer player's castle: a defender comes out, one dies. */
    @Test
    void anAttackingKnightFightsADefenderAndTheLoserDies() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 240, MilitaryTest.class, "attack");
        assertEquals(0, result.exit(), result.output());
    }

    public static void main(String[] args) throws Exception {
        opponent = args.length > 0 ? PlayerKind.COMPUTER : PlayerKind.NONE;
        start();
        check(state.players[0].hasCastle(), "castle placed");
        int castle = state.roads[1].owner;
        int castleFlag = step(castle, Direction.DOWN_RIGHT);
        int site = findSite(castle, castleFlag);
        int siteFlag = step(site, Direction.DOWN_RIGHT);
        // the castle takes in two knights (armed from its stock), then hands one back to its store
        int more = opponent == PlayerKind.NONE ? 0 : 2; // two knights a building, one to attack
        for (int i = 0; i < 4 && more > 0; i++) {
            send(new KnightOccupationMessage(i, 1, 2));
        }
        for (int i = 0; i < 2 + more; i++) {
            send(new CastleKnightsMessage((byte) 1));
        }
        turns(3000);
        for (int i = 0; i < 1 + more; i++) {
            send(new CastleKnightsMessage((byte) -1));
        }
        send(new BuildBuildingMessage(site, BuildingType.GUARD_ROOM.getValue()));
        sendRoad(siteFlag, route(siteFlag, castleFlag), castleFlag);
        Building building = state.roads[map.getTileAt(site).getAmount()];
        int land = land();
        for (int minute = 0; minute < 15 && land() == land; minute++) {
            turns(3000);
        }
        check(!building.isBroken(), "guard room built");
        check(land() > land, "knight occupies it, land grows");
        if (opponent != PlayerKind.NONE) {
            attack(building);
        }
        System.exit(0);
    }

    private static void attack(Building building) {
        for (int minute = 0; minute < 5 && (building.slots[0] & 0xf0) < 0x20; minute++) {
            turns(3000);
        }
        state.players[1].castleKnights = 3; // the computer player keeps defenders in its castle
        send(new AttackTargetMessage(state.roads[2].owner)); // player 1's castle
        check(state.players[0].availableAttackers == 1, "one knight can attack");
        TileData attacker = state.regions[building.counter];
        send(new StartAttackMessage());
        for (int t = 0; t < 20000 && attacker.getKind() != SerflingTask.KNIGHT_ATTACKING; t++) {
            turns(1);
        }
        check(attacker.getKind() == SerflingTask.KNIGHT_ATTACKING, "attacker reaches the castle's flag and fights");
        TileData defender = state.regions[attacker.getHighWord()];
        check(defender.getKind() == SerflingTask.KNIGHT_DEFENDING, "a defender comes out");
        for (int t = 0; t < 3000 && !dead(attacker) && !dead(defender); t++) {
            turns(1);
        }
        check(dead(attacker) != dead(defender), "the fight ends, one of them dies");
        turns(1500);
        check(!dead(attacker) || map.getTileAt(attacker.getTimer()).getStoneCount() != attacker.size,
                "a fallen attacker is taken off the map");
    }

    private static boolean dead(TileData knight) {
        return knight.getElementKind() == SerflingProfession.DEAD;
    }

    private static int land() {
        int count = 0;
        for (int i = 0; i <= map.getCounterA(); i++) {
            count += RoadBuilder.ownerOf(map.getTileAt(i)) == 0 ? 1 : 0;
        }
        return count;
    }
}
