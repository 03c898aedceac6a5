/*
 * Maintains the path network on a tile grid where a tile's position is ((y << shift) + x) * 4.
 * Bits 0 to 5 of a tile's flags mark path directions, and bit 7 marks the tile where a segment
 * ends. findRoute adds paths at a marked tile through extendPath, and buildPath splits a segment
 * at a tile; both trace the two halves with tracePath and link each half to the tile's record in
 * state.cities through connectPath. advanceSerf uses followPath to test that two paths on a tile
 * reach a FLAG object, then removes both with claimPath, which clears the link bits of the far-end
 * records. Serfs on a tile are found through its stone count, an index into state.regions.
 */
package net.syretra.game.serflings.map;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.pathfinding.Region;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.view.CountRecord;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

public final class PathTools {

	/**
	 * Maximum serf count per segment, indexed by the capacity class in bits 4 to 6 of a cargo slot
	 * (capacityFor result >>> 4); connectPath lowers it by one when the slot's bit 7 is set.
	 * Example: class 0x40 gives limits[4] = 6.
	 */
	public static final int[] limits = new int[]{1, 2, 3, 4, 6, 8, 11, 15};

	public static void advanceSerf(GameContext ctx, int x, int y) {

		GameState state = ctx.state;
		int flags;
		int z;
		int i;
		int result;

		net.syretra.game.serflings.SerfState[] srfs = ctx.players;
		// Bit 4 of unitType is set on the first two player records on every call, before the tile
		// is examined, so it stays set even when no path is removed.
		srfs[0].unitType = BitOps.setBit(srfs[0].unitType,  4);
		srfs[1].unitType = BitOps.setBit(srfs[1].unitType, 4);

		// Shifting the row by the map shift and adding x gives the tile index; doubling twice
		// multiplies it by four, the stride between tiles, so x = 3 and y = 0 give position 12.
		int pos = (y << state.map.getShift()) + x;
		pos += pos;
		pos += pos;

		// both path ends of the tile have to lead to a flag
		flags = state.map.getTileAt(pos).getFlags() & 0x3f;
		if (flags == 0) {
			result = -1;
		} else {
			int first;
			// flags is non-zero here, so both scans stop within bits 0 to 5: the first finds the
			// lowest path direction, the second counts down from 5 to the highest.
			for (first = 0; BitOps.getBit(flags, first) == 0; first++) {}
			int last;
			for (last = 5; BitOps.getBit(flags, last) == 0; last = IntOps.withLowByte(last, IntOps.lowByte(last) - 1)) {}
			// A tile with a single path fails, because its lowest and highest bits are equal. A
			// tile also fails when either path reaches a dead end before it meets an object coded
			// FLAG.
			result = last == first ? -1
					: followPath(state.map, pos, first) < 0 ? -1
					: followPath(state.map, pos, last) < 0 ? -1 : 0;
		}

		if (result < 0) {
			// On failure a player slot is reset only when its unitType bit 0 is clear and its
			// unitSubtype bit 7 is set.
			if ((BitOps.getBit(srfs[0].unitType, 0) == 0) &&
				(BitOps.getBit(srfs[0].unitSubtype, 7) != 0)) {
				GameContext.resetSlot(srfs, srfs[0]);
			}

			if ((BitOps.getBit(srfs[1].unitType, 0) == 0) &&
				(BitOps.getBit(srfs[1].unitSubtype, 7) != 0)) {
				GameContext.resetSlot(srfs, srfs[1]);
			}

			return;
		}

		flags = state.map.getTileAt(pos).getFlags() & 0x3f;
		// z is the next set bit above the lowest; with three or more path bits set it is not the
		// highest bit tested above.
		for (i = 0; BitOps.getBit(flags, i) == 0; i++) {}
		z = i;
		z++;
		for (; BitOps.getBit(flags, z) == 0; z++) {}

		// When the second direction is UP_LEFT and the UP bit is also set, UP is removed instead.
		if (z == Direction.UP_LEFT.getIndex() && (BitOps.getBit(flags, Direction.UP.getIndex()) != 0)) {
			z = Direction.UP.getIndex();
		}

		// The first claim walks its path all the way to the far flag, clearing bits as it goes,
		// before the second claim starts from the same tile.
		claimPath(state, pos, i);
		claimPath(state, pos, z);

	}

	/**
	 * Maps a segment length in steps to a capacity class stored in bits 4 to 6 of a cargo slot;
	 * lengths below 4 give class 0. Example: 11 is at least 10 but below 13, so it returns 0x40.
	 */
	public static int capacityFor(int count) {
		if (count >= 24) return 0x70;
		else if (count >= 18) return 0x60;
		else if (count >= 13) return 0x50;
		else if (count >= 10) return 0x40;
		else if (count >= 7) return 0x30;
		else if (count >= 6) return 0x20;
		else if (count >= 4) return 0x10;
		else return 0;
	}

	/**
	 * Returns 0 if walking from pos in direction dir reaches a tile whose object code (low 7 bits)
	 * is FLAG, and -1 if it first reaches a tile with no path bit besides the arrival one. Each
	 * step masks the new position so it wraps around the map. The arrival direction is cleared
	 * only in a local copy of the flags, so the grid is not changed. The walk continues along the
	 * lowest remaining bit, so at a fork only that branch is followed.
	 */
	private static int followPath(TileGrid grid, int pos, int dir) {
		int flags;
		int i;
		int z;
		int amount;
		int direction;
		Tile2 tile;

		i = pos;
		direction = dir;
		do {
			z = i;

			switch (Direction.fromIndex(direction)) {
				case RIGHT:
					z += 4;
					z &= grid.getPositionMask();
					tile = grid.getTileAt(z);
					flags = BitOps.clearBit(tile.getFlags(), Direction.LEFT.getIndex());
					break;
				case DOWN_RIGHT:
					z = (z + grid.getDownRightOffset()) & grid.getPositionMask();
					tile = grid.getTileAt(z);
					flags = BitOps.clearBit(tile.getFlags(), Direction.UP_LEFT.getIndex());
					break;
				case DOWN:
					z = (z + grid.getDownOffset()) & grid.getPositionMask();
					tile = grid.getTileAt(z);
					flags = BitOps.clearBit(tile.getFlags(), Direction.UP.getIndex());
					break;
				case LEFT:
					z = (z + grid.getLeftOffset()) & grid.getPositionMask();
					tile = grid.getTileAt(z);
					flags = BitOps.clearBit(tile.getFlags(), Direction.RIGHT.getIndex());
					break;
				case UP_LEFT:
					z = (z + grid.getUpLeftOffset()) & grid.getPositionMask();
					tile = grid.getTileAt(z);
					flags = BitOps.clearBit(tile.getFlags(), Direction.DOWN_RIGHT.getIndex());
					break;
				case UP:
					z = (z + grid.getUpOffset()) & grid.getPositionMask();
					tile = grid.getTileAt(z);
					flags = BitOps.clearBit(tile.getFlags(), Direction.DOWN.getIndex());
					break;
				default:
					throw new IllegalStateException("Illegal direction: " + Direction.fromIndex(direction));
			}


			amount = tile.getObjectData();
			// The flag test comes before the dead-end test, so a flag tile with no other path
			// still counts as success.
			if ((amount & 0x7f) == MapObjectType.FLAG.getCode()) return 0;
			flags &= 0x3f;
			if (flags == 0) return -1;

			direction = 0;
			while (BitOps.getBit(flags, direction) == 0) {
				direction++;
			}

			i = z;

		} while (true);
	}

	/**
	 * Removes the path leaving the tile at {@code c} in direction {@code dir}
	 * up to the next flag and updates the serfs and the flag on the way.
	 */
	private static void claimPath(GameState state, int c, int dir) {

		int flags;
		int slot;
		SerflingTask type;
		TileGrid map = state.map;

		Tile2 tile = map.getTileAt(c);
		// A set bit 7 in the start tile's high byte makes clearFlagAt run before any path bit is
		// removed.
		if (IntOps.isByteNegative(tile.getHighByte())) {
			GameContext.clearFlagAt(state, c);
		}

		if (tile.getStoneCount() != 0) {
			TileData tmp = state.regions[tile.getStoneCount()];
			type = tmp.getKind();
			if ((type == SerflingTask.TRANSPORTING_GOOD) || (type == SerflingTask.WALKING_PATH)) {
				// highA is read as a signed byte and a negative value gets 6 added, so -2 and 4
				// both mean direction 4; only a serf on the start tile facing dir is released.
				slot = (byte) tmp.getHighA();
				if (slot < 0) {
					slot += 6;
				}

				if (slot == dir) {
					GameContext.releaseSerf(state, tmp);
				}
			}
		}

		do {

			// Each step removes dir on the current tile and the reverse direction on the next
			// tile. Once the reverse bit is gone, the lowest remaining bit of the next tile is the
			// onward direction.
			tile.removePath(Direction.fromIndex(dir));
			switch (Direction.fromIndex(dir)) {
				case RIGHT:
					c += 4;
					c &= map.getPositionMask();
					tile = map.getTileAt(c);
					tile.removePath(Direction.LEFT);
					break;
				case DOWN_RIGHT:
					c = (c + map.getDownRightOffset()) & map.getPositionMask();
					tile = map.getTileAt(c);
					tile.removePath(Direction.UP_LEFT);
					break;
				case DOWN:
					c = (c + map.getDownOffset()) & map.getPositionMask();
					tile = map.getTileAt(c);
					tile.removePath(Direction.UP);
					break;
				case LEFT:
					c = (c + map.getLeftOffset()) & map.getPositionMask();
					tile = map.getTileAt(c);
					tile.removePath(Direction.RIGHT);
					break;
				case UP_LEFT:
					c = (c + map.getUpLeftOffset()) & map.getPositionMask();
					tile = map.getTileAt(c);
					tile.removePath(Direction.DOWN_RIGHT);
					break;
				case UP:
					c = (c + map.getUpOffset()) & map.getPositionMask();
					tile = map.getTileAt(c);
					tile.removePath(Direction.DOWN);
					break;
				default:
					throw new IllegalStateException("Illegal direction: " + Direction.fromIndex(dir));
			}
			flags = tile.getFlags();

			// Bit 7 of the flags ends the walk at the far-end tile; that tile's serf is handled
			// after the loop, with a direction test.
			if (IntOps.isByteNegative(flags)) break;
			dir = 0;
			while (BitOps.getBit(flags, dir) == 0) {
				dir++;
				if (dir > 5) throw new IllegalStateException("Dead end path found");
			}

			if (IntOps.isByteNegative(tile.getHighByte())) {
				GameContext.clearFlagAt(state, c);
			}

			// On tiles between the ends, a serf of either kind is released whatever direction it
			// faces.
			if (tile.getStoneCount() != 0) {
				TileData data = state.regions[tile.getStoneCount()];
				type = data.getKind();
				if ((type == SerflingTask.TRANSPORTING_GOOD) || (type == SerflingTask.WALKING_PATH)) {
					GameContext.releaseSerf(state, data);
				}

			}

		} while (true);

		// dir still holds the direction of the last step; subtracting 3 modulo 6 gives the end
		// tile's direction back along the removed path, so 1 becomes 4 and 4 becomes 1.
		dir -= 3;
		if (dir < 0) {
			dir += 6;
		}

		if (tile.getStoneCount() != 0) {

			TileData tmp = state.regions[tile.getStoneCount()];
			type = tmp.getKind();

			// At the end tile a DELIVERING_GOOD serf is also released, but only when it faces the
			// removed path.
			if ((type == SerflingTask.DELIVERING_GOOD) ||
				(type == SerflingTask.TRANSPORTING_GOOD) ||
				(type == SerflingTask.WALKING_PATH)) {

				slot = (byte) tmp.getHighA();
				if (slot < 0) {
					slot += 6;
				}

				if (slot == dir) {
					GameContext.releaseSerf(state, tmp);
				}

			}

		}

		// The end tile's amount selects its record in state.cities; the bits for the removed
		// direction are cleared in that record's flags, distance and level.
		int amount = tile.getAmount();
		SerfState city = state.cities[amount];

		city.flags = BitOps.clearBit(city.flags, dir);
		city.distance = BitOps.clearBit(city.distance, dir);
		city.level = BitOps.clearBit(city.level, dir);

		// Bit 7 of the cargo slot is read before it is cleared; the units are scanned only when it
		// was set.
		int palette = BitOps.getBit(city.cargoSlots[dir], 7);
		city.cargoSlots[dir] = BitOps.clearBit(city.cargoSlots[dir], 7);
		if (palette != 0) {
			amount = tile.getAmount();
			TileData unit;

			// The scan visits unitCount entries of state.regions. Activity bits come from
			// state.mapData, read from bit 7 down to bit 0 of each byte, so unit 9 is bit 6 of
			// byte 1.
			int i = 0;
			int bitno = 7;
			int column = 0;
			int z = state.unitCount;


			z--;
			if (z >= 0) {
				do {
					if (BitOps.getBit(state.mapData[column], bitno) != 0) {

						unit = state.regions[i];
						type = unit.getKind();

						// A unit is bound to this end when lowA and lowB form the end's record
						// index in little-endian order and tagA equals the removed direction.
						// Units of the first three kinds get tagA 254 and a zero index;
						// walking-away and leaving units get the same only when highB is 2.
						if ((amount == BitOps.fromBytesLittleEndian(new int[]{unit.getLowA(), unit.getLowB()})) && (dir == unit.getTagA())) {

							if (type != SerflingTask.STAYING_INSIDE_STOCK
									&& type != SerflingTask.WALKING_PATH
									&& type != SerflingTask.LEAVING_INVENTORY) {
								if ((type == SerflingTask.WALKING_AWAY_FROM_BUILDING
										|| type == SerflingTask.LEAVING_BUILDING) && unit.getHighB() == 2) {
									unit.setTagA(254);
									int[] bytes = BitOps.toBytesLittleEndian(0);
									unit.setLowA(bytes[0]);
									unit.setLowB(bytes[1]);
								}
							} else {
								unit.setTagA(254);
								int[] bytes = BitOps.toBytesLittleEndian(0);
								unit.setLowA(bytes[0]);
								unit.setLowB(bytes[1]);
							}

						}

					}

					bitno--;
					if (bitno < 0) {
						bitno = 7;
						column = column + 1;
					}
					i++;
					z--;
				} while(z >= 0);
			}

		}

		// Bits 3 to 6 of the delivery entry are kept, among them the other end's direction that
		// connectPath stores in bits 3 to 5.
		city.deliveries[dir] &= 0x78;

		// Each of the 8 input slots holds direction + 1 in its top three bits, with 0 meaning
		// none. For dir 2, d is 3 << 5 = 0x60; every slot holding that value drops to its low 5
		// bits and sets level bit 7.
		int k = 7;
		int d = dir + 1;
		d <<= 5;
		int acc;
		do {
			acc = city.inputSlots[k];
			if (acc != 0) {
				if (d == (acc & 0xe0)) {
					city.inputSlots[k] &= 0x1f;
					city.level = BitOps.setBit(city.level, 7);
				}
			}
			k--;
		} while (k >= 0);

	}

	/**
	 * Walks the path from position x in direction y to the next tile whose flags have bit 7 set,
	 * and fills region. region.x gets the step count, y the number of entries recorded in values,
	 * width the end tile's amount and height the direction at the end that points back.
	 * Transporting serfs whose highB is not 255 get highB 0 and have their index recorded. Flag
	 * tiles on the way record countFlagAt's count when its kind is not -1. No path bits are
	 * removed.
	 */
	public static void tracePath(GameState state, int x, int y, Region region) {

		int d;
		int count;
		int distance;
		int direction;
		int flags;
		SerflingTask kind;
		Tile2 tile;
		TileData data;
		TileGrid map = state.map;

		tile = map.getTileAt(x);
		d = 0;
		count = 0;
		distance = 0;
		if (IntOps.isByteNegative(tile.getHighByte())) {
			GameContext.clearFlagAt(state, x);
		}

		if (tile.getStoneCount() != 0) {
			data = state.regions[tile.getStoneCount()];
			kind = data.getKind();
			// On the start tile a transporting serf is recorded only if it faces y, using the same
			// signed-byte direction rule as claimPath.
			if ((kind == SerflingTask.TRANSPORTING_GOOD) && (data.getHighB() != 255)) {
				direction = (byte) data.getHighA();
				if (direction < 0) {
					direction += 6;
				}

				if (direction == y) {
					data.setHighB(0);
					region.values[0] = tile.getStoneCount();
					d++;
					count++;

				}

			}

		}

		do {

			distance++;

			switch (Direction.fromIndex(y)) {
				case RIGHT:
					x += 4;
					x &= map.getPositionMask();
					tile = map.getTileAt(x);
					flags = BitOps.clearBit(tile.getFlags(), Direction.LEFT.getIndex());
					break;
				case DOWN_RIGHT:
					x = (x + map.getDownRightOffset()) & map.getPositionMask();
					tile = map.getTileAt(x);
					flags = BitOps.clearBit(tile.getFlags(), Direction.UP_LEFT.getIndex());
					break;
				case DOWN:
					x = (x + map.getDownOffset()) & map.getPositionMask();
					tile = map.getTileAt(x);
					flags = BitOps.clearBit(tile.getFlags(), Direction.UP.getIndex());
					break;
				case LEFT:
					x = (x + map.getLeftOffset()) & map.getPositionMask();
					tile = map.getTileAt(x);
					flags = BitOps.clearBit(tile.getFlags(), Direction.RIGHT.getIndex());
					break;
				case UP_LEFT:
					x = (x + map.getUpLeftOffset()) & map.getPositionMask();
					tile = map.getTileAt(x);
					flags = BitOps.clearBit(tile.getFlags(), Direction.DOWN_RIGHT.getIndex());
					break;
				case UP:
					x = (x + map.getUpOffset()) & map.getPositionMask();
					tile = map.getTileAt(x);
					flags = BitOps.clearBit(tile.getFlags(), Direction.DOWN.getIndex());
					break;
				default:
					throw new IllegalStateException("Illegal direction: " + Direction.fromIndex(y));
			}

			// The arrival bit is cleared only in the local copy; bit 7 ends the walk, and
			// otherwise the lowest remaining bit is the onward direction, with an exception if
			// none is left.
			if (IntOps.isByteNegative(flags)) {
				break;
			}

			y = 0;
			while (!BitOps.isBitSet(flags, y)) {
				y++;
				if (y > 5) {
					throw new IllegalStateException("Missing path direction");
				}

			}

			if (IntOps.isByteNegative(tile.getHighByte())) {

				CountRecord result = GameContext.countFlagAt(state, x);
				direction = result.count;
				if (result.kind != -1) {
					region.values[d] = direction;
					d++;
					count++;
				}

			}

			// Serfs on inner tiles are recorded whatever their direction.
			if (tile.getStoneCount() != 0) {
				data = state.regions[tile.getStoneCount()];
				kind = data.getKind();
				if ((kind == SerflingTask.TRANSPORTING_GOOD) && (data.getHighB() != 255)) {
					data.setHighB(0);
					region.values[d] = tile.getStoneCount();
					d++;
					count++;

				}

			}

		} while (true);

		y -= 3;
		if (y < 0) {
			y += 6;
		}

		if (tile.getStoneCount() != 0) {

			data = state.regions[tile.getStoneCount()];
			kind = data.getKind();

			// At the end tile a DELIVERING_GOOD serf is recorded even when its highB is 255, but
			// any serf is recorded only when it faces back along the path. d is not advanced
			// because no entry follows.
			if ((kind == SerflingTask.DELIVERING_GOOD) ||
				((kind == SerflingTask.TRANSPORTING_GOOD) && (data.getHighB() != 255))) {

				direction = (byte) data.getHighA();
				if (direction < 0) {
					direction += 6;
				}

				if (direction == y) {
					data.setHighB(0);
					region.values[d] = tile.getStoneCount();
					count++;
				}

			}

		}

		region.x = distance;
		region.y = count;
		region.width = tile.getAmount();
		region.height = y;

	}

	/**
	 * Splits the segment through the tile at (base, dir), whose position is computed as in
	 * advanceSerf, into two segments that both end at that tile. It picks the two directions as
	 * advanceSerf does, traces each half, may clear one far-end mark, and links both halves to the
	 * tile's own record.
	 */
	public static void buildPath(GameState state, int base, int dir) {

		int z;
		int t;
		int flags;
		int i;
		int k;
		int column;
		int bit;
		int selected;
		TileData tmp;
		Tile2 tile;
		SerfState srf;
		boolean hasResources;
		int x;
		int y;
		int ey;
		int dy;

		TileGrid map = state.map;

		int pos = (dir << map.getShift()) + base;
		pos = pos << 1;
		pos = pos << 1;
		tile = map.getTileAt(pos);
		flags = tile.getFlags() & 0x3f;

		for (z = 0; BitOps.getBit(flags, z) == 0; z++) {}
		t = z;
		t++;
		for (; BitOps.getBit(flags, t) == 0; t++) {}

		if (t == Direction.UP_LEFT.getIndex()) {
			if (BitOps.getBit(flags, Direction.UP.getIndex()) != 0) {
				t = Direction.UP.getIndex();
			}
		}

		Region right = new Region();
		tracePath(state, pos, z, right);

		Region left = new Region();
		tracePath(state, pos, t, left);

		selected = left.width;
		srf = state.cities[left.width];
		// The mark is bit 7 of the cargo slot at the left half's far end; when it is set, the mark
		// is cleared at one of the two far ends.
		if (IntOps.isByteNegative(srf.cargoSlots[left.height])) {
			// clear the mark of one end, chosen by the first serf bound to either end
			x = right.width;
			y = right.height;
			ey = left.width;
			dy = left.height;
			k = state.unitCount - 1;
			if (k >= 0) {

				i = 0;
				column = 0;
				bit = 7;
				// selected starts as left.width, and each active unit resets it to 0, or to 1 when
				// the unit is bound to the left end. The scan stops at the first unit of a listed
				// kind bound to either end; otherwise the value left by the last active unit
				// stands. Example: a walking serf bound to the left end stops the scan with
				// selected 1, so the right end's mark is cleared.
				do {

					if (BitOps.getBit(state.mapData[column], bit) != 0) {

						tmp = state.regions[i];
						SerflingTask task = tmp.getKind();
						selected = 0;
						hasResources = false;

						if ((x == BitOps.fromBytesLittleEndian(new int[]{tmp.getLowA(), tmp.getLowB()})) && (y == tmp.getTagA())) {
							hasResources = true;
						} else if ((ey == BitOps.fromBytesLittleEndian(new int[]{tmp.getLowA(), tmp.getLowB()})) && (dy == tmp.getTagA())) {
							selected = 1;
							hasResources = true;
						}

						if (hasResources && (task == SerflingTask.STAYING_INSIDE_STOCK
								|| task == SerflingTask.WALKING_PATH
								|| task == SerflingTask.LEAVING_INVENTORY || (task
								== SerflingTask.WALKING_AWAY_FROM_BUILDING
								|| task == SerflingTask.LEAVING_BUILDING) && tmp.getHighB() == 2)) {
							break;
						}

					}

					bit--;
					if (bit < 0) {
						bit = 7;
						column++;
					}
					i++;
					k--;
				} while (k >= 0);
			}

			Region chosen = left;
			if (selected != 0) {
				chosen = right;
			}

			SerfState cty = state.cities[chosen.width];
			cty.cargoSlots[chosen.height] &= 0x7f;

		}

		// Both halves are linked to the record of the tile being split, the first direction before
		// the second.
		srf = state.cities[tile.getAmount()];
		connectPath(state, z, right, srf);
		connectPath(state, t, left, srf);

	}

	/**
	 * Links direction dir of city with direction y = region.height of the far-end record. It sets
	 * city's flags bit, copies the far end's level bit, and stores each side's direction in bits 3
	 * to 5 of the other's delivery entry and each side's slotType in the other's neighbours. The
	 * far end's cargo bit 7 is kept and copied to city. Both slots then receive the capacity class
	 * and, when serfs remain, their count in the low bits, with both distance bits set.
	 */
	private static void connectPath(GameState state, int dir, Region region, SerfState city) {
		int cargo;
		int limit;
		int unit;
		int y;

		city.flags = BitOps.setBit(city.flags, dir);
		SerfState neighbour = state.cities[region.width];
		y = region.height;

		city.level = BitOps.clearBit(city.level, dir);
		if (BitOps.getBit(neighbour.level, y) != 0) {
			city.level = BitOps.setBit(city.level, dir);
		}

		neighbour.distance = BitOps.clearBit(neighbour.distance, y);
		city.distance = BitOps.clearBit(city.distance, dir);
		city.cargoSlots[dir] = 0;
		neighbour.cargoSlots[y] &= 0x80;
		if (neighbour.cargoSlots[y] != 0) {
			city.cargoSlots[dir] = 0x80;
		}

		city.deliveries[dir] &= 0xc7;
		city.deliveries[dir] |= y << 3;
		neighbour.deliveries[y] &= 0xc7;
		neighbour.deliveries[y] |= dir << 3;
		city.neighbours[dir] = neighbour.slotType;
		neighbour.neighbours[y] = city.slotType;

		// Example: a segment of 8 steps gives class 0x30 and limit limits[3] = 4, or 3 when bit 7
		// is set. With 5 recorded entries, the first 2 are sent away and a count of 3 is stored.
		cargo = capacityFor(region.x);

		city.cargoSlots[dir] |= cargo;
		neighbour.cargoSlots[y] |= cargo;
		limit = limits[cargo >>> 4];
		if (IntOps.isByteNegative(city.cargoSlots[dir])) {
			limit--;
		}

		unit = region.y;
		if (unit != 0) {
			if (limit < unit) {
				// send away the serfs that exceed the capacity of the segment
				int m = unit - limit;
				unit = limit;
				int k = 0;
				do {
					// Entries are taken from the start of region.values, in the order tracePath
					// recorded them.
					int h = region.values[k++];
					TileData tmp = state.regions[h];
					// IDLE_BECOMING_ACTIVE entries switch to IDLE_BECOMING_LOST. Any other entry
					// gets highB 255, which tracePath skips, and when its tagA is non-zero, tagA
					// is reset and its cargo cancelled with the old tag and its little-endian
					// lowA/lowB index.
					if (tmp.getKind() == SerflingTask.IDLE_BECOMING_ACTIVE) {
						tmp.setKind(SerflingTask.IDLE_BECOMING_LOST);
					}
					else {
						tmp.setHighB(255);
						if (tmp.getTagA() != 0) {
							int tag = tmp.getTagA();
							tmp.setTagA(0);
							GameContext.cancelCargo(state, tag, BitOps.fromBytesLittleEndian(new int[]{tmp.getLowA(), tmp.getLowB()}));
						}

					}

				} while(--m != 0);

			}

			if (unit != 0) {

				city.distance = BitOps.setBit(city.distance, dir);
				neighbour.distance = BitOps.setBit(neighbour.distance, y);
				city.cargoSlots[dir] |= unit;
				neighbour.cargoSlots[y] |= unit;
			}

		}

	}


	/**
	 * Adds the adjacent directions dirA and dirB = dirA + 1 modulo 6 to the tile at c and reroutes
	 * the neighbours in those directions so their path runs through c. Example for dirA 0: the
	 * right neighbour swaps bit 2 for bit 3, and the down-right neighbour swaps bit 5 for bit 4;
	 * each new bit is the reverse of the direction that reaches the neighbour from c. It then
	 * traces and links both halves as buildPath does.
	 */
	private static void extendPath(GameState s, int dirA, int c) {

		int dirB;
		int offset;
		int next;
		int back;
		int turned;
		int serf;
		int selected;
		boolean hasResources;
		SerflingTask kind;
		TileData data;
		Tile2 tile;
		TileGrid map;
		Tile2 tileB;

		map = s.map;
		tile = map.getTileAt(c);
		dirB = dirA - 5;
		if (dirB < 0) {
			dirB += 6;
		}

		tile.addPath(Direction.fromIndex(dirA));
		tile.addPath(Direction.fromIndex(dirB));

		switch (dirA) {
			case 0:
				offset = c + s.map.getRightOffset();
				break;
			case 1:
				offset = c + s.map.getDownRightOffset();
				break;
			case 2:
				offset = c + s.map.getDownOffset();
				break;
			case 3:
				offset = c + s.map.getLeftOffset();
				break;
			case 4:
				offset = c + s.map.getUpLeftOffset();
				break;
			case 5:
				offset = c + s.map.getUpOffset();
				break;
			default:
				throw new IllegalStateException("Invalid direction offset" + dirA);
		}
		next = offset & map.getPositionMask();

		// turned is dirA + 2 modulo 6, the bit dropped from the neighbour; subtracting 5 modulo 6
		// then gives dirA + 3, the direction back to c.
		turned = dirA - 4;
		if (turned < 0) {
			turned += 6;
		}

		tileB = map.getTileAt(next);
		tileB.removePath(Direction.fromIndex(turned));
		back = turned;
		turned -= 5;
		if (turned < 0) {
			turned += 6;
		}

		tileB.addPath(Direction.fromIndex(turned));

		if (IntOps.isByteNegative(tileB.getHighByte())) {
			GameContext.countFlagAt(s, next);
		}

		if ((serf = tileB.getStoneCount()) != 0) {

			data = s.regions[serf];
			kind = data.getKind();

			// A walking or transporting serf on the neighbour whose highA is the dropped direction
			// is turned to the new direction. Otherwise, a highA equal to the byte form of the
			// dropped direction minus 6 becomes the byte form of the new direction minus 6, the
			// negative encoding that the signed rule reads.
			if ((kind != SerflingTask.WALKING_PATH && kind != SerflingTask.TRANSPORTING_GOOD) || back != data.getHighA()) {
				if (IntOps.maskByte(back - 6) == data.getHighA()) {
					data.setHighA(IntOps.maskByte(turned - 6));
				}
			}
			else {
				data.setHighA(turned);
			}

		}


		switch (dirB) {
			case 0:
				offset = c + s.map.getRightOffset();
				break;
			case 1:
				offset = c + s.map.getDownRightOffset();
				break;
			case 2:
				offset = c + s.map.getDownOffset();
				break;
			case 3:
				offset = c + s.map.getLeftOffset();
				break;
			case 4:
				offset = c + s.map.getUpLeftOffset();
				break;
			case 5:
				offset = c + s.map.getUpOffset();
				break;
			default:
				throw new IllegalStateException("Invalid direction offset" + dirB);
		}
		next = offset & map.getPositionMask();

		// For dirB the dropped bit is dirB - 2 and the added one dirB - 3, both modulo 6.
		turned = dirB - 2;
		if (turned < 0) {
			turned += 6;
		}

		tileB = map.getTileAt(next);
		tileB.removePath(Direction.fromIndex(turned));
		back = turned;
		turned--;
		if (turned < 0) {
			turned += 6;
		}

		tileB.addPath(Direction.fromIndex(turned));

		if (IntOps.isByteNegative(tileB.getHighByte())) {
			GameContext.countFlagAt(s, next);
		}

		if ((serf = tileB.getStoneCount()) != 0) {

			data = s.regions[serf];
			kind = data.getKind();

			if ((kind != SerflingTask.WALKING_PATH && kind != SerflingTask.TRANSPORTING_GOOD) || back != data.getHighA()) {
				if (IntOps.maskByte(back - 6) == data.getHighA()) {
					data.setHighA(IntOps.maskByte(turned - 6));
				}
			}
			else {
				data.setHighA(turned);
			}

		}

		Region left = new Region();
		tracePath(s, c, dirA, left);

		Region right = new Region();
		tracePath(s, c, dirB, right);

		// Same end selection as buildPath with the halves swapped: the mark tested is at the right
		// (dirB) half's far end, and a listed unit bound to that end clears the left end's mark.
		selected = right.width;
		SerfState srf = s.cities[right.width];
		if (IntOps.isByteNegative(srf.cargoSlots[right.height])) {
			// clear the mark of one end, chosen by the first serf bound to either end
			int x = left.width;
			int y = left.height;
			int ey = right.width;
			int dy = right.height;

			int m = s.unitCount - 1;
			if (m >= 0) {

				int i = 0;
				int z = 0;
				int t = 7;
				do {

					if (BitOps.getBit(s.mapData[z], t) != 0) {

						TileData tmp = s.regions[i];
						SerflingTask task = tmp.getKind();
						selected = 0;
						hasResources = false;

						if ((x == BitOps.fromBytesLittleEndian(new int[]{tmp.getLowA(), tmp.getLowB()})) && (y == tmp.getTagA())) {
							hasResources = true;
						} else if ((ey == BitOps.fromBytesLittleEndian(new int[]{tmp.getLowA(), tmp.getLowB()})) && (dy == tmp.getTagA())) {
							selected = 1;
							hasResources = true;
						}

						if (hasResources && (task == SerflingTask.STAYING_INSIDE_STOCK
								|| task == SerflingTask.WALKING_PATH
								|| task == SerflingTask.LEAVING_INVENTORY || (task
								== SerflingTask.WALKING_AWAY_FROM_BUILDING
								|| task == SerflingTask.LEAVING_BUILDING) && tmp.getHighB() == 2)) {
							break;
						}

					}

					t--;
					if (t < 0) {
						t = 7;
						z++;
					}
					i++;
					m--;
				} while(m >= 0);
			}

			Region chosen = right;
			if (selected != 0) {
				chosen = left;
			}

			SerfState c1 = s.cities[chosen.width];
			c1.cargoSlots[chosen.height] &= 0x7f;

		}

		srf = s.cities[tile.getAmount()];
		connectPath(s, dirA, left, srf);
		connectPath(s, dirB, right, srf);

	}

	/**
	 * Runs findRoute on the city's tile coordinates and returns its result.
	 */
	public static int findRouteFrom(GameContext ctx, CityState city) {
		return findRoute(ctx, city.getX(), city.getY());
	}

	/**
	 * At a tile whose flags have bit 7 set, adds each free pair of adjacent path directions,
	 * returning -1 if none was added and 0 otherwise. After any addition, advanceSerf runs on the
	 * adjacent tile in every direction of the tile's record whose neighbour slotType equals the
	 * record's own slotType. refreshAt then runs on (x, y).
	 */
	public static int findRoute(GameContext ctx, int x, int y) {

		GameState state;
		SerfState srf;
		int z;
		int t;
		int flags;
		int pathdata;
		int k;
		int m;
		int tag;
		Tile2 neighbour;
		GameSetup setup;

		state = ctx.state;
		setup = state.config;
		TileGrid map = state.map;

		int pos = (y << map.getShift()) + x;
		pos = pos << 1;
		pos = pos << 1;

		Tile2 tile = map.getTileAt(pos);
		z = -1;
		flags = tile.getFlags();

		if (IntOps.isByteNegative(tile.getFlags())) {
			// Only the top three bits of the path data are compared; a neighbour must match them,
			// unless the setup option is on.
			pathdata = tile.getPathData() & 0xe0;

			// Each test needs both bits of the pair free on this tile and a neighbour carrying the
			// path bit that extendPath will drop. Example: pair 0 and 1 checks the right neighbour
			// (pos + 4) for bit 2, which extendPath(0) replaces with bit 3. Pairs 0-1 and 3-4 test
			// the dirA side; the others test the dirB side.
			if ((flags & 3) == 0) {
				neighbour = map.getTileAt(pos + 4 & map.getPositionMask());
				if (((neighbour.getPathData() & 0xe0) == pathdata || setup.hasOptionBit2OrDebug())
						&& BitOps.getBit(neighbour.getFlags(), 2) != 0) {
					extendPath(state, 0, pos);
					z = 0;
					// flags is re-read after each extension, so later pairs see the bits just
					// added and two overlapping pairs are never both added.
					flags = tile.getFlags();
				}

			}

			if ((flags & 6) == 0) {
				neighbour = map.getTileAt((pos + map.getDownOffset()) & map.getPositionMask());
				if (((neighbour.getPathData() & 0xe0) == pathdata || setup.hasOptionBit2OrDebug())
						&& BitOps.getBit(neighbour.getFlags(), 0) != 0) {
					extendPath(state, 1, pos);
					z = 0;
					flags = tile.getFlags();
				}

			}

			if ((flags & 0xc) == 0) {
				neighbour = map.getTileAt((pos + map.getLeftOffset()) & map.getPositionMask());
				if (((neighbour.getPathData() & 0xe0) == pathdata || setup.hasOptionBit2OrDebug())
						&& BitOps.getBit(neighbour.getFlags(), 1) != 0) {
					extendPath(state, 2, pos);
					z = 0;
					flags = tile.getFlags();
				}

			}

			if ((flags & 0x18) == 0) {
				neighbour = map.getTileAt((pos + map.getLeftOffset()) & map.getPositionMask());
				if (((neighbour.getPathData() & 0xe0) == pathdata || setup.hasOptionBit2OrDebug())
						&& BitOps.getBit(neighbour.getFlags(), 5) != 0) {
					extendPath(state, 3, pos);
					z = 0;
					flags = tile.getFlags();
				}

			}

			if ((flags & 0x30) == 0) {
				neighbour = map.getTileAt((pos + map.getUpOffset()) & map.getPositionMask());
				if (((neighbour.getPathData() & 0xe0) == pathdata || setup.hasOptionBit2OrDebug())
						&& BitOps.getBit(neighbour.getFlags(), 3) != 0) {
					extendPath(state, 4, pos);
					z = 0;
					flags = tile.getFlags();
				}

			}

			if ((flags & 0x21) == 0) {
				neighbour = map.getTileAt(pos + 4 & map.getPositionMask());
				if (((neighbour.getPathData() & 0xe0) == pathdata || setup.hasOptionBit2OrDebug())
						&& BitOps.getBit(neighbour.getFlags(), 4) != 0) {
					extendPath(state, 5, pos);
					z = 0;
					tile.getFlags();
				}

			}
		}

		if (z < 0) {
			return z;
		}

		tag = map.getTileAt(pos).getAmount();
		srf = state.cities[tag];

		// The record is found through the tile's amount; k and t count down together from 5 to 0.
		k = 5;
		t = 5;
		do {

			// The adjacent position is turned back into coordinates: x is the column bits shifted
			// right by 2, and y is the row bits shifted by the map shift plus 2, undoing the
			// times-four encoding.
			if (BitOps.getBit(srf.flags, t) != 0 && srf.slotType == srf.neighbours[k]) {

				switch (k) {
					case 0:
						m = pos + state.map.getRightOffset();
						break;
					case 1:
						m = pos + state.map.getDownRightOffset();
						break;
					case 2:
						m = pos + state.map.getDownOffset();
						break;
					case 3:
						m = pos + state.map.getLeftOffset();
						break;
					case 4:
						m = pos + state.map.getUpLeftOffset();
						break;
					case 5:
						m = pos + state.map.getUpOffset();
						break;
					default:
						throw new IllegalStateException("Invalid direction offset" + tag);
				}

				m &= map.getPositionMask();
				tag = (m & map.getColumnMask()) >>> 2;
				advanceSerf(ctx, tag, (m & map.getRowMask()) >>> (map.getShift() + 2));

			}

			k--;
		} while(--t >= 0);

		GameContext.refreshAt(ctx, x, y);
		return z;
	}
}
