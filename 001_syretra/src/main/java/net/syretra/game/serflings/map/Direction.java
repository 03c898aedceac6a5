package net.syretra.game.serflings.map;

/**
 * Directions.
 * 
 * <pre>
 * Legend:
 * (1) Right
 * (2) Down right
 * (3) Down
 * (4) Left
 * (5) Up left
 * (6) Up
 * (7) Outside, up right
 * (8) Outside, down left
 * </pre>
 */
public enum Direction
{
	/** No direction. */
	NONE(0),
	/** Right. */
	RIGHT(1),
	/** Down, to the right. */
	DOWN_RIGHT(2),
	/** Down. */
	DOWN(3),
	/** Left. */
	LEFT(4),
	/** Up, to the left. */
	UP_LEFT(5),
	/** Up. */
	UP(6),
	/** Outside, up to the right. */
	OUTSIDE_UP_RIGHT(7),
	/** Outside, down to the left. */
	OUTSIDE_DOWN_LEFT(8);

	/** Subset of all directions: includes all of the normal directions. */
	public static final Direction[] DIRECTIONS_SUBSET = new Direction[] { RIGHT, DOWN_RIGHT, DOWN, LEFT, UP_LEFT, UP };

	/**
	 * values() returns a new array on every call, so it is cached once for fromValue.
	 */
	private static Direction[] allValues = values();

	/**
	 * Internal value.
	 * <p>
	 * This value is used in things like calculating neighbour indices.
	 * </p>
	 */
	private int value;

	/**
	 * Creates new {@link Direction}.
	 * 
	 * @param value
	 *            value.
	 */
	private Direction(final int value) {
		// Values run from 0 to 8, and index is value - 1, so NONE has index -1 and RIGHT index 0.
		this.value = value;
	}

	/**
	 * Finds direction for given value.
	 * 
	 * @param value
	 *            value.
	 * @return direction for given value, or {@code null} if no direction exists
	 *         for given value.
	 */
	public static Direction fromValue(final int value) {
		for(final Direction direction : allValues) {
			if(direction.value == value) {
				return direction;
			}
		}
		// Any value outside 0 to 8 gives null.
		return null;
	}

	/**
	 * Finds direction for given index.
	 * <p>
	 * This method differs from {@link #fromValue(int)} in that it treats values
	 * as 0-indexed.
	 * </p>
	 * 
	 * @param index
	 *            0-indexed value.
	 * @return direction for given index.
	 */
	public static Direction fromIndex(final int index) {
		// Index -1 gives NONE, and anything above 7 gives null.
		return fromValue(index + 1);
	}

	/**
	 * Return the opposite direction to this.
	 * <p>
	 * <strong>Note</strong> that this method copes only with the normal (ie.
	 * in-view) directions.
	 * </p>
	 * 
	 * @return opposite direction.
	 */
	public Direction opposite() {
		switch(this) {
		case DOWN:
			return UP;
		case DOWN_RIGHT:
			return UP_LEFT;
		case LEFT:
			return RIGHT;
		case RIGHT:
			return LEFT;
		case UP:
			return DOWN;
		case UP_LEFT:
			return DOWN_RIGHT;
		// NONE and both OUTSIDE directions have no opposite and throw IllegalStateException.
		default:
			throw new IllegalStateException("Illegal direction for calculation of opposite: " + this); //$NON-NLS-1$
		}
	}

	/**
	 * Returns value.
	 * 
	 * @return value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the index for this {@link Direction}.
	 * 
	 * @return the index for this {@link Direction}.
	 */
	public int getIndex() {
		// Matches the slot order of DIRECTIONS_SUBSET: RIGHT is 0 and UP is 5.
		return value - 1;
	}
}
