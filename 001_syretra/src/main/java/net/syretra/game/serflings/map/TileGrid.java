package net.syretra.game.serflings.map;

import java.io.Serializable;

import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

/**
 * Grid metadata
 */
public final class TileGrid implements Serializable
{
	private int counterY;
	private int counterS;
	private int counterA;
	private int counterR;
	private int counterW;
	/**
	 * Each direction has two values: the directionOffset is what counterFor returns, while the
	 * neighbourOffset is a linear offset (row * width + column) that neighbourIndex splits back
	 * into a column and a row.
	 */
	private int directionOffsetLeft;
	private int neighbourOffsetLeft;
	private int counterG;
	private int directionOffsetDown;
	private int neighbourOffsetDown;
	private int directionOffsetUp;
	private int neighbourOffsetUp;
	private int directionOffsetDownRight;
	private int neighbourOffsetDownRight;
	private int directionOffsetOutsideUpRight;
	private int neighbourOffsetOutsideUpRight;
	private int directionOffsetOutsideDownLeft;
	private int neighbourOffsetOutsideDownLeft;
	private int directionOffsetUpLeft;
	private int neighbourOffsetUpLeft;
	private int directionOffsetRight;
	private int neighbourOffsetRight;
	private int counterD;
	private int counterE;

	/**
	 * The shift-based helpers only round-trip when maskY is (1 << shift) - 1 and maskYBits covers
	 * the row count; the setters check none of this, so these fields must be set together.
	 */
	private int widthBits;
	private int width;
	private int maskX;
	private int maskY;
	private int flagsA;
	private int heightRows;
	private int ownerA;
	private int maskYBits;
	private int shift;

	/**
	 * Both arrays have a fixed 295 entries, whatever the map size.
	 */
	private int[] dirtyFlags = new int[295];
	private int[] previousFlags = new int[295];

	/** Height values, indexed by tile index. */
	private int[] heights;
	private Tile2[] objects;
	private int[] extraData;

	/**
	 * Calculates the linear tile index of the tile at given coordinates.
	 * 
	 * @param coords
	 *            coordinates.
	 * @return the linear tile index of the tile at given coordinates.
	 */
	private int indexFromCoords(final int[] coords) {
		return indexFromCoords(coords[0], coords[1]);
	}

	/**
	 * Calculates the linear tile index of the tile at given coordinates.
	 * 
	 * @param x
	 *            x.
	 * @param y
	 *            y.
	 * @return the linear tile index of the tile at given coordinates.
	 */
	public int indexFromCoords(final int x, final int y) {
		// The shift-based index holds four entries per tile and uses a row stride of 2^shift. With
		// shift 6, (3, 2) gives (3 + 128) << 2 = 524.
		final int shiftededY = y << shift;
		return (x + shiftededY) << 2;
	}

	/**
	 * Calculates the linear index of tile at given coordinates.
	 * 
	 * @param coords
	 *            coordinates.
	 * @return the linear index of the tile at given coordinates.
	 */
	private int linearIndex(final int[] coords) {
		return linearIndex(coords[0], coords[1]);
	}

	/**
	 * Calculates the linear array index of the tile at given coordinates.
	 * 
	 * @param x
	 *            x.
	 * @param y
	 *            y.
	 * @return the linear array index of the tile at given coordinates.
	 */
	public int linearIndex(final int x, final int y) {
		// The linear index has one entry per tile and a row stride of width; with width 64, (3, 2)
		// gives 131.
		return y * width + x;
	}

	/**
	 * Splits tile index into coordinates.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @return coordinates at given index.
	 */
	public int[] getCoords(final int tileIndex) {
		return new int[] { extractX(tileIndex), extractY(tileIndex) };
	}

	/** Same as getCoords. */
	public int[] toCoordinates(final int tileIndex) { return getCoords(tileIndex); }

	/** The map position of the tile that holds the position (its first sub-entry). */
	public int positionOf(final int position) { return indexFromCoords(getCoords(position)); }

	/** Same as positionOf: the minimap's cell to the build cursor's position. */
	public int getBuildIndex(final int position) { return positionOf(position); }

	/** Same as indexFromCoords: the shift-based map position. */
	public int toPosition(final int x, final int y) { return indexFromCoords(x, y); }

	/** Same as linearIndex: the position in the flat tile array. */
	public int toUnwrappedPosition(final int x, final int y) { return linearIndex(x, y); }

	/**
	 * Splits tile index into coordinates.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @return coordinates at given index.
	 */
	public int[] getCoordsByDivision(final int tileIndex) {
		// Inverse of linearIndex for non-negative indices. Java's % and / truncate toward zero, so
		// a negative index yields negative coordinates, which neighbourIndex relies on to step
		// left or up.
		return new int[] { tileIndex % width, tileIndex / width };
	}

	/**
	 * Calculates X coodinate at given tile index.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @return X coodinate at given tile index.
	 */
	private int extractX(final int tileIndex) {
		// Drops the two sub-entry bits, then masks the column; with maskY 63, 524 gives 131 & 63 =
		// 3.
		return (tileIndex >>> 2) & maskY;
	}

	/**
	 * Calculates X coodinate at given tile index.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @return X coodinate at given tile index.
	 */
	public int columnOf(final int tileIndex) {
		return tileIndex % width;
	}

	/**
	 * Calculates Y coodinate at given tile index.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @return Y coodinate at given tile index.
	 */
	private int extractY(final int tileIndex) {
		// Addition binds tighter than shift, so this shifts by 2 + shift; with shift 6, 524 >>> 8
		// gives row 2.
		return (tileIndex >>> 2 + shift) & maskYBits;
	}

	/**
	 * Calculates Y coodinate at given tile index.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @return Y coodinate at given tile index.
	 */
	public int rowOf(final int tileIndex) {
		return tileIndex / width;
	}

	/**
	 * Converts a shift-based tile index into a linear array index.
	 * 
	 * @param index
	 *            index.
	 * @return linear array index.
	 */
	public int wrapIndex(final int index) {
		// All four entries of a tile map to the same slot: with shift 6 and width 64, 524 to 527
		// each give 131.
		return linearIndex(getCoords(index));
	}

	/**
	 * Converts a linear array index into a shift-based tile index.
	 * 
	 * @param index
	 *            tile index.
	 * @return shift-based tile index.
	 */
	public int normalizeByDivision(final int index) {
		// The result always points at the tile's first sub-entry, since the low two bits come out
		// zero.
		return indexFromCoords(getCoordsByDivision(index));
	}

	/**
	 * Returns the difference between the two given coordinates, taking into
	 * account possible wrapping with boundaries.
	 * <p>
	 * <strong>Note</strong> that this returns the shortest way around, even if
	 * wrapping is not actually possible.
	 * </p>
	 * 
	 * @param x1
	 *            x value of first coordinate.
	 * @param y1
	 *            y value of first coordinate.
	 * @param x2
	 *            x value of second coordinate.
	 * @param y2
	 *            y value of second coordinate.
	 * @return difference vector (x,y).
	 */
	public int[] wrappedDelta(final int x1, final int y1, final int x2, final int y2) {
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		// Each axis wraps on its own: columns by width, rows by heightRows.
		final int wx = shortestWrap(dx, width);
		final int wy = shortestWrap(dy, heightRows);

		return new int[] { wx, wy };
	}

	/**
	 * Returns the distance between the two given coordinates, taking into
	 * account possible wrapping with boundaries.
	 * <p>
	 * <strong>Note</strong> that this returns the shortest way around, even if
	 * wrapping is not actually possible.
	 * </p>
	 * 
	 * @param x1
	 *            x value of first coordinate.
	 * @param y1
	 *            y value of first coordinate.
	 * @param x2
	 *            x value of second coordinate.
	 * @param y2
	 *            y value of second coordinate.
	 * @return distance in coordinates.
	 */
	public int wrappedDistance(final int x1, final int y1, final int x2, final int y2) {
		final int[] delta = wrappedDelta(x1, y1, x2, y2);
		int x = Math.abs(delta[0]);
		int y = Math.abs(delta[1]);

		// When both components share a sign, a diagonal step covers one unit of each, so the
		// distance is the larger component; otherwise they add. Delta (3, 2) gives 3, delta (3,
		// -2) gives 5.
		if((delta[0] < 0 && delta[1] < 0) || (delta[0] > 0 && delta[1] > 0)) {
			if(x > y) {
				x -= y;
			} else {
				y -= x;
			}
		}

		return x + y;
	}

	/**
	 * Returns the indices for all neighbours, in the order of the direction
	 * codes.
	 * 
	 * @param index
	 *            tile index.
	 * @return the indices for all neighbours, in the order of the direction
	 *         codes.
	 */
	private int[] neighbourDirectionIndices(final int index) {
		// Slots are filled by getIndex, so RIGHT lands at 0 and UP at 5; this fits because the
		// subset's values run from 1 to 6.
		final int[] neighbours = new int[Direction.DIRECTIONS_SUBSET.length];
		for(final Direction direction : Direction.DIRECTIONS_SUBSET) {
			neighbours[direction.getIndex()] = neighbourIndex(index, direction);
		}

		return neighbours;
	}

	/**
	 * Finds the direction that points from an index to a given neighbour index.
	 * 
	 * @param baseIndex
	 *            base index.
	 * @param otherIndex
	 *            neighbour index.
	 * @return direction, or {@code null} if the indices are not neighbours.
	 */
	public Direction findDirectionTo(final int baseIndex, final int otherIndex) {
		// otherIndex must be a linear index, because neighbourIndex returns one. If two directions
		// reach the same tile on a very small map, the lower direction index wins.
		final int[] neighbours = neighbourDirectionIndices(baseIndex);
		for(int i = 0; i < neighbours.length; ++i) {
			if(neighbours[i] == otherIndex) {
				return Direction.fromIndex(i);
			}
		}

		return null;
	}

	/**
	 * Returns index in given direction from baseIndex.
	 * 
	 * @param baseIndex
	 *            base index.
	 * @param direction
	 *            direction of neighbour.
	 * @return index of neighbour at given direction.
	 */
	public int neighbourIndex(final int baseIndex, final Direction direction) {
		// switch expression with no default to ensure all enum values are
		// covered.
		final int counter = switch(direction) {
		case DOWN -> neighbourOffsetDown;
		case DOWN_RIGHT -> neighbourOffsetDownRight;
		case LEFT -> neighbourOffsetLeft;
		case NONE -> 0;
		case OUTSIDE_DOWN_LEFT -> neighbourOffsetOutsideDownLeft;
		case OUTSIDE_UP_RIGHT -> neighbourOffsetOutsideUpRight;
		case RIGHT -> neighbourOffsetRight;
		case UP -> neighbourOffsetUp;
		case UP_LEFT -> neighbourOffsetUpLeft;
		};

		// Both the base index and the offset are linear here. With width 64, an offset of -1
		// splits into (-1, 0) and -65 into (-1, -1).
		final int[] coords = getCoordsByDivision(baseIndex);
		final int[] negative = getCoordsByDivision(counter);

		// Masking carries a step past an edge to the far side, e.g. column -1 & 63 = 63; this
		// matches the layout only when maskY is width - 1 and maskYBits is heightRows - 1.
		coords[0] = (coords[0] + negative[0]) & maskY;
		coords[1] = (coords[1] + negative[1]) & maskYBits;

		return linearIndex(coords);
	}

	/**
	 * Returns the equivalent of a modulus, at the distance closest to the
	 * origin, for the given number in a modulo range 0-(limit-1).
	 * 
	 * @param input
	 *            input.
	 * @param limit
	 *            limit of range.
	 * @return the equivalent of a modulus, at the distance closest to the
	 *         origin, for the given number in a modulo range 0-(limit-1).
	 */
	private static int shortestWrap(final int input, final int limit) {
		// Tries one shift each way and keeps it only if strictly closer. With limit 64: 50 gives
		// -14, -50 gives 14, and an exact half, 32, stays 32. Inputs beyond one and a half limits
		// are shifted only once.
		int negative = input - limit;
		if(Math.abs(negative) < Math.abs(input)) {
			return negative;
		}

		negative = input + limit;
		if(Math.abs(negative) < Math.abs(input)) {
			return negative;
		}

		// Neither negative is closer
		return input;
	}

	/**
	 * Fetches tile at linear index.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @return tile corresponding to given tile index.
	 */
	public Tile2 getTileAt(final int tileIndex) {
		// tileIndex is shift-based and is converted first; getTileByIndex below takes a linear
		// index instead.
		final int wrappedIndex = wrapIndex(tileIndex);
		return objects[wrappedIndex];
	}

	/**
	 * Fetches tile at linear index. Tile index is assumed to be normalized.
	 * 
	 * @param normalizedTileIndex
	 *            tile index.
	 * @return tile corresponding to given tile index.
	 */
	public Tile2 getTileByIndex(final int normalizedTileIndex) {
		return objects[normalizedTileIndex];
	}

	/**
	 * Returns height at specified index.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @return height at specified index.
	 */
	public int getHeight(final int tileIndex) {
		// No conversion: heights is indexed with the raw value passed in.
		return heights[tileIndex];
	}

	/**
	 * Sets the height at given tile.
	 * 
	 * @param tileIndex
	 *            tile index.
	 * @param height
	 *            height.
	 */
	public void setHeight(final int tileIndex, final int height) {
		heights[tileIndex] = height;

		// Without tile objects only the heights array is updated.
		if(objects == null) {
			return;
		}

		// index can be anything here - need to normalize.
		final int initialIndex = tileIndex;
		// tileIndex / 4 is the column plus the shifted row; taken modulo twice the width, values
		// strictly above width select the second set of fields. With width 64, index 280 gives 70
		// and takes that branch; exactly 64 does not.
		final int flagBit = (initialIndex / 4) % (width << 1);
		boolean isFlag = false;

		if(flagBit > width) {
			isFlag = true;
		}

		final int newIndex = wrapIndex(tileIndex);

		final Tile2 tile = objects[newIndex];
		if(tile != null) {
			if(!isFlag) {
				// The difference from the tile's own index picks a byte slot; differences outside
				// 0 to 3 leave the tile unchanged, and only the low byte of height is kept.
				switch(tileIndex - tile.getIndex()) {
				case 0:
					tile.setFlags(IntOps.maskByte(height));
					break;
				case 1:
					tile.setPathData(IntOps.maskByte(height));
					break;
				case 2:
					tile.setTerrainCodes(IntOps.maskByte(height));
					break;
				case 3:
					tile.setObjectData(IntOps.maskByte(height));
					break;
				}
			} else {
				switch(tileIndex - tile.getBaseOffset()) {
				case 0:
					tile.setLowByte(IntOps.maskByte(height));
					break;
				case 1:
					tile.setHighByte(IntOps.maskByte(height));
					break;
				case 2:
					// Case 2 passes the byte under mask 0xFF, and case 3 passes it shifted up by
					// BitWidth.BYTE bits under mask 0xFF00, each together with the current stone
					// count.
					tile.setStoneCount(BitOps.mergeMasked(tile.getStoneCount(), IntOps.maskByte(height), 0xFF));
					break;
				case 3:
					tile.setStoneCount(BitOps.mergeMasked(tile.getStoneCount(), IntOps.maskByte(height) << BitWidth.BYTE.getBits(), 0xFF00));
					break;
				}
			}
		}
	}

	/**
	 * Returns the direction offset for given direction.
	 * 
	 * @param direction
	 *            direction.
	 * @return offset for given direction, or 0 for {@code null}.
	 */
	public int counterFor(final Direction direction) {
		// null and NONE both give 0; OUTSIDE_UP_RIGHT and OUTSIDE_DOWN_LEFT reach the default and
		// throw, unlike in neighbourIndex.
		if(direction == null) {
			return 0;
		}

		switch(direction) {
		case DOWN:
			return directionOffsetDown;
		case DOWN_RIGHT:
			return directionOffsetDownRight;
		case LEFT:
			return directionOffsetLeft;
		case NONE:
			return 0;
		case RIGHT:
			return directionOffsetRight;
		case UP:
			return directionOffsetUp;
		case UP_LEFT:
			return directionOffsetUpLeft;
		default:
			throw new IllegalArgumentException("Illegal direction: " + direction); //$NON-NLS-1$
		}
	}

	/**
	 * Returns widthBits.
	 * 
	 * @return widthBits.
	 */
	public int getWidthBits() {
		return widthBits;
	}

	/**
	 * Sets widthBits.
	 * 
	 * @param widthBits
	 *            new value for widthBits.
	 */
	public void setWidthBits(final int widthBits) {
		this.widthBits = widthBits;
	}

	/**
	 * Returns width.
	 * 
	 * @return width.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets width.
	 * 
	 * @param width
	 *            new value for width.
	 */
	public void setWidth(final int width) {
		this.width = width;
	}

	/**
	 * Returns maskX.
	 * 
	 * @return maskX.
	 */
	public int getMaskX() {
		return maskX;
	}

	/**
	 * Sets maskX.
	 * 
	 * @param maskX
	 *            new value for maskX.
	 */
	public void setMaskX(final int maskX) {
		this.maskX = maskX;
	}

	/**
	 * Returns maskY.
	 * 
	 * @return maskY.
	 */
	public int getMaskY() {
		return maskY;
	}

	/**
	 * Sets maskY.
	 * 
	 * @param maskY
	 *            new value for maskY.
	 */
	public void setMaskY(final int maskY) {
		this.maskY = maskY;
	}

	/**
	 * Returns flagsA.
	 * 
	 * @return flagsA.
	 */
	public int getFlagsA() {
		return flagsA;
	}

	/**
	 * Sets flagsA.
	 * 
	 * @param flagsA
	 *            new value for flagsA.
	 */
	public void setFlagsA(final int flagsA) {
		this.flagsA = flagsA;
	}

	/**
	 * Returns heightRows.
	 * 
	 * @return heightRows.
	 */
	public int getHeightRows() {
		return heightRows;
	}

	/**
	 * Sets heightRows.
	 * 
	 * @param heightRows
	 *            new value for heightRows.
	 */
	public void setHeightRows(final int heightRows) {
		this.heightRows = heightRows;
	}

	/**
	 * Returns ownerA.
	 * 
	 * @return ownerA.
	 */
	public int getOwnerA() {
		return ownerA;
	}

	/**
	 * Sets ownerA.
	 * 
	 * @param ownerA
	 *            new value for ownerA.
	 */
	public void setOwnerA(final int ownerA) {
		this.ownerA = ownerA;
	}

	/**
	 * Returns maskYBits.
	 * 
	 * @return maskYBits.
	 */
	public int getMaskYBits() {
		return maskYBits;
	}

	/**
	 * Sets maskYBits.
	 * 
	 * @param maskYBits
	 *            new value for maskYBits.
	 */
	public void setMaskYBits(final int maskYBits) {
		this.maskYBits = maskYBits;
	}

	/**
	 * Returns shift.
	 * 
	 * @return shift.
	 */
	public int getShift() {
		return shift;
	}

	/**
	 * Sets shift.
	 * 
	 * @param shift
	 *            new value for shift.
	 */
	public void setShift(final int shift) {
		this.shift = shift;
	}

	/**
	 * Returns counterY.
	 * 
	 * @return counterY.
	 */
	public int getCounterY() {
		return counterY;
	}

	/**
	 * Sets counterY.
	 * 
	 * @param counterY
	 *            new value for counterY.
	 */
	public void setCounterY(final int counterY) {
		this.counterY = counterY;
	}

	/**
	 * Returns counterS.
	 * 
	 * @return counterS.
	 */
	public int getCounterS() {
		return counterS;
	}

	/**
	 * Sets counterS.
	 * 
	 * @param counterS
	 *            new value for counterS.
	 */
	public void setCounterS(final int counterS) {
		this.counterS = counterS;
	}

	/**
	 * Returns counterA.
	 * 
	 * @return counterA.
	 */
	public int getCounterA() {
		return counterA;
	}

	/**
	 * Sets counterA.
	 * 
	 * @param counterA
	 *            new value for counterA.
	 */
	public void setCounterA(final int counterA) {
		this.counterA = counterA;
	}

	/**
	 * Returns counterR.
	 * 
	 * @return counterR.
	 */
	public int getCounterR() {
		return counterR;
	}

	/**
	 * Sets counterR.
	 * 
	 * @param counterR
	 *            new value for counterR.
	 */
	public void setCounterR(final int counterR) {
		this.counterR = counterR;
	}

	/**
	 * Returns counterW.
	 * 
	 * @return counterW.
	 */
	public int getCounterW() {
		return counterW;
	}

	/**
	 * Sets counterW.
	 * 
	 * @param counterW
	 *            new value for counterW.
	 */
	public void setCounterW(final int counterW) {
		this.counterW = counterW;
	}

	/**
	 * Returns directionOffsetLeft.
	 * 
	 * @return directionOffsetLeft.
	 */
	public int getDirectionOffsetLeft() {
		return directionOffsetLeft;
	}

	/**
	 * Sets directionOffsetLeft.
	 * 
	 * @param directionOffsetLeft
	 *            new value for directionOffsetLeft.
	 */
	public void setDirectionOffsetLeft(final int directionOffsetLeft) {
		this.directionOffsetLeft = directionOffsetLeft;
	}

	/**
	 * Returns neighbourOffsetLeft.
	 * 
	 * @return neighbourOffsetLeft.
	 */
	public int getNeighbourOffsetLeft() {
		return neighbourOffsetLeft;
	}

	/**
	 * Sets neighbourOffsetLeft.
	 * 
	 * @param neighbourOffsetLeft
	 *            new value for neighbourOffsetLeft.
	 */
	public void setNeighbourOffsetLeft(final int neighbourOffsetLeft) {
		this.neighbourOffsetLeft = neighbourOffsetLeft;
	}

	/**
	 * Returns counterG.
	 * 
	 * @return counterG.
	 */
	public int getCounterG() {
		return counterG;
	}

	/**
	 * Sets counterG.
	 * 
	 * @param counterG
	 *            new value for counterG.
	 */
	public void setCounterG(final int counterG) {
		this.counterG = counterG;
	}

	/**
	 * Returns directionOffsetDown.
	 * 
	 * @return directionOffsetDown.
	 */
	public int getDirectionOffsetDown() {
		return directionOffsetDown;
	}

	/**
	 * Sets directionOffsetDown.
	 * 
	 * @param directionOffsetDown
	 *            new value for directionOffsetDown.
	 */
	public void setDirectionOffsetDown(final int directionOffsetDown) {
		this.directionOffsetDown = directionOffsetDown;
	}

	/**
	 * Returns neighbourOffsetDown.
	 * 
	 * @return neighbourOffsetDown.
	 */
	public int getNeighbourOffsetDown() {
		return neighbourOffsetDown;
	}

	/**
	 * Sets neighbourOffsetDown.
	 * 
	 * @param neighbourOffsetDown
	 *            new value for neighbourOffsetDown.
	 */
	public void setNeighbourOffsetDown(final int neighbourOffsetDown) {
		this.neighbourOffsetDown = neighbourOffsetDown;
	}

	/**
	 * Returns directionOffsetUp.
	 * 
	 * @return directionOffsetUp.
	 */
	public int getDirectionOffsetUp() {
		return directionOffsetUp;
	}

	/**
	 * Sets directionOffsetUp.
	 * 
	 * @param directionOffsetUp
	 *            new value for directionOffsetUp.
	 */
	public void setDirectionOffsetUp(final int directionOffsetUp) {
		this.directionOffsetUp = directionOffsetUp;
	}

	/**
	 * Returns neighbourOffsetUp.
	 * 
	 * @return neighbourOffsetUp.
	 */
	public int getNeighbourOffsetUp() {
		return neighbourOffsetUp;
	}

	/**
	 * Sets neighbourOffsetUp.
	 * 
	 * @param neighbourOffsetUp
	 *            new value for neighbourOffsetUp.
	 */
	public void setNeighbourOffsetUp(final int neighbourOffsetUp) {
		this.neighbourOffsetUp = neighbourOffsetUp;
	}

	/**
	 * Returns directionOffsetDownRight.
	 * 
	 * @return directionOffsetDownRight.
	 */
	public int getDirectionOffsetDownRight() {
		return directionOffsetDownRight;
	}

	/**
	 * Sets directionOffsetDownRight.
	 * 
	 * @param directionOffsetDownRight
	 *            new value for directionOffsetDownRight.
	 */
	public void setDirectionOffsetDownRight(final int directionOffsetDownRight) {
		this.directionOffsetDownRight = directionOffsetDownRight;
	}

	/**
	 * Sets neighbourOffsetDownRight.
	 * 
	 * @param neighbourOffsetDownRight
	 *            new value for neighbourOffsetDownRight.
	 */
	public void setNeighbourOffsetDownRight(final int neighbourOffsetDownRight) {
		this.neighbourOffsetDownRight = neighbourOffsetDownRight;
	}

	/**
	 * Returns directionOffsetOutsideUpRight.
	 * 
	 * @return directionOffsetOutsideUpRight.
	 */
	public int getDirectionOffsetOutsideUpRight() {
		return directionOffsetOutsideUpRight;
	}

	/**
	 * Sets directionOffsetOutsideUpRight.
	 * 
	 * @param directionOffsetOutsideUpRight
	 *            new value for directionOffsetOutsideUpRight.
	 */
	public void setDirectionOffsetOutsideUpRight(final int directionOffsetOutsideUpRight) {
		this.directionOffsetOutsideUpRight = directionOffsetOutsideUpRight;
	}

	/**
	 * Sets neighbourOffsetOutsideUpRight.
	 * 
	 * @param neighbourOffsetOutsideUpRight
	 *            new value for neighbourOffsetOutsideUpRight.
	 */
	public void setNeighbourOffsetOutsideUpRight(final int neighbourOffsetOutsideUpRight) {
		this.neighbourOffsetOutsideUpRight = neighbourOffsetOutsideUpRight;
	}

	/**
	 * Returns directionOffsetOutsideDownLeft.
	 * 
	 * @return directionOffsetOutsideDownLeft.
	 */
	public int getDirectionOffsetOutsideDownLeft() {
		return directionOffsetOutsideDownLeft;
	}

	/**
	 * Sets directionOffsetOutsideDownLeft.
	 * 
	 * @param directionOffsetOutsideDownLeft
	 *            new value for directionOffsetOutsideDownLeft.
	 */
	public void setDirectionOffsetOutsideDownLeft(final int directionOffsetOutsideDownLeft) {
		this.directionOffsetOutsideDownLeft = directionOffsetOutsideDownLeft;
	}

	/**
	 * Sets neighbourOffsetOutsideDownLeft.
	 * 
	 * @param neighbourOffsetOutsideDownLeft
	 *            new value for neighbourOffsetOutsideDownLeft.
	 */
	public void setNeighbourOffsetOutsideDownLeft(final int neighbourOffsetOutsideDownLeft) {
		this.neighbourOffsetOutsideDownLeft = neighbourOffsetOutsideDownLeft;
	}

	/**
	 * Returns directionOffsetUpLeft.
	 * 
	 * @return directionOffsetUpLeft.
	 */
	public int getDirectionOffsetUpLeft() {
		return directionOffsetUpLeft;
	}

	/**
	 * Sets directionOffsetUpLeft.
	 * 
	 * @param directionOffsetUpLeft
	 *            new value for directionOffsetUpLeft.
	 */
	public void setDirectionOffsetUpLeft(final int directionOffsetUpLeft) {
		this.directionOffsetUpLeft = directionOffsetUpLeft;
	}

	/**
	 * Sets neighbourOffsetUpLeft.
	 * 
	 * @param neighbourOffsetUpLeft
	 *            new value for neighbourOffsetUpLeft.
	 */
	public void setNeighbourOffsetUpLeft(final int neighbourOffsetUpLeft) {
		this.neighbourOffsetUpLeft = neighbourOffsetUpLeft;
	}

	/**
	 * Returns directionOffsetRight.
	 * 
	 * @return directionOffsetRight.
	 */
	public int getDirectionOffsetRight() {
		return directionOffsetRight;
	}

	/**
	 * Sets directionOffsetRight.
	 * 
	 * @param directionOffsetRight
	 *            new value for directionOffsetRight.
	 */
	public void setDirectionOffsetRight(final int directionOffsetRight) {
		this.directionOffsetRight = directionOffsetRight;
	}

	/**
	 * Returns neighbourOffsetRight.
	 * 
	 * @return neighbourOffsetRight.
	 */
	public int getNeighbourOffsetRight() {
		return neighbourOffsetRight;
	}

	/**
	 * Sets neighbourOffsetRight.
	 * 
	 * @param neighbourOffsetRight
	 *            new value for neighbourOffsetRight.
	 */
	public void setNeighbourOffsetRight(final int neighbourOffsetRight) {
		this.neighbourOffsetRight = neighbourOffsetRight;
	}

	/**
	 * Returns counterD.
	 * 
	 * @return counterD.
	 */
	/** Offsets under the sim's counter names: B right, F down, H left, J up-left, L up (D is down-right). */
	public int getCounterB() { return getDirectionOffsetRight(); }
	public int getCounterF() { return getDirectionOffsetDown(); }
	public int getCounterH() { return getDirectionOffsetLeft(); }
	public int getCounterJ() { return getDirectionOffsetUpLeft(); }
	public int getCounterL() { return getDirectionOffsetUp(); }

	public int getCounterD() {
		return counterD;
	}

	/**
	 * Sets counterD.
	 * 
	 * @param counterD
	 *            new value for counterD.
	 */
	public void setCounterD(final int counterD) {
		this.counterD = counterD;
	}

	/**
	 * Returns counterE.
	 * 
	 * @return counterE.
	 */
	public int getCounterE() {
		return counterE;
	}

	/**
	 * Sets counterE.
	 * 
	 * @param counterE
	 *            new value for counterE.
	 */
	public void setCounterE(final int counterE) {
		this.counterE = counterE;
	}

	/**
	 * Adds the given value to counterE.
	 * 
	 * @param amount
	 *            amount to add.
	 */
	public void addToCounterE(final int amount) {
		counterE += amount;
	}

	/**
	 * Subtracts the given value from counterE.
	 * 
	 * @param amount
	 *            amount.
	 */
	public void subtractFromCounterE(final int amount) {
		counterE -= amount;
	}

	/**
	 * Offset from a tile's first map layer (object, paths, owner) to its second (amount, serf).
	 * One Tile2 holds both layers, so the offset is one whole map of positions: getTileAt wraps it
	 * back onto the same tile.
	 */
	public int getLayerSize() {
		return (heightRows << shift) << 2;
	}

	/**
	 * Returns dirtyFlags.
	 * 
	 * @return dirtyFlags.
	 */
	public int[] getHeightMap() {
		// Returns the stored array itself, so writes by the caller change this grid's state.
		return dirtyFlags;
	}

	/**
	 * Returns previousFlags.
	 * 
	 * @return previousFlags.
	 */
	public int[] getTileFlagsMap() {
		return previousFlags;
	}

	/**
	 * Returns heights.
	 * 
	 * @return heights.
	 */
	public int[] getHeightMapCopy() {
		// Returns the stored heights array, so writes by the caller go straight into the grid.
		return heights;
	}

	/**
	 * Sets heights.
	 * 
	 * @param heights
	 *            new value for heights.
	 */
	public void setHeights(final int[] heights) {
		// Stores the reference; afterwards the caller's array and the grid share contents.
		this.heights = heights;
	}

	/**
	 * Returns objects.
	 * 
	 * @return objects.
	 */
	public Tile2[] getObjects() {
		return objects;
	}

	/** The tiles by map position (four positions per tile), as the road command indexes them. */
	public Tile2[] getTiles() {
		final Tile2[] byPosition = new Tile2[objects.length * 4];
		for (int position = 0; position < byPosition.length; position++) {
			byPosition[position] = objects[wrapIndex(position)];
		}
		return byPosition;
	}

	/**
	 * Sets objects.
	 * 
	 * @param objects
	 *            new value for objects.
	 */
	public void setObjects(final Tile2[] objects) {
		this.objects = objects;
	}

	/**
	 * Returns extraData.
	 * 
	 * @return extraData.
	 */
	public int[] getExtraData() {
		return extraData;
	}

	/**
	 * Sets extraData.
	 * 
	 * @param extraData
	 *            new value for extraData.
	 */
	public void setExtraData(final int[] extraData) {
		this.extraData = extraData;
	}

	/**
	 * Returns the difference from half of pointA to the mid point between
	 * pointA and pointB, truncated to an integer.
	 * 
	 * @param pointA
	 *            first point.
	 * @param pointB
	 *            second point.
	 * @return the truncated difference.
	 */
	public static int midpointHalfDelta(final int pointA, final int pointB) {
		// The sum is taken as int before the float conversion, so it overflows for large inputs.
		// In exact arithmetic the result is pointB / 2, and the cast truncates toward zero: (3, 6)
		// gives 4.5 - 1.5 = 3, and (0, -3) gives -1.
		final float midpoint = (pointA + pointB) / 2.0f;
		return (int) (midpoint - (pointA / 2.0f));
	}

	/** Savegame header values that no other field of this grid holds, by their header offset. */
	private final int[] header = new int[210];

	/**
	 * The value the savegame header keeps at offset: 0 widthBits, 4 the row count, 38 the tile
	 * count and 58 the index mask; RoadPlanner.planRoads derives the rest of the geometry from the
	 * first two. Other offsets are kept as they were read.
	 */
	public int getHeaderField(final int offset) {
		switch (offset) {
		case 0:
			return widthBits;
		case 4:
			return heightRows;
		case 38:
			return getTileBlockCount();
		case 58:
			return counterA;
		case 8:
			return counterE;
		case 34:
			return counterD;
		case 44:
			return counterR;
		case 46:
			return counterG;
		case 52:
			return counterW;
		case 62:
			return counterS;
		default:
			return header[offset];
		}
	}

	public void setHeaderField(final int offset, final int value) {
		switch (offset) {
		case 0:
			widthBits = value;
			break;
		case 4:
			heightRows = value;
			break;
		case 38:
			// the tile count follows from widthBits and the row count
			break;
		case 58:
			counterA = value;
			break;
		case 8:
			counterE = value;
			break;
		case 34:
			counterD = value;
			break;
		case 44:
			counterR = value;
			break;
		case 46:
			counterG = value;
			break;
		case 52:
			counterW = value;
			break;
		case 62:
			counterS = value;
			break;
		default:
			header[offset] = value;
		}
	}

	/** Number of tiles; the savegame keeps eight bytes for each. */
	public int getTileBlockCount() {
		return (1 << widthBits) * heightRows;
	}

	/**
	 * The size class GameState and ObjectLimits take: MapGenerator makes widthBits 5 + size / 2
	 * and the row bits 5 + (size - 1) / 2.
	 */
	public int refresh() {
		return Math.max(0, widthBits + Integer.numberOfTrailingZeros(heightRows) - 9);
	}

	/**
	 * The tiles in row order, eight bytes each: flags, path data, terrain, object, low and high
	 * byte of the amount, and the serf index in two bytes.
	 */
	public int[] getTileData() {
		final int[] data = new int[getTileBlockCount() << 3];
		for (int index = 0; index < data.length >>> 3; index++) {
			final Tile2 tile = objects[index];
			final int at = index << 3;
			data[at] = tile.getFlags();
			data[at + 1] = tile.getPathData();
			data[at + 2] = tile.getTerrainCodes();
			data[at + 3] = tile.getObjectData();
			data[at + 4] = tile.getLowByte();
			data[at + 5] = tile.getHighByte();
			data[at + 6] = IntOps.maskByte(tile.getStoneCount());
			data[at + 7] = IntOps.maskByte(tile.getStoneCount() >>> BitWidth.BYTE.getBits());
		}
		return data;
	}

	/** Builds the tiles and their heights from data laid out as {@link #getTileData()} gives it. */
	public void setTileData(final int[] data) {
		objects = new Tile2[data.length >>> 3];
		heights = new int[objects.length];
		for (int index = 0; index < objects.length; index++) {
			final Tile2 tile = new Tile2();
			final int at = index << 3;
			tile.setIndex(index << 2);
			tile.setFlags(data[at]);
			tile.setPathData(data[at + 1]);
			tile.setTerrainCodes(data[at + 2]);
			tile.setObjectData(data[at + 3]);
			tile.setLowByte(data[at + 4]);
			tile.setHighByte(data[at + 5]);
			tile.setStoneCount(data[at + 6] | data[at + 7] << BitWidth.BYTE.getBits());
			heights[index] = tile.getPathLevel();
			objects[index] = tile;
		}
	}

	// Names the callers use for the members above.
	public Tile2 getTile(final int index) { return getTileAt(index); }
	public int getIndexMask() { return counterA; }
	public int indexMask() { return counterA; }
	public int getPositionMask() { return counterA; }
	public int getMask() { return counterA; }
	public int getColumnMask() { return flagsA; }
	public int getPositionColumnMask() { return flagsA; }
	public int getRowMask() { return counterY; }
	public int getPositionRowMask() { return counterY; }
	public int getRowShift() { return shift; }
	public int getWidthShift() { return shift; }
	public int getDirection0Offset() { return directionOffsetRight; }
	public int getRightOffset() { return directionOffsetRight; }
	public int rightOffset() { return directionOffsetRight; }
	public int getDirection1Offset() { return directionOffsetDownRight; }
	public int getDownRightOffset() { return directionOffsetDownRight; }
	public int downRightOffset() { return directionOffsetDownRight; }
	public int getDirection2Offset() { return directionOffsetDown; }
	public int getDownOffset() { return directionOffsetDown; }
	public int downOffset() { return directionOffsetDown; }
	public int getDirection3Offset() { return directionOffsetLeft; }
	public int getLeftOffset() { return directionOffsetLeft; }
	public int leftOffset() { return directionOffsetLeft; }
	public int getDirection4Offset() { return directionOffsetUpLeft; }
	public int getUpLeftOffset() { return directionOffsetUpLeft; }
	public int upLeftOffset() { return directionOffsetUpLeft; }
	public int getDirection5Offset() { return directionOffsetUp; }
	public int getUpOffset() { return directionOffsetUp; }
	public int upOffset() { return directionOffsetUp; }
	// WorldUpdater walks a building and its six neighbours as R, down-left, L, UL, up-right, R:
	// down-left and up-right are the DOWN and UP neighbours, not the outside diagonals.
	public int getUpRightOffset() { return directionOffsetUp; }
	public int getDownLeftOffset() { return directionOffsetDown; }
	public int[] getCellCoords(final int position) { return getCoords(position); }
	public int toTileIndex(final int position) { return wrapIndex(position); }
	public int toPosition(final int tileIndex) { return normalizeByDivision(tileIndex); }

	// The savegame header under the names SaveTask and SavegameReader use.
	public int getHeaderField0() { return getHeaderField(0); }
	public int getHeaderField4() { return getHeaderField(4); }
	public int getHeaderField8() { return getHeaderField(8); }
	public int getHeaderField12() { return getHeaderField(12); }
	public int getHeaderField16() { return getHeaderField(16); }
	public int getHeaderField18() { return getHeaderField(18); }
	public int getHeaderField22() { return getHeaderField(22); }
	public int getHeaderField26() { return getHeaderField(26); }
	public int getHeaderField30() { return getHeaderField(30); }
	public int getHeaderField34() { return getHeaderField(34); }
	public int getHeaderField42() { return getHeaderField(42); }
	public int getHeaderField44() { return getHeaderField(44); }
	public int getHeaderField46() { return getHeaderField(46); }
	public int getHeaderField48() { return getHeaderField(48); }
	public int getHeaderField52() { return getHeaderField(52); }
	public int getHeaderField54() { return getHeaderField(54); }
	public int getHeaderField58() { return getHeaderField(58); }
	public int getHeaderField60() { return getHeaderField(60); }
	public int getHeaderField62() { return getHeaderField(62); }
	public int getHeaderField64() { return getHeaderField(64); }
	public int getHeaderField120() { return getHeaderField(120); }
	public int getHeaderField184() { return getHeaderField(184); }
	public int getHeaderField206() { return getHeaderField(206); }
	public void setCounterM(final int value) { setHeaderField(0, value); }
	public void setCounterMM(final int value) { setHeaderField(4, value); }
	public void setCounterC(final int value) { setHeaderField(12, value); }
	public void setCounterP(final int value) { setHeaderField(16, value); }
	public void setCounterKK(final int value) { setHeaderField(18, value); }
	public void setCounterE2(final int value) { setHeaderField(22, value); }
	public void setCounterII(final int value) { setHeaderField(30, value); }
	public void setCounterL(final int value) { setHeaderField(38, value); }
	public void setCounterF(final int value) { setHeaderField(42, value); }
	public void setCounterN(final int value) { setHeaderField(48, value); }
	public void setCounterG2(final int value) { setHeaderField(54, value); }
	public void setCounterI(final int value) { setHeaderField(60, value); }
	public void setCounterH(final int value) { setHeaderField(64, value); }
	public void setCounterOO(final int value) { setHeaderField(120, value); }
	public void setCounterPP(final int value) { setHeaderField(184, value); }
	public void setCounterB(final int value) { setHeaderField(206, value); }
	public void setObjects(final int value) { setHeaderField(26, value); }
}
