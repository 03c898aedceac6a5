/*
 * Holds the state of one unit as a fixed 500-byte record in a ByteBuffer. Every serialized field
 * has a fixed byte offset and width. read and write walk the same layout in the same order, using
 * the same offsets and widths, and the fields fill bytes 0 to 499 with no gaps, which is why
 * getSize returns 500. clone gives a deep copy whose arrays are not shared with the source, so a
 * copy can be changed or read into without touching the original.
 */
package net.syretra.game.serflings;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.syretra.game.serflings.archive.BufferCodec;
import net.syretra.game.serflings.logic.goods.Good;

/**
 * Fields are declared in layout order, and each array is sized to the exact number of slots that
 * the layout reserves for it.
 */
public final class SerfState extends BinaryRecord implements Serializable, Cloneable {
    /**
     * unitType and unitSubtype take bytes 0 and 1, one byte each.
     */
    public int unitType;
    public int unitSubtype;
    /**
     * posX through ticks are nine two-byte values packed from byte 2 to byte 19.
     */
    private int posX;
    private int posY;
    private int speedX;
    private int speedY;
    private int heightOffset;
    private int progress;
    private int cargo;
    private int lifeTime;
    private int ticks;
    /**
     * The layout reserves exactly bytes 20 and 21 for timers, one byte per entry; another length
     * would no longer fit before colors starts at 22.
     */
    private int[] timers = new int[2];
    /**
     * A fresh object starts with four 0xFF bytes, which read then overwrites with bytes 22 to 25.
     */
    public int[] colors = { 0xFF, 0xFF, 0xFF, 0xFF };
    /**
     * stateFlags is a four-byte value at bytes 26 to 29.
     */
    private int stateFlags;
    private int[] counters = new int[2];
    /**
     * experience is four bytes at 32, right after the two one-byte counters at 30 and 31.
     */
    public int experience;
    /**
     * slots covers ten one-byte entries, bytes 36 to 45.
     */
    private int[] slots = new int[10];
    /**
     * The -1 only holds for an object that has never been read, because read replaces it with the
     * two-byte value at offset 46.
     */
    public int targetIndex = -1;
    private int sequence;
    /**
     * queue spans twelve one-byte entries, bytes 50 to 61, and sits between sequence at 48 and
     * rotation at 62.
     */
    private int[] queue = new int[12];
    private int rotation;
    private int phase;
    /**
     * offsets takes four one-byte entries at bytes 66 to 69.
     */
    private int[] offsets = new int[4];
    public int fieldCount;
    public int fieldLevel;
    private int hitPoints;
    private int armour;
    private int damage;
    public int rangeValue;
    /**
     * spawnDelay is two bytes at 82, spawnCounter four bytes at 84, the four vectors bytes follow
     * at 88 to 91, and totalTime takes four bytes at 92.
     */
    private int spawnDelay;
    private int spawnCounter;
    private int[] vectors = new int[4];
    private int totalTime;
    /**
     * Bytes 96 to 105 hold ten single-byte fields, from unitMode to flagBits, in declaration
     * order.
     */
    private int unitMode;
    private int unitState;
    public int shapeIndex;
    public int jobCode;
    public int jobStep;
    /**
     * A fresh object starts at 8; read replaces this with the single byte at offset 101.
     */
    public int jobLimit = 8;
    private int targetKind;
    private int targetCount;
    private int priority;
    private int flagBits;
    private int homeX;
    private int homeY;
    /**
     * routeSteps takes two one-byte entries at 110 and 111, between homeY and waitTicks.
     */
    private int[] routeSteps = new int[2];
    private int waitTicks;
    private int waitLimit;
    /**
     * routeX and routeEndX are the only arrays stored with two bytes per entry: routeX spans bytes
     * 116 to 119 and routeEndX spans 124 to 127.
     */
    private int[] routeX = new int[2];
    private int routeY;
    private int routeLength;
    private int[] routeEndX = new int[2];
    private int routeEndY;
    /**
     * routeCost is four bytes at 130 to 133 and closes the route block.
     */
    private int routeCost;
    /**
     * The mine block runs from byte 134 to 157 and mixes one-, two- and four-byte values with
     * short one-byte arrays.
     */
    private int mineFlag;
    private int minePhase;
    private int mineTimer;
    private int mineLimit;
    private int[] mineSlots = new int[2];
    private int mineStock;
    private int mineRate;
    /**
     * mineTotal is the only four-byte value in the mine block, at 146 to 149.
     */
    private int mineTotal;
    private int[] mineHistory = new int[4];
    private int mineBonus;
    private int[] mineQueue = new int[2];
    /**
     * The build block runs from 158 to 193; after buildTimer, two-byte values alternate with
     * four-byte arrays.
     */
    private int buildX;
    private int buildY;
    private int[] buildSlots = new int[2];
    private int buildTimer;
    private int[] buildHistory = new int[4];
    public int buildCost;
    private int[] buildCosts = new int[4];
    public int buildStage;
    private int[] buildStages = new int[4];
    public int buildLimit;
    private int[] buildFlags = new int[4];
    public int buildDelay;
    private int[] buildQueue = new int[4];
    /**
     * The attack block takes bytes 194 to 207: two two-byte values, each followed by four one-byte
     * entries, then attackTimer.
     */
    public int attackPower;
    private int[] attackSlots = new int[4];
    public int attackRange;
    private int[] attackHistory = new int[4];
    private int attackTimer;
    /**
     * The guard fields take bytes 208 to 213.
     */
    private int guardFlag;
    private int guardPhase;
    private int guardTimer;
    private int guardLimit;
    /**
     * Starts as Good.TRUNK; on disk it is the two-byte id at offset 214 from getGoodId, and read
     * turns it back into a Good through Good.findById.
     */
    public Good terrainType = Good.TRUNK;
    private int terrainX;
    private int terrainTotal;
    /**
     * terrainMap is the largest block: 204 one-byte entries at bytes 222 to 425, so scoreTotal
     * starts at 426.
     */
    private int[] terrainMap = new int[204];
    /**
     * The score block takes bytes 426 to 437.
     */
    private int scoreTotal;
    private int scoreDelta;
    private int[] scoreHistory = new int[4];
    private int scoreBonus;
    /**
     * The map block takes bytes 438 to 479; mapRoutes alone covers 30 bytes, 450 to 479.
     */
    public int mapIndex;
    private int mapWidth;
    private int mapHeight;
    private int[] mapFlags = new int[4];
    private int mapCount;
    private int[] mapRoutes = new int[30];
    /**
     * The sound block takes bytes 480 to 499, and soundBuffer's 16 bytes end the record exactly at
     * 500.
     */
    private int soundId;
    private int soundVolume;
    private int[] soundBuffer = new int[16];

    /**
     * animFrame is not part of the record: read leaves it as it was and write does not store it,
     * while clone copies its value.
     */
    public int animFrame = 0;

    /** @brief Глубокая копия: массивы копируются отдельно. */
    private SerfState copyDeep() {
        SerfState cloned;
        // SerfState implements Cloneable, so Object.clone does not throw here; the catch only
        // satisfies the checked exception.
        try {
            cloned = (SerfState)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        final SerfState copy = cloned;

        // Each array gets its own clone. An array field added to the class needs a matching line
        // here, or copies will share it.
        copy.timers = (int[])this.timers.clone();
        copy.colors = (int[])this.colors.clone();
        copy.counters = (int[])this.counters.clone();
        copy.slots = (int[])this.slots.clone();
        copy.queue = (int[])this.queue.clone();
        copy.offsets = (int[])this.offsets.clone();
        copy.vectors = (int[])this.vectors.clone();
        copy.routeSteps = (int[])this.routeSteps.clone();
        copy.routeX = (int[])this.routeX.clone();
        copy.routeEndX = (int[])this.routeEndX.clone();
        copy.mineSlots = (int[])this.mineSlots.clone();
        copy.mineHistory = (int[])this.mineHistory.clone();
        copy.mineQueue = (int[])this.mineQueue.clone();
        copy.buildSlots = (int[])this.buildSlots.clone();
        copy.buildHistory = (int[])this.buildHistory.clone();
        copy.buildCosts = (int[])this.buildCosts.clone();
        copy.buildStages = (int[])this.buildStages.clone();
        copy.buildFlags = (int[])this.buildFlags.clone();
        copy.buildQueue = (int[])this.buildQueue.clone();
        copy.attackSlots = (int[])this.attackSlots.clone();
        copy.attackHistory = (int[])this.attackHistory.clone();
        copy.terrainMap = (int[])this.terrainMap.clone();
        copy.scoreHistory = (int[])this.scoreHistory.clone();
        copy.mapFlags = (int[])this.mapFlags.clone();
        copy.mapRoutes = (int[])this.mapRoutes.clone();
        copy.soundBuffer = (int[])this.soundBuffer.clone();

        return copy;
    }

    /** @brief Размер записи в байтах. */
    @Override
    public final int getSize() {
        // 500 is where the last field ends: soundBuffer starts at 484 and holds 16 one-byte
        // entries.
        return 500;
    }

    @Override
    public final void read(final ByteBuffer buffer, final int pos) {
        // Each field is read at pos plus its fixed offset with its width in bytes; for a record at
        // pos 1000, unitSubtype comes from byte 1001 and soundBuffer from bytes 1484 to 1499.
        this.unitType = BufferCodec.getValue(buffer, pos + 0, 1);
        this.unitSubtype = BufferCodec.getValue(buffer, pos + 1, 1);
        this.posX = BufferCodec.getValue(buffer, pos + 2, 2);
        this.posY = BufferCodec.getValue(buffer, pos + 4, 2);
        this.speedX = BufferCodec.getValue(buffer, pos + 6, 2);
        this.speedY = BufferCodec.getValue(buffer, pos + 8, 2);
        this.heightOffset = BufferCodec.getValue(buffer, pos + 10, 2);
        this.progress = BufferCodec.getValue(buffer, pos + 12, 2);
        this.cargo = BufferCodec.getValue(buffer, pos + 14, 2);
        this.lifeTime = BufferCodec.getValue(buffer, pos + 16, 2);
        this.ticks = BufferCodec.getValue(buffer, pos + 18, 2);
        // Array fields are passed as they are and never reassigned, so each keeps its identity and
        // its declared length through a read.
        BufferCodec.getValues(this.timers, buffer, pos + 20, 1);
        BufferCodec.getValues(this.colors, buffer, pos + 22, 1);
        this.stateFlags = BufferCodec.getValue(buffer, pos + 26, 4);
        BufferCodec.getValues(this.counters, buffer, pos + 30, 1);
        this.experience = BufferCodec.getValue(buffer, pos + 32, 4);
        BufferCodec.getValues(this.slots, buffer, pos + 36, 1);
        this.targetIndex = BufferCodec.getValue(buffer, pos + 46, 2);
        this.sequence = BufferCodec.getValue(buffer, pos + 48, 2);
        BufferCodec.getValues(this.queue, buffer, pos + 50, 1);
        this.rotation = BufferCodec.getValue(buffer, pos + 62, 2);
        this.phase = BufferCodec.getValue(buffer, pos + 64, 2);
        BufferCodec.getValues(this.offsets, buffer, pos + 66, 1);
        this.fieldCount = BufferCodec.getValue(buffer, pos + 70, 2);
        this.fieldLevel = BufferCodec.getValue(buffer, pos + 72, 2);
        this.hitPoints = BufferCodec.getValue(buffer, pos + 74, 2);
        this.armour = BufferCodec.getValue(buffer, pos + 76, 2);
        this.damage = BufferCodec.getValue(buffer, pos + 78, 2);
        this.rangeValue = BufferCodec.getValue(buffer, pos + 80, 2);
        this.spawnDelay = BufferCodec.getValue(buffer, pos + 82, 2);
        this.spawnCounter = BufferCodec.getValue(buffer, pos + 84, 4);
        BufferCodec.getValues(this.vectors, buffer, pos + 88, 1);
        this.totalTime = BufferCodec.getValue(buffer, pos + 92, 4);
        this.unitMode = BufferCodec.getValue(buffer, pos + 96, 1);
        this.unitState = BufferCodec.getValue(buffer, pos + 97, 1);
        this.shapeIndex = BufferCodec.getValue(buffer, pos + 98, 1);
        this.jobCode = BufferCodec.getValue(buffer, pos + 99, 1);
        this.jobStep = BufferCodec.getValue(buffer, pos + 100, 1);
        this.jobLimit = BufferCodec.getValue(buffer, pos + 101, 1);
        this.targetKind = BufferCodec.getValue(buffer, pos + 102, 1);
        this.targetCount = BufferCodec.getValue(buffer, pos + 103, 1);
        this.priority = BufferCodec.getValue(buffer, pos + 104, 1);
        this.flagBits = BufferCodec.getValue(buffer, pos + 105, 1);
        this.homeX = BufferCodec.getValue(buffer, pos + 106, 2);
        this.homeY = BufferCodec.getValue(buffer, pos + 108, 2);
        BufferCodec.getValues(this.routeSteps, buffer, pos + 110, 1);
        this.waitTicks = BufferCodec.getValue(buffer, pos + 112, 2);
        this.waitLimit = BufferCodec.getValue(buffer, pos + 114, 2);
        // routeX is read with width 2, so its two entries take four bytes and routeY starts at
        // 120, not 118.
        BufferCodec.getValues(this.routeX, buffer, pos + 116, 2);
        this.routeY = BufferCodec.getValue(buffer, pos + 120, 2);
        this.routeLength = BufferCodec.getValue(buffer, pos + 122, 2);
        BufferCodec.getValues(this.routeEndX, buffer, pos + 124, 2);
        this.routeEndY = BufferCodec.getValue(buffer, pos + 128, 2);
        this.routeCost = BufferCodec.getValue(buffer, pos + 130, 4);
        this.mineFlag = BufferCodec.getValue(buffer, pos + 134, 1);
        this.minePhase = BufferCodec.getValue(buffer, pos + 135, 1);
        this.mineTimer = BufferCodec.getValue(buffer, pos + 136, 2);
        this.mineLimit = BufferCodec.getValue(buffer, pos + 138, 2);
        BufferCodec.getValues(this.mineSlots, buffer, pos + 140, 1);
        this.mineStock = BufferCodec.getValue(buffer, pos + 142, 2);
        this.mineRate = BufferCodec.getValue(buffer, pos + 144, 2);
        this.mineTotal = BufferCodec.getValue(buffer, pos + 146, 4);
        BufferCodec.getValues(this.mineHistory, buffer, pos + 150, 1);
        this.mineBonus = BufferCodec.getValue(buffer, pos + 154, 2);
        BufferCodec.getValues(this.mineQueue, buffer, pos + 156, 1);
        this.buildX = BufferCodec.getValue(buffer, pos + 158, 2);
        this.buildY = BufferCodec.getValue(buffer, pos + 160, 2);
        BufferCodec.getValues(this.buildSlots, buffer, pos + 162, 1);
        this.buildTimer = BufferCodec.getValue(buffer, pos + 164, 2);
        BufferCodec.getValues(this.buildHistory, buffer, pos + 166, 1);
        this.buildCost = BufferCodec.getValue(buffer, pos + 170, 2);
        BufferCodec.getValues(this.buildCosts, buffer, pos + 172, 1);
        this.buildStage = BufferCodec.getValue(buffer, pos + 176, 2);
        BufferCodec.getValues(this.buildStages, buffer, pos + 178, 1);
        this.buildLimit = BufferCodec.getValue(buffer, pos + 182, 2);
        BufferCodec.getValues(this.buildFlags, buffer, pos + 184, 1);
        this.buildDelay = BufferCodec.getValue(buffer, pos + 188, 2);
        BufferCodec.getValues(this.buildQueue, buffer, pos + 190, 1);
        this.attackPower = BufferCodec.getValue(buffer, pos + 194, 2);
        BufferCodec.getValues(this.attackSlots, buffer, pos + 196, 1);
        this.attackRange = BufferCodec.getValue(buffer, pos + 200, 2);
        BufferCodec.getValues(this.attackHistory, buffer, pos + 202, 1);
        this.attackTimer = BufferCodec.getValue(buffer, pos + 206, 2);
        this.guardFlag = BufferCodec.getValue(buffer, pos + 208, 1);
        this.guardPhase = BufferCodec.getValue(buffer, pos + 209, 1);
        this.guardTimer = BufferCodec.getValue(buffer, pos + 210, 2);
        this.guardLimit = BufferCodec.getValue(buffer, pos + 212, 2);
        // The id stored at 214 becomes a Good again here; this is the only field that read
        // converts instead of storing the raw value.
        this.terrainType = Good.findById(BufferCodec.getValue(buffer, pos + 214, 2));
        this.terrainX = BufferCodec.getValue(buffer, pos + 216, 2);
        this.terrainTotal = BufferCodec.getValue(buffer, pos + 218, 4);
        // terrainMap fills 204 bytes from offset 222, so the next read starts at 426.
        BufferCodec.getValues(this.terrainMap, buffer, pos + 222, 1);
        this.scoreTotal = BufferCodec.getValue(buffer, pos + 426, 4);
        this.scoreDelta = BufferCodec.getValue(buffer, pos + 430, 2);
        BufferCodec.getValues(this.scoreHistory, buffer, pos + 432, 1);
        this.scoreBonus = BufferCodec.getValue(buffer, pos + 436, 2);
        this.mapIndex = BufferCodec.getValue(buffer, pos + 438, 2);
        this.mapWidth = BufferCodec.getValue(buffer, pos + 440, 2);
        this.mapHeight = BufferCodec.getValue(buffer, pos + 442, 2);
        BufferCodec.getValues(this.mapFlags, buffer, pos + 444, 1);
        this.mapCount = BufferCodec.getValue(buffer, pos + 448, 2);
        BufferCodec.getValues(this.mapRoutes, buffer, pos + 450, 1);
        this.soundId = BufferCodec.getValue(buffer, pos + 480, 2);
        this.soundVolume = BufferCodec.getValue(buffer, pos + 482, 2);
        BufferCodec.getValues(this.soundBuffer, buffer, pos + 484, 1);
    }

    @Override
    public final void write(final ByteBuffer buffer, final int pos) {
        // write mirrors read line for line, so a change to any offset or width has to be made in
        // read, write and getSize together, or every later field shifts.
        BufferCodec.putValue(buffer, pos + 0, 1, this.unitType);
        BufferCodec.putValue(buffer, pos + 1, 1, this.unitSubtype);
        BufferCodec.putValue(buffer, pos + 2, 2, this.posX);
        BufferCodec.putValue(buffer, pos + 4, 2, this.posY);
        BufferCodec.putValue(buffer, pos + 6, 2, this.speedX);
        BufferCodec.putValue(buffer, pos + 8, 2, this.speedY);
        BufferCodec.putValue(buffer, pos + 10, 2, this.heightOffset);
        BufferCodec.putValue(buffer, pos + 12, 2, this.progress);
        BufferCodec.putValue(buffer, pos + 14, 2, this.cargo);
        BufferCodec.putValue(buffer, pos + 16, 2, this.lifeTime);
        BufferCodec.putValue(buffer, pos + 18, 2, this.ticks);
        BufferCodec.putValues(buffer, pos + 20, 1, this.timers);
        BufferCodec.putValues(buffer, pos + 22, 1, this.colors);
        BufferCodec.putValue(buffer, pos + 26, 4, this.stateFlags);
        BufferCodec.putValues(buffer, pos + 30, 1, this.counters);
        BufferCodec.putValue(buffer, pos + 32, 4, this.experience);
        BufferCodec.putValues(buffer, pos + 36, 1, this.slots);
        BufferCodec.putValue(buffer, pos + 46, 2, this.targetIndex);
        BufferCodec.putValue(buffer, pos + 48, 2, this.sequence);
        BufferCodec.putValues(buffer, pos + 50, 1, this.queue);
        BufferCodec.putValue(buffer, pos + 62, 2, this.rotation);
        BufferCodec.putValue(buffer, pos + 64, 2, this.phase);
        BufferCodec.putValues(buffer, pos + 66, 1, this.offsets);
        BufferCodec.putValue(buffer, pos + 70, 2, this.fieldCount);
        BufferCodec.putValue(buffer, pos + 72, 2, this.fieldLevel);
        BufferCodec.putValue(buffer, pos + 74, 2, this.hitPoints);
        BufferCodec.putValue(buffer, pos + 76, 2, this.armour);
        BufferCodec.putValue(buffer, pos + 78, 2, this.damage);
        BufferCodec.putValue(buffer, pos + 80, 2, this.rangeValue);
        BufferCodec.putValue(buffer, pos + 82, 2, this.spawnDelay);
        BufferCodec.putValue(buffer, pos + 84, 4, this.spawnCounter);
        BufferCodec.putValues(buffer, pos + 88, 1, this.vectors);
        BufferCodec.putValue(buffer, pos + 92, 4, this.totalTime);
        BufferCodec.putValue(buffer, pos + 96, 1, this.unitMode);
        BufferCodec.putValue(buffer, pos + 97, 1, this.unitState);
        BufferCodec.putValue(buffer, pos + 98, 1, this.shapeIndex);
        BufferCodec.putValue(buffer, pos + 99, 1, this.jobCode);
        BufferCodec.putValue(buffer, pos + 100, 1, this.jobStep);
        BufferCodec.putValue(buffer, pos + 101, 1, this.jobLimit);
        BufferCodec.putValue(buffer, pos + 102, 1, this.targetKind);
        BufferCodec.putValue(buffer, pos + 103, 1, this.targetCount);
        BufferCodec.putValue(buffer, pos + 104, 1, this.priority);
        BufferCodec.putValue(buffer, pos + 105, 1, this.flagBits);
        BufferCodec.putValue(buffer, pos + 106, 2, this.homeX);
        BufferCodec.putValue(buffer, pos + 108, 2, this.homeY);
        BufferCodec.putValues(buffer, pos + 110, 1, this.routeSteps);
        BufferCodec.putValue(buffer, pos + 112, 2, this.waitTicks);
        BufferCodec.putValue(buffer, pos + 114, 2, this.waitLimit);
        // Same width 2 as in read, so routeX again covers bytes 116 to 119.
        BufferCodec.putValues(buffer, pos + 116, 2, this.routeX);
        BufferCodec.putValue(buffer, pos + 120, 2, this.routeY);
        BufferCodec.putValue(buffer, pos + 122, 2, this.routeLength);
        BufferCodec.putValues(buffer, pos + 124, 2, this.routeEndX);
        BufferCodec.putValue(buffer, pos + 128, 2, this.routeEndY);
        BufferCodec.putValue(buffer, pos + 130, 4, this.routeCost);
        BufferCodec.putValue(buffer, pos + 134, 1, this.mineFlag);
        BufferCodec.putValue(buffer, pos + 135, 1, this.minePhase);
        BufferCodec.putValue(buffer, pos + 136, 2, this.mineTimer);
        BufferCodec.putValue(buffer, pos + 138, 2, this.mineLimit);
        BufferCodec.putValues(buffer, pos + 140, 1, this.mineSlots);
        BufferCodec.putValue(buffer, pos + 142, 2, this.mineStock);
        BufferCodec.putValue(buffer, pos + 144, 2, this.mineRate);
        BufferCodec.putValue(buffer, pos + 146, 4, this.mineTotal);
        BufferCodec.putValues(buffer, pos + 150, 1, this.mineHistory);
        BufferCodec.putValue(buffer, pos + 154, 2, this.mineBonus);
        BufferCodec.putValues(buffer, pos + 156, 1, this.mineQueue);
        BufferCodec.putValue(buffer, pos + 158, 2, this.buildX);
        BufferCodec.putValue(buffer, pos + 160, 2, this.buildY);
        BufferCodec.putValues(buffer, pos + 162, 1, this.buildSlots);
        BufferCodec.putValue(buffer, pos + 164, 2, this.buildTimer);
        BufferCodec.putValues(buffer, pos + 166, 1, this.buildHistory);
        BufferCodec.putValue(buffer, pos + 170, 2, this.buildCost);
        BufferCodec.putValues(buffer, pos + 172, 1, this.buildCosts);
        BufferCodec.putValue(buffer, pos + 176, 2, this.buildStage);
        BufferCodec.putValues(buffer, pos + 178, 1, this.buildStages);
        BufferCodec.putValue(buffer, pos + 182, 2, this.buildLimit);
        BufferCodec.putValues(buffer, pos + 184, 1, this.buildFlags);
        BufferCodec.putValue(buffer, pos + 188, 2, this.buildDelay);
        BufferCodec.putValues(buffer, pos + 190, 1, this.buildQueue);
        BufferCodec.putValue(buffer, pos + 194, 2, this.attackPower);
        BufferCodec.putValues(buffer, pos + 196, 1, this.attackSlots);
        BufferCodec.putValue(buffer, pos + 200, 2, this.attackRange);
        BufferCodec.putValues(buffer, pos + 202, 1, this.attackHistory);
        BufferCodec.putValue(buffer, pos + 206, 2, this.attackTimer);
        BufferCodec.putValue(buffer, pos + 208, 1, this.guardFlag);
        BufferCodec.putValue(buffer, pos + 209, 1, this.guardPhase);
        BufferCodec.putValue(buffer, pos + 210, 2, this.guardTimer);
        BufferCodec.putValue(buffer, pos + 212, 2, this.guardLimit);
        // terrainType is stored as its id from getGoodId, which is the value read passes to
        // Good.findById.
        BufferCodec.putValue(buffer, pos + 214, 2, this.terrainType.getGoodId());
        BufferCodec.putValue(buffer, pos + 216, 2, this.terrainX);
        BufferCodec.putValue(buffer, pos + 218, 4, this.terrainTotal);
        BufferCodec.putValues(buffer, pos + 222, 1, this.terrainMap);
        BufferCodec.putValue(buffer, pos + 426, 4, this.scoreTotal);
        BufferCodec.putValue(buffer, pos + 430, 2, this.scoreDelta);
        BufferCodec.putValues(buffer, pos + 432, 1, this.scoreHistory);
        BufferCodec.putValue(buffer, pos + 436, 2, this.scoreBonus);
        BufferCodec.putValue(buffer, pos + 438, 2, this.mapIndex);
        BufferCodec.putValue(buffer, pos + 440, 2, this.mapWidth);
        BufferCodec.putValue(buffer, pos + 442, 2, this.mapHeight);
        BufferCodec.putValues(buffer, pos + 444, 1, this.mapFlags);
        BufferCodec.putValue(buffer, pos + 448, 2, this.mapCount);
        BufferCodec.putValues(buffer, pos + 450, 1, this.mapRoutes);
        BufferCodec.putValue(buffer, pos + 480, 2, this.soundId);
        BufferCodec.putValue(buffer, pos + 482, 2, this.soundVolume);
        // soundBuffer is the last block, ending at byte 499 of the record.
        BufferCodec.putValues(buffer, pos + 484, 1, this.soundBuffer);
    }

    @Override
    public final Object clone() {
        // clone goes through copyDeep, so the result shares no array with this object.
        return copyDeep();
    }
}
