/*
 * Rebuilds a GameState from a saved game stream. The stream holds a fixed 34762-byte header, then
 * tile bytes, then four record tables, each led by a usage bitmap. The constructors pick the
 * source: an archive slot, an in-memory stream, or (through load) a file path. read and call open
 * that source and hand a buffered stream to parse, while load stops after the header. parse fills
 * the state in a fixed order: header fields, players by game mode, version-dependent fields, city
 * records, then the tables. It then runs upgrade steps for older savegame versions and a last pass
 * over the used building inventories.
 */
package net.syretra.game.serflings.archive;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import net.syretra.game.serflings.BuildType;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.RoadPlanner;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.map.TileType;
import net.syretra.game.serflings.savegame.model.SaveArchive;
import net.syretra.game.serflings.savegame.model.SaveVersion;
import net.syretra.game.serflings.scenario.ScenarioTable;
import net.syretra.game.serflings.setup.ControlType;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.setup.SetupBuffer;
import net.syretra.util.BitOps;

/**
 * Extends BufferCodec, which supplies readBuffer, getValue and getValues. Implements raw Callable
 * so a reader can be submitted as a task whose result is whatever read returns.
 */
public final class SavegameReader extends BufferCodec
    implements Callable {

    /**
     * Reads only the header, because parse gets bareSavegame true. The state it returns has header
     * fields, players and city records, but no tile data or tables. SneakyThrows lets I/O errors
     * escape unchecked, and the stream closes whether parse returns or throws.
     */
    @SneakyThrows
    public static GameState load(Path p) {
        try (BufferedInputStream str = new BufferedInputStream(Files.newInputStream(p))) {
            return new SavegameReader().parse(str, true);
        }
    }

    private SaveArchive archive;
    /**
     * -1 means no slot. read then returns null unless an input stream was supplied.
     */
    private int slotIndex = -1;
    /**
     * When set, read uses it instead of the archive and closes it through the wrapping
     * BufferedInputStream.
     */
    private InputStream input;

    /**
     * slot must index archive.slots by the time read runs; it is not checked here.
     */
    public SavegameReader(SaveArchive archive, int slot) {
        this.archive = archive;
        slotIndex = slot;
    }

    /**
     * Used only by load, which passes its stream straight to parse.
     */
    private SavegameReader() {
    }

    /**
     * Reads from the given bytes; archive stays null and slotIndex stays -1.
     */
    public SavegameReader(ByteArrayInputStream bais) {
        this.input = bais;
    }

    @SneakyThrows
    public final GameState read() {
        // A supplied stream takes precedence; the archive path is taken only when there is none.
        if (input == null) {
            // No slot index, or a slot whose occupied flag is 0, yields null rather than an
            // exception.
            if (slotIndex == -1 || archive.slots[slotIndex].occupied == 0) return null;
            Path filePath = archive.slots[slotIndex].file;
            if (!Files.exists(filePath)) {
                throw new FileNotFoundException("Savegame not found:" + filePath);
            }
            input = Files.newInputStream(filePath);
        }
        // Closing the buffered wrapper also closes the underlying input.
        try (BufferedInputStream in = new BufferedInputStream(input)) {
            return parse(in, false);
        }
    }

    /**
     * bareSavegame true returns right after the city records. Every later block consumes the
     * stream in sequence, so the order of the blocks below must match the file layout.
     */
    private GameState parse(BufferedInputStream in, boolean bareSavegame) {
        try {
            // Set before any state object is filled and cleared in finally, so it is reset even
            // when a check below throws.
            Assert.stateChangeOverride = true;
            // The header is one read of 34762 bytes; every offset up to the city records indexes
            // into it.
            ByteBuffer buffer = readBuffer(in, 34762);
            int mapSize = getValue(buffer, 38, 4);
            // Shifts by 10 plus the low four bits of playerLimit, so mapSize must be below 1 <<
            // (10 + n). With n = 4 the bound is 16384: 16383 passes and 16384 throws.
            if ((mapSize >>> 8 >>> 2 >>> (RoadBuilder.playerLimit & 0xF)) != 0) {
                throw new IllegalStateException("Map size not supported");
            }
            // size goes to the GameState constructor and is later stored again as counter Y.
            int size = getValue(buffer, 190, 2);
            GameState game = new GameState(size);

            game.map = new TileGrid();
            game.config = new GameSetup();

            game.map.setCounterM(getValue(buffer, 0, 4));
            game.map.setCounterMM(getValue(buffer, 4, 4));
            game.map.setCounterE(getValue(buffer, 8, 4));
            game.map.setCounterC(getValue(buffer, 12, 4));

            game.map.setCounterP(getValue(buffer, 16, 2));
            game.map.setCounterKK(getValue(buffer, 18, 4));
            game.map.setCounterE2(getValue(buffer, 22, 4));
            game.map.setObjects(getValue(buffer, 26, 4));
            game.map.setCounterII(getValue(buffer, 30, 4));
            game.map.setCounterD(getValue(buffer, 34, 4));
            // Counter L takes the same value as mapSize, read from the same offset.
            game.map.setCounterL(getValue(buffer, 38, 4));

            game.map.setCounterF(getValue(buffer, 42, 2));
            game.map.setCounterR(getValue(buffer, 44, 2));
            game.map.setCounterG(getValue(buffer, 46, 2));
            game.map.setCounterN(getValue(buffer, 48, 4));

            game.map.setCounterW(getValue(buffer, 52, 2));

            game.map.setCounterG2(getValue(buffer, 54, 4));
            game.map.setCounterA(getValue(buffer, 58, 2));

            game.map.setCounterI(getValue(buffer, 60, 2));
            game.map.setCounterS(getValue(buffer, 62, 2));
            game.map.setCounterH(getValue(buffer, 64, 2));

            game.mapWidth = getValue(buffer, 66, 1);
            game.mapHeight = getValue(buffer, 67, 1);
            // Clears the two low bits: a stored 55 (0x37) becomes 52 (0x34).
            game.mapHeight &= 0xFC;

            game.turnCount = getValue(buffer, 68, 4);

            game.gold = getValue(buffer, 72, 1);
            game.food = getValue(buffer, 73, 1);

            game.config.mode = GameType.fromCode(getValue(buffer, 74, 2));

            game.wood = getValue(buffer, 76, 2);
            game.stone = getValue(buffer, 78, 2);
            game.iron = getValue(buffer, 80, 2);
            game.population = getValue(buffer, 82, 2);
            // Fills rngState element by element with 2-byte values, starting at offset 84.
            getValues(game.rngState, buffer, 84, 2);
            game.regionCount = getValue(buffer, 90, 2);
            game.cityCount = getValue(buffer, 92, 2);
            game.unitCount = getValue(buffer, 94, 2);

            game.happiness = getValue(buffer, 96, 2);

            game.army = getValue(buffer, 98, 2);
            game.farms = getValue(buffer, 100, 2);
            game.mines = getValue(buffer, 102, 2);

            getValues(game.playerScores, buffer, 104, 2);
            getValues(game.playerGold, buffer, 112, 2);

            game.time = getValue(buffer, 118, 2);
            game.map.setCounterOO(getValue(buffer, 120, 2));

            // Every mode sets maxPlayers, start positions and the player list. Tutorial and
            // mission take them from ScenarioTable; the other modes take them from the header.
            switch (game.config.mode) {
                case TUTORIAL:
                    game.config.mapId = getValue(buffer, 122, 2);
                    // mapId is 1-based: 1 selects campaignScenarios[0], while 0 or anything past
                    // the table length throws.
                    if (game.config.mapId < 1 || game.config.mapId > ScenarioTable.campaignScenarios.length) {
                        throw new IllegalStateException("Scenario not supported: " + game.config.mapId);
                    }
                    SetupBuffer conf = ScenarioTable.campaignScenarios[game.config.mapId - 1];
                    game.config.maxPlayers = 3;
                    game.config.startPositions = conf.values;
                    var ps = game.config.players;
                    var pds = conf.entries;
                    for (int i = 0; i < pds.size(); i++) {
                        PlayerData pd = (PlayerData) pds.get(i);
                        // Colors follow list position, starting at code 1.
                        ps.add(new PlayerSlot(pd, PlayerColor.fromCode(i + 1), ControlType.MOUSE_LEFT));
                    }
                    break;
                case MISSION:
                    // Mission reads its scenario id at offset 124, not at 122 as tutorial does.
                    game.config.mapId = getValue(buffer, 124, 2);
                    game.config.difficulty = getValue(buffer, 126, 2);
                    byte[] title = new byte[8];
                    for (int i = 0; i < title.length; i++) {
                        title[i] = (byte) getValue(buffer, 128 + i, 1);
                    }
                    // Eight raw bytes are decoded as ASCII, with no trimming of trailing bytes.
                    game.config.title = new String(title, StandardCharsets.US_ASCII);
                    if (game.config.mapId < 1 || game.config.mapId > ScenarioTable.skirmishScenarios.length) {
                        throw new IllegalStateException("Scenario not supported: " + game.config.mapId);
                    }
                    conf = ScenarioTable.skirmishScenarios[game.config.mapId - 1];
                    game.config.maxPlayers = 3;
                    game.config.startPositions = conf.values;
                    ps = game.config.players;
                    pds = conf.entries;
                    for (int i = 0; i < pds.size(); i++) {
                        PlayerData pd = (PlayerData) pds.get(i);
                        ps.add(new PlayerSlot(pd, PlayerColor.fromCode(i + 1), ControlType.MOUSE_LEFT));
                    }
                    break;
                default:
                    // The header holds four computer slots and two human slots; the mode switch
                    // below decides which of them join the game.
                    game.config.maxPlayers = getValue(buffer, 136, 2);
                    game.config.startPositions = new int[3];
                    getValues(game.config.startPositions, buffer, 138, 2);
                    PlayerSlot[] multi = { new PlayerSlot(), new PlayerSlot(), new PlayerSlot(), new PlayerSlot() };
                    PlayerSlot[] human = { new PlayerSlot(), new PlayerSlot() };

                    for (int i = 0; i < multi.length; i++) {
                        multi[i].image = PlayerImage.fromCode(getValue(buffer, 144 + i, 1));
                    }
                    for (int i = 0; i < multi.length; i++) {
                        PlayerSlot slot = multi[i];
                        // A slot with no image, or with NONE, becomes an empty slot; any other
                        // image makes it a computer player.
                        if (slot.image != null && slot.image != PlayerImage.NONE)
                            slot.kind = PlayerKind.COMPUTER;
                        else slot.kind = PlayerKind.NONE;
                        slot.color = PlayerColor.fromCode(i + 1);
                    }
                    for (int i = 0; i < multi.length; i++) {
                        multi[i].level = getValue(buffer, 148 + i, 1);
                    }
                    for (int i = 0; i < multi.length; i++) {
                        multi[i].strength = getValue(buffer, 152 + i, 1);
                    }
                    for (int i = 0; i < multi.length; i++) {
                        multi[i].luck = getValue(buffer, 156 + i, 1);
                    }
                    // Human slots have fixed control, color, image and level 40; only strength and
                    // luck come from the file.
                    human[0].control = ControlType.MOUSE_LEFT;
                    human[0].color = PlayerColor.fromCode(1);
                    human[0].image = PlayerImage.PLAYER_A;
                    human[0].kind = PlayerKind.HUMAN;
                    human[0].level = 40;

                    human[1].control = ControlType.MOUSE_RIGHT;
                    human[1].color = PlayerColor.fromCode(2);
                    human[1].image = PlayerImage.PLAYER_B;
                    human[1].kind = PlayerKind.HUMAN;
                    human[1].level = 40;

                    human[0].strength = getValue(buffer, 160, 1);
                    human[1].strength = getValue(buffer, 161, 1);
                    human[0].luck = getValue(buffer, 162, 1);
                    human[1].luck = getValue(buffer, 163, 1);

                    switch (game.config.mode) {
                        // The two humans take the places of computer slots 0 and 1, so the values
                        // read for those two are dropped.
                        case MULTIPLAYER:
                            game.config.players.add(human[0]);
                            game.config.players.add(human[1]);
                            game.config.players.add(multi[2]);
                            game.config.players.add(multi[3]);
                            break;
                        case COMPUTER_ONLY: {
                            game.config.players.add(multi[0]);
                            game.config.players.add(multi[1]);
                            game.config.players.add(multi[2]);
                            game.config.players.add(multi[3]);
                            break;
                        }
                        // Any other mode: one human takes the place of computer slot 0.
                        default:
                            game.config.players.add(human[0]);
                            game.config.players.add(multi[1]);
                            game.config.players.add(multi[2]);
                            game.config.players.add(multi[3]);
                            break;
                    }
                    break;
            }

            game.speed = getValue(buffer, 164, 2);
            game.seed = getValue(buffer, 166, 2);

            game.difficulty = TileType.fromCodeOr(getValue(buffer, 168, 1), TileType.NONE);

            game.selectedBuild = BuildType.fromValue(getValue(buffer, 169, 1), BuildType.NONE);
            game.cursorX = getValue(buffer, 170, 2);
            game.cursorY = getValue(buffer, 172, 2);

            game.bridgeCount = getValue(buffer, 174, 2);

            game.scrollX = getValue(buffer, 176, 2);
            game.scrollY = getValue(buffer, 178, 2);
            game.zoom = getValue(buffer, 180, 2);
            game.selectedUnit = getValue(buffer, 182, 2);
            game.map.setCounterPP(getValue(buffer, 184, 4));
            game.newRoadCount = getValue(buffer, 188, 2);

            // Counter Y takes the size read at offset 190, not a separate header field.
            game.map.setCounterY(size);

            game.towerCount = getValue(buffer, 192, 2);
            game.wallCount = getValue(buffer, 194, 2);
            game.tickCount = getValue(buffer, 196, 2);
            game.playerCount = getValue(buffer, 198, 2);
            game.kills = getValue(buffer, 200, 2);
            game.deaths = getValue(buffer, 202, 2);
            game.score = getValue(buffer, 204, 1);

            game.lives = getValue(buffer, 205, 1);

            game.map.setCounterB(getValue(buffer, 206, 4));

            // never allow more players than the configured limit
            int fullCount = RoadBuilder.playerLimit;
            // Only the low four bits count. The clamp runs after the mode switch, so it also
            // lowers the fixed 3 of the scenario modes when the limit is smaller.
            int count = fullCount & 0xF;
            if (count < game.config.maxPlayers) {
                game.config.maxPlayers = count;
            }

            // After the cast the version byte is signed, so the error message shows codes above
            // 127 as negative numbers.
            byte ver = (byte) getValue(buffer, 210, 1);
            game.events = SaveVersion.fromCode(ver);
            if (game.events == null) {
                throw new IllegalStateException("Illegal savegame version: " + ver);
            }

            // Older versions lack the fields from offset 211 on. ORIGINAL and V1 mark the event
            // count as -1, and every version before V7 takes tick from the stone value read
            // at 78.
            switch (game.events) {
                case ORIGINAL:
                case V1:
                    game.eventCount = -1;
                    game.tick = game.stone;
                    break;
                case V2:
                    game.eventCount = getValue(buffer, 211, 4);
                    game.tick = game.stone;
                    break;
                case V3:
                case V4:
                case V5:
                case V6:
                    game.eventCount = getValue(buffer, 211, 4);
                    game.config.optionBits = getValue(buffer, 215, 1);
                    game.tick = game.stone;
                    break;
                case V7:
                case V8:
                    game.eventCount = getValue(buffer, 211, 4);
                    game.config.optionBits = getValue(buffer, 215, 1);
                    game.flagCount = getValue(buffer, 218, 2);
                    game.tick = getValue(buffer, 220, 2);
                    game.castleCount = getValue(buffer, 222, 2);
                    break;
                case V9: {
                    game.eventCount = getValue(buffer, 211, 4);
                    game.config.optionBits = getValue(buffer, 215, 1);
                    game.flagCount = getValue(buffer, 218, 2);
                    game.tick = getValue(buffer, 220, 2);
                    game.castleCount = getValue(buffer, 222, 2);
                    // The two UUID halves are read from offsets 224 and 232 in the buffer's byte
                    // order.
                    long v1 = buffer.getLong(224);
                    long v2 = buffer.getLong(232);
                    game.uuid = new UUID(v1, v2);
                    break;
                }
                default:
                    throw new IllegalStateException("Illegal savegame version: " + game.events.getCode());
            }
            for (int i = 0; i < game.units.length; i++) {
                // City records are 8628 bytes each, starting at offset 250; record i = 2 starts at
                // 17506. Four records end exactly at 250 + 4 * 8628 = 34762, the header size.
                game.units[i] = CityState.readCity(i, buffer, 250 + i * 8628);
            }

            // Callers coming through load stop here, with the stream positioned just past the
            // header.
            if (bareSavegame) return game;

            // tile data, read in chunks
            {
                // Eight tile bytes for each of the mapSize tiles at offset 38, one byte per int, read
                // in chunks of at most 38000 bytes. A count of zero still makes one zero-length read.
                int remaining = mapSize << 3;
                // Example: mapSize 16384 gives 131072 bytes, read as 38000, 38000, 38000 and then
                // 17072.
                int[] tiles = new int[remaining];
                // Extra data gets one zero-initialised int per tile.
                game.map.setExtraData(new int[mapSize]);
                int offset = 0;
                int chunk;
                do {
                    chunk = remaining;
                    if (remaining >= 38000) {
                        chunk = 38000;
                    }
                    // Each chunk arrives in a fresh buffer, so k counts from 0 and offset places
                    // the bytes within tiles.
                    buffer = readBuffer(in, chunk);
                    for (int k = 0; k < chunk; k++) {
                        tiles[offset + k] = getValue(buffer, k, 1);
                    }
                    offset += chunk;
                } while ((remaining -= chunk) != 0);
                game.map.setTileData(tiles);
            }

            // each table: a usage bitmap followed by the fixed-size records
            {
                // The four tables follow in a fixed order: 16-byte TileData records into regions,
                // 70-byte SerfState records into cities, 18-byte Building records into roads, then
                // 120-byte BuildingInventory records into buildings. A table is skipped entirely,
                // bitmap included, when its count is 0.
                int last = game.unitCount;
                if (--last >= 0) {
                    // The bitmap size rounds the count up to whole 32-bit words. Count 32 gives
                    // last 31 and 4 bytes; count 33 gives last 32 and 8 bytes.
                    int bitBytes = ((last >>> 5) << 2) + 4;
                    // Checked before reading, so an oversized count throws instead of indexing
                    // past mapData or regions.
                    checkTable(game.unitCount, game.regions.length, bitBytes, game.mapData.length);
                    buffer = readBuffer(in, bitBytes);
                    for (int k = 0; k < bitBytes; k++) {
                        game.mapData[k] = (byte) (getValue(buffer, k, 1));
                    }
                    int total = game.unitCount * 16;
                    int offset = 0;
                    TileData[] regions = game.regions;
                    int chunk;
                    do {
                        chunk = total;
                        // 38000 is 2375 records of 16 bytes, so no record is split between two
                        // chunk reads.
                        if (total >= 38000) {
                            chunk = 38000;
                        }
                        buffer = readBuffer(in, chunk);
                        for (int k = 0; k < chunk; k += 16) {
                            // (offset + k) / 16 gives the record index across chunks: table byte
                            // 38016 (offset 38000, k 16) is record 2376.
                            regions[(offset + k) / 16].read(buffer, k);
                        }
                        offset += chunk;
                    } while ((total -= chunk) != 0);
                }
            }

            // Runs on the TileData records once they are filled, before the serf-state table is
            // read.
            adjustUnitPaths(game);

            {
                int last = game.regionCount;
                if (--last >= 0) {
                    int bitBytes = ((last >>> 5) << 2) + 4;
                    checkTable(game.regionCount, game.cities.length, bitBytes, game.occupancy.length);
                    buffer = readBuffer(in, bitBytes);
                    for (int k = 0; k < bitBytes; k++) {
                        game.occupancy[k] = (byte) (getValue(buffer, k, 1));
                    }
                    int total = game.regionCount * 70;
                    int offset = 0;
                    SerfState[] cities = game.cities;
                    int chunk;
                    do {
                        chunk = total;
                        // 37940 is 542 records of 70 bytes, the largest such multiple not above
                        // 38000, so records stay whole.
                        if (total >= 37940) {
                            chunk = 37940;
                        }
                        buffer = readBuffer(in, chunk);
                        for (int k = 0; k < chunk; k += 70) {
                            cities[(offset + k) / 70].read(buffer, k);
                        }
                        offset += chunk;
                    } while ((total -= chunk) != 0);
                }
            }

            // Runs once the serf states are filled and before the Building table is read.
            scaleTileCosts(game);

            {
                int last = game.cityCount;
                if (--last >= 0) {
                    int bitBytes = ((last >>> 5) << 2) + 4;
                    checkTable(game.cityCount, game.roads.length, bitBytes, game.roadData.length);
                    buffer = readBuffer(in, bitBytes);
                    for (int k = 0; k < bitBytes; k++) {
                        game.roadData[k] = (byte) (getValue(buffer, k, 1));
                    }
                    int total = game.cityCount * 18;
                    int offset = 0;
                    Building[] roads = game.roads;
                    int chunk;
                    do {
                        chunk = total;
                        // 37998 is 2111 records of 18 bytes, keeping each record within one chunk.
                        if (total >= 37998) {
                            chunk = 37998;
                        }
                        buffer = readBuffer(in, chunk);
                        for (int k = 0; k < chunk; k += 18) {
                            roads[(offset + k) / 18].read(buffer, k);
                        }
                        offset += chunk;
                    } while ((total -= chunk) != 0);
                }
            }

            // Runs once the Building records are filled and before the inventory table is read.
            scaleBuildingValues(game);

            {
                int last = game.bridgeCount;
                if (--last >= 0) {
                    int bitBytes = ((last >>> 5) << 2) + 4;
                    checkTable(game.bridgeCount, game.buildings.length, bitBytes, game.buildingData.length);
                    buffer = readBuffer(in, bitBytes);
                    for (int k = 0; k < bitBytes; k++) {
                        game.buildingData[k] = (byte) (getValue(buffer, k, 1));
                    }
                    int total = game.bridgeCount * 120;
                    int offset = 0;
                    BuildingInventory[] buildings = game.buildings;
                    int chunk;
                    do {
                        chunk = total;
                        // 37920 is 316 records of 120 bytes, keeping each record within one chunk.
                        if (total >= 37920) {
                            chunk = 37920;
                        }
                        buffer = readBuffer(in, chunk);
                        for (int k = 0; k < chunk; k += 120) {
                            buildings[(offset + k) / 120].read(buffer, k);
                        }
                        offset += chunk;
                    } while ((total -= chunk) != 0);
                }
            }

            // upgrade data written by older savegame versions
            if (SaveVersion.isInRange(game.events, SaveVersion.V1, SaveVersion.V3)) {
                for (Building bld : game.roads) {
                    // Skips buildings with settings bit 5 set, broken buildings and negative
                    // damage. Castles and stocks are also left alone; every other building
                    // re-decodes its position from damage.
                    if (!BitOps.isBitSet(bld.settings, 5) && !bld.isBroken() && bld.damage >= 0) {
                        BuildingType type = bld.getType();
                        if (type == BuildingType.CASTLE || type == BuildingType.STOCK) continue;
                        bld.decodePosition(bld.damage);
                    }
                }
            }
            if (SaveVersion.isInRange(game.events, SaveVersion.V1, SaveVersion.V4)) {
                for (Building bld : game.roads) {
                    if (!BitOps.isBitSet(bld.settings, 5) && !bld.isBroken() && BitOps.isBitSet(bld.settings, 6)) {
                        // damage serves as an index into cities here. Out-of-range or null entries
                        // are skipped rather than failing the load.
                        if (bld.damage < 0 || bld.damage >= game.cities.length) {
                            continue;
                        }
                        SerfState state = game.cities[bld.damage];
                        if (state == null) {
                            continue;
                        }

                        BuildingType type = bld.getType();
                        // Each listed type ORs fixed bits into stockA, blocked or both on that
                        // serf state. Bits already set stay set, and unlisted types change
                        // nothing.
                        switch (type) {
                            case STONE_MINE:
                            case COAL_MINE:
                            case ORE_MINE:
                            case GOLD_MINE:
                                state.stockA |= 1;
                                break;
                            case GUARD_ROOM:
                            case WATCH_TOWER:
                            case GARRISON:
                                state.blocked |= 8;
                                break;
                            case ARMOURER:
                                state.stockA |= 4;
                                state.blocked |= 4;
                                break;
                            case TOOLMAKER:
                                state.stockA |= 2;
                                state.blocked |= 4;
                                break;
                            case STEEL_WORKER:
                                state.stockA |= 4;
                                state.blocked |= 2;
                                break;
                            case GOLDSMITH:
                                state.stockA |= 4;
                                state.blocked |= 1;
                                break;

                            case WINDMILL:
                                state.stockA |= 0x10;
                                break;
                            case BAKERY:
                                state.stockA |= 0x20;
                                break;

                            case FARMER_PIGS:
                                state.stockA |= 0x10;
                                break;
                            case BUTCHER:
                                state.stockA |= 8;
                                break;

                            case BOAT_YARD:
                                state.stockA |= 2;
                                break;

                            case SAWMILL:
                                state.blocked |= 0x20;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }


            if (SaveVersion.isInRange(game.events, SaveVersion.V1, SaveVersion.V5)) {
                for (Building bld : game.roads) {
                    if (bld.getType() == BuildingType.BOAT_YARD) {
                        // Unsigned shift of slot 1 by four bits: 0x30 becomes 0x03.
                        bld.slots[1] >>>= 4;
                    }
                }
                for (TileData d : game.regions) {
                    // Records carrying the old task constant are rewritten to the current one.
                    if (d.getKind() == SerflingTask.OLD_WRONG_KNIGHT_ATTACKING_DEFEAT) {
                        d.setKind(SerflingTask.KNIGHT_ATTACKING_DEFEAT);
                    }
                }
            }

            if (SaveVersion.isInRange(game.events, SaveVersion.V1, SaveVersion.V7)) {
                for (Building bld : game.roads) {
                    if (bld.getType() == BuildingType.CASTLE && !BitOps.isBitSet(bld.settings, 5)) {
                        // flags & 3 selects one of units 0 to 3.
                        CityState city = game.units[bld.flags & 3];
                        // Only cities with no assigned serf (value 0) are filled in.
                        if (city.assignedSerf == 0) {
                            // + binds tighter than &, so v is (owner + counter D) & counter A.
                            // Owner 10, D 5 and A 255 give 15.
                            int v = bld.owner + game.map.getCounterD() & game.map.getCounterA();
                            for (TileData d : game.regions) {
                                // The first matching record wins, and its size becomes the
                                // assigned serf.
                                if (d.getElementKind() == SerflingProfession.CARRIER_INVENTORY && (d.getTimer() == bld.owner || d.getTimer() == v)) {
                                    city.assignedSerf = d.size;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (SaveVersion.isInRange(game.events, SaveVersion.ORIGINAL, SaveVersion.V7)) {
                // Maps a high word to a one-element array so the count can be incremented in
                // place.
                Map<Integer, int[]> profCount = new HashMap<>();
                int remaining = game.unitCount;
                if (--remaining >= 0) {
                    // Walks unitCount bitmap bits, most significant bit first within each byte:
                    // index 0 is byte 0 bit 7, and index 9 is byte 1 bit 6. Only set bits visit a
                    // record.
                    for (int byteIndex = 0, bit = 7, index = 0; ; index++) {
                        if (BitOps.getBit(game.mapData[byteIndex], bit) != 0) {
                            var d = game.regions[index];
                            if (d.getElementKind() == SerflingProfession.NO_PROFESSION) {
                                int[] cnt = profCount.computeIfAbsent(d.getHighWord(), n -> new int[] { 0 });
                                cnt[0] += 1;
                            }
                        }
                        bit--;
                        if (bit < 0) {
                            bit = 7;
                            byteIndex++;
                        }
                        if (--remaining < 0) {
                            break;
                        }
                    }
                }
                remaining = game.bridgeCount;
                if (--remaining >= 0) {
                    for (int index = 0, bit = 7, byteIndex = 0; ; index++) {
                        if (BitOps.getBit(game.buildingData[byteIndex], bit) != 0) {
                            BuildingInventory bld = game.buildings[index];
                            // An inventory whose id matched no counted record gets 0, replacing
                            // the value read from the file.
                            int[] cnt = profCount.get(bld.buildingId);
                            if (cnt == null) {
                                cnt = new int[] { 0 };
                            }
                            bld.freeCount = cnt[0];
                        }
                        bit--;
                        if (bit < 0) {
                            bit = 7;
                            byteIndex++;
                        }
                        if (--remaining < 0) {
                            break;
                        }
                    }
                }
            }

            // Runs after all tables and the upgrade steps above, before the idle-path step below
            // reads tiles.
            RoadPlanner.planRoads(game.map);

            if (SaveVersion.isInRange(game.events, SaveVersion.V1, SaveVersion.V5)) {
                for (TileData d : game.regions) {
                    if (d.getKind() == SerflingTask.IDLING_PATH) {
                        Tile2 tile = game.map.getTileAt(d.getTimer());
                        if (BitOps.isBitSet(tile.getHighByte(), 7)) {
                            // When bit 7 is set, replaces the two low bits of the tile's high byte
                            // with flags & 3: 0x83 with flags 2 becomes 0x82.
                            tile.setHighByte(tile.getHighByte() & 0xFC | (d.flags & 3));
                        }
                    }
                }
            }

            {
                // update runs for each used inventory slot, in bitmap order, after every table and
                // upgrade step is in place.
                int remaining = game.bridgeCount;
                if (--remaining >= 0) {
                    for (int byteIndex = 0, index = 0, bit = 7; ; index++) {
                        if (BitOps.getBit(game.buildingData[byteIndex], bit) != 0) {
                            BuildingInventory bld = game.buildings[index];
                            bld.update(game);
                        }
                        bit--;
                        if (bit < 0) {
                            bit = 7;
                            byteIndex++;
                        }
                        if (--remaining < 0) {
                            break;
                        }
                    }
                }
            }
            return game;
        } finally {
            Assert.stateChangeOverride = false;
        }
    }

    /**
     * Throws when the record count exceeds the record array, or the bitmap bytes exceed its byte
     * array; equal sizes pass.
     */
    private static void checkTable(int count, int capacity, int bitBytes, int bitCapacity) {
        if (count > capacity || bitBytes > bitCapacity) {
            throw new IllegalStateException("Savegame table size not supported: " + count);
        }
    }

    /**
     * Delegates to read, so the task result is null for an empty or unset slot.
     */
    @Override
    public final Object call() {
        return this.read();
    }
}
