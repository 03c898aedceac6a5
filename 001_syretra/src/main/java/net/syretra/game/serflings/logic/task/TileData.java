package net.syretra.game.serflings.logic.task;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.syretra.game.serflings.BinaryRecord;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.archive.BufferCodec;
import net.syretra.game.serflings.logic.task.base.BuildingBuildingTask;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;

/** A record of fixed size that is read from and written to a byte buffer.
 *  Some fields are public; the others are changed through setters, which
 *  check that the element may be changed. */
public final class TileData extends BinaryRecord implements Serializable, Cloneable {
	/** The fixed record width in bytes. */
	private static final int SPACE = 16;

	/** Word at offset 8. */
	public int level;
	/** Word at offset 2. */
	private int score;
	/** Dword at offset 4; set to -1 on reset. */
	private int timer;
	/** Task code byte at offset 10. */
	private SerflingTask kind;
	/** Flag byte at offset 0. Bits 2 to 6 hold the element kind, bits 0 and 1
	 *  a sub index. */
	public int flags;
	/** Byte at offset 1. */
	public int tag;
	/** Byte at offset 11. */
	private int tagA;
	/** Byte at offset 12; low byte of the low word and of the dword. */
	private int lowA;
	/** Byte at offset 13; high byte of the low word. */
	private int lowB;
	/** Byte at offset 14; low byte of the high word. */
	private int highA;
	/** Byte at offset 15; high byte of the high word and of the dword. */
	private int highB;

	/** Element number; element zero may be reset but not changed. */
	public int size;

	/** The element number as the debug overlay reads it; the same as size, which never changes. */
	public final int id;

	public int auxCount;

	public final BuildingBuildingTask cursor;

	private SerflingProfession elementKind;
	private SerflingTask lastKind;

	/**
	 * The cursor receives this record before size is assigned.
	 */
	public TileData(int newSize) {
		super();
		this.cursor = new BuildingBuildingTask(this);
		this.size = newSize;
		this.id = newSize;
	}

	/**
	 * Only element zero may be reset; level and bytes 11 to 15 keep their values.
	 */
	public final void reset() {
		if (size != 0) {
			Assert.fail("Invalid reset on element unlike zero", false);
		}
		kind = SerflingTask.NONE;
		flags = 0;
		tag = 0;
		score = 0;
		timer = -1;
		// The flags were just cleared, so this always looks up type id 0.
		elementKind = SerflingProfession
				.findByTypeId(((flags & 0x007C) >>> 2));
	}

	private TileData copyTile() {
		try {
			// The copy shares its cursor, which still refers to the original record.
			return (TileData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final int getSize() {
		/* The record size is the same fixed value for all records. */
		return SPACE;
	}

	@Override
	public final void read(ByteBuffer b, int loc) {
		flags = BufferCodec.getValue(b, loc, 1);
		tag = BufferCodec.getValue(b, loc + 1, 1);
		score = BufferCodec.getValue(b, loc + 2, 2);
		timer = BufferCodec.getValue(b, loc + 4, 4);
		level = BufferCodec.getValue(b, loc + 8, 2);
		kind = SerflingTask.fromCode(BufferCodec.getValue(b, loc
				+ 10, 1));
		tagA = BufferCodec.getValue(b, loc + 11, 1);
		lowA = BufferCodec.getValue(b, loc + 12, 1);
		lowB = BufferCodec.getValue(b, loc + 13, 1);
		highA = BufferCodec.getValue(b, loc + 14, 1);
		highB = BufferCodec.getValue(b, loc + 15, 1);
		flags = BitOps.clearBit(flags, 7);
		// Mask 0x7C keeps bits 2 to 6, giving a type id from 0 to 31; flags 0x2D give (0x2D &
		// 0x7C) >>> 2 = 11.
		elementKind = SerflingProfession
				.findByTypeId(((flags & 0x007C) >>> 2));
		// Per-record working state is cleared whenever a new record is read in.
		auxCount = 0;
		lastKind = null;
	}

	@Override
	public final void write(ByteBuffer b, int loc) {
		BufferCodec.putValue(b, loc, 1, flags);
		BufferCodec.putValue(b, loc + 1, 1, tag);
		BufferCodec.putValue(b, loc + 2, 2, score);
		BufferCodec.putValue(b, loc + 4, 4, timer);
		BufferCodec.putValue(b, loc + 8, 2, level);
		// The kind must never be null here, so reset sets it to NONE rather than clearing it.
		BufferCodec.putValue(b, loc + 10, 1, kind.getCode());
		BufferCodec.putValue(b, loc + 11, 1, tagA);
		BufferCodec.putValue(b, loc + 12, 1, lowA);
		BufferCodec.putValue(b, loc + 13, 1, lowB);
		BufferCodec.putValue(b, loc + 14, 1, highA);
		BufferCodec.putValue(b, loc + 15, 1, highB);
	}

	private void checkMutable() {
		// Element zero takes a reset but no change; every setter that checks calls this first.
		if (size == 0) {
			Assert.fail("Invalid change on element zero", true);
		}
		Assert.checkStateChange();
	}

	public final SerflingProfession getElementKind() {
		return elementKind;
	}

	/** Stores the element kind in bits 2 to 6 of the flag byte. */
	public final void setElementKind(SerflingProfession transport) {
		checkMutable();
		elementKind = transport;
		// Mask 0x83 keeps bits 0, 1 and 7; type id 5 becomes 0x14, and type ids above 31 lose
		// their high bits.
		flags = ((flags & 0x83)
				| ((transport.getTypeId() << 2) & 0x7c));
	}

	/** Stores the sub index in bits 0 and 1 of the flag byte. */
	public final void setSubIndex(int index) {
		checkMutable();
		// Mask 0xFC keeps bits 2 to 7, and only the lowest two bits of index are kept, so 6 stores
		// 2.
		flags = ((flags & 0xfc) | (index & 0x3));
	}

	public final int getTimer() {
		return timer;
	}
	public final void setTimer(int value) {
		checkMutable();
		timer = value;
	}

	public final SerflingTask getKind() {
		return kind;
	}

	/** Same as getKind. */
	public final SerflingTask getState() {
		return getKind();
	}

	public final void setKind(SerflingTask value) {
		checkMutable();
		lastKind = value;
		kind = value;
	}

	public final int getTagA() {
		return tagA;
	}

	/** Stores the low byte of the given value. */
	public final void setTagA(int value) {
		writeTo(value, BitWidth.BYTE);
		checkMutable();
		tagA = (value & BitWidth.BYTE.getMask());
	}

	/** The first of the four bytes of {@link #getDword()}. */
	public final int getLowA() {
		return lowA;
	}

	/** The first of the four bytes of {@link #getDword()}. */
	public final void setLowA(int value) {
		writeTo(value, BitWidth.BYTE);
		checkMutable();
		lowA = (value & BitWidth.BYTE.getMask());
	}

	/** The second of the four bytes of {@link #getDword()}. */
	public final int getLowB() {
		return lowB;
	}

	/** The second of the four bytes of {@link #getDword()}. */
	public final void setLowB(int value) {
		writeTo(value, BitWidth.BYTE);
		checkMutable();
		lowB = (value & BitWidth.BYTE.getMask());
	}

	/** The third of the four bytes of {@link #getDword()}. */
	public final int getHighA() {
		return highA;
	}

	/** The third of the four bytes of {@link #getDword()}. */
	public final void setHighA(int extend) {
		writeTo(extend, BitWidth.BYTE);
		checkMutable();
		highA = (extend & BitWidth.BYTE.getMask());
	}

	/** Increments this byte by one and returns whether it overflowed. */
	public final boolean advanceHighA(int inc) {
		// The sum is masked before storing, so a full byte wraps to zero and true is returned.
		int ret = highA + 1;
		setHighA(ret & BitWidth.BYTE.getMask());
		if (ret > BitWidth.BYTE.getMask()) {
			return true;
		}
		return false;
	}

	/** The highest of the four bytes of {@link #getDword()}. */
	public final int getHighB() {
		return highB;
	}

	/** The highest of the four bytes of {@link #getDword()}. */
	public final void setHighB(int lock) {
		writeTo(lock, BitWidth.BYTE);
		checkMutable();
		highB = (lock & BitWidth.BYTE.getMask());
	}

	/** Increments this byte by one and returns whether it overflowed. */
	public final boolean advanceHighB(int inc) {
		int ret = highB + 1;
		setHighB(ret & BitWidth.BYTE.getMask());
		if (ret > BitWidth.BYTE.getMask()) {
			return true;
		}
		return false;
	}

	/** The word made of {@link #getLowA()} and {@link #getLowB()}. */
	public final int getLowWord() {
		return BitOps.fromBytesLittleEndian(new int[]{lowA, lowB});
	}

	public final void setLowWord(int addr) {
		writeTo(addr, BitWidth.WORD);
		checkMutable();
		int[] parts = BitOps.splitBytes(addr);
		lowA = parts[0];
		lowB = parts[1];
	}

	/** The dword made of all four bytes from offset 12 on. */
	public final int getDword() {
		return BitOps.fromBytesLittleEndian(lowA, lowB, highA, highB);
	}

	public final void setDword(int addr) {
		writeTo(addr, BitWidth.DWORD);
		checkMutable();
		// Bytes are assigned lowest first, matching the little-endian order in which getDword
		// rebuilds them.
		int[] parts = BitOps.splitBytes(addr);
		lowA = parts[0];
		lowB = parts[1];
		highA = parts[2];
		highB = parts[3];
	}

	/** The word made of {@link #getHighA()} and {@link #getHighB()}. */
	public final int getHighWord() {
		return BitOps.fromBytesLittleEndian(new int[]{highA, highB});
	}

	public final void setHighWord(int addr) {
		writeTo(addr, BitWidth.WORD);
		checkMutable();
		int[] parts = BitOps.splitBytes(addr);
		highA = parts[0];
		highB = parts[1];
	}

	public final int getScore() {
		return score;
	}

	public final void setScore(int points) {
		writeTo(points, BitWidth.WORD);
		checkMutable();
		score = (points & BitWidth.WORD.getMask());
	}

	/** Adds delta to the score word and returns whether it overflowed. */
	public final boolean addScore(int delta) {
		// With a 16-bit word, 0xFFF0 plus 0x20 stores 0x0010 and returns true; a negative result
		// wraps without returning true.
		int next = score + delta;
		setScore(next & BitWidth.WORD.getMask());
		if (next > BitWidth.WORD.getMask()) {
			return true;
		}
		return false;
	}

	/** Subtracts delta from the score word and returns whether it went below zero. */
	public final boolean subtractScore(int delta) {
    // Going below zero wraps, so 3 minus 5 stores 0xFFFE and returns true.
    int next = score - delta;
    setScore(next & BitWidth.WORD.getMask());
    if (next < 0) {
      return true;
    }
    return false;
  }

	/** Returns a shallow copy. */
	@Override
	public final Object clone() {
		return copyTile();
	}

	// Names the callers use for the members above. SerflingTasks numbers the state bytes from 11 as
	// LowB (the carried good, also getCargoType), LowC, LowD and LowE (the walking direction, also the
	// target code), so these name bytes 12, 13 and 14.
	public final int getPosition() { return timer; }
	public final int getCounter() { return score; }
	public final int getLowE() { return highA; }
	public final int getTargetCode() { return highA; }
	public final int getLowD() { return lowB; }
	public final int getLowC() { return lowA; }
	public final int getFlagIndex() { return getLowWord(); }
	public final int getCargoType() { return tagA; }
	public final int getCounterByte0() { return lowA; }
	public final int getCounterByte1() { return lowB; }
	public final int getCounterByte2() { return highA; }
	public final int getCounterByte3() { return highB; }
	public final SerflingTask getTask() { return kind; }
	public final void setPosition(int value) { setTimer(value); }
	public final void setCounter(int value) { setScore(value); }
	public final void setLowE(int value) { setHighA(value); }
	public final void setLowD(int value) { setLowB(value); }
	public final void setLowC(int value) { setLowA(value); }
	/** An idling carrier's flag fills all four bytes from 12 on: the save scales them as one number. */
	public final void setFlagIndex(int value) { setDword(value); }
	public final void setOwner(int value) { setSubIndex(value); }
	public final void setInventoryIndex(int value) { setDword(value); }
	public final void setCounterByte0(int value) { setLowA(value); }
	public final void setCounterByte1(int value) { setLowB(value); }
	public final void setCounterByte2(int value) { setHighA(value); }
	public final void setCounterByte3(int value) { setHighB(value); }
	public final void setTask(SerflingTask value) { setKind(value); }
	public final void setProfession(SerflingProfession value) { setElementKind(value); }
	public final void writeRegion(ByteBuffer b, int loc) { write(b, loc); }
	public final void addLowE(int value) { advanceHighA(value); }
	public final void addTimer(int value) { advanceHighB(value); }
}
