package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.archive.SaveTask;
import net.syretra.game.serflings.archive.SavegameReader;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.savegame.model.SaveArchive;
import net.syretra.game.serflings.setup.PlayerKind;

/**
 * A free game against three computers (map size 2) saved as the save box does it while carriers
 * idle on their roads: the game that goes on and the game loaded from the save keep each idling
 * carrier's flag. Runs in its own process.
 */
class SavedGameTest {
    @TempDir
    Path dir;

    @Test
    void theRunningAndTheLoadedGameKeepTheFlagsOfIdlingCarriers() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 240, SavedGameTest.class);
        assertEquals(0, result.exit(), result.output());
    }

    public static void main(String[] args) throws Exception {
        mapSize = 2;
        opponent = PlayerKind.COMPUTER;
        opponents = 3;
        start();
        // by then a carrier idles whose earlier task left its mark in the bytes above the flag
        turns(28000);
        int[] idle = new int[state.unitCount];
        for (int unit = 0; unit < idle.length; unit++) {
            idle[unit] = state.regions[unit].getKind() == SerflingTask.IDLING_PATH ? state.regions[unit].getFlagIndex() : -1;
        }
        SaveArchive archive = new SaveArchive();
        new SaveTask(archive, 0, state).call();
        archive.slots[0].file = Path.of("SAVE0.DS");
        archive.slots[0].occupied = 1;
        GameState loaded = (GameState) new SavegameReader(archive, 0).call();
        for (int unit = 0; unit < idle.length; unit++) {
            check(idle[unit] < 0 || state.regions[unit].getFlagIndex() == idle[unit] && loaded.regions[unit].getFlagIndex() == idle[unit],
                    "unit " + unit + " idles at flag " + idle[unit] + ", after the save " + state.regions[unit].getFlagIndex()
                    + ", loaded " + loaded.regions[unit].getFlagIndex());
        }
        check(Arrays.stream(idle).anyMatch(flag -> flag >= 0), "carriers idle");
        System.exit(0);
    }
}
