package net.syretra.game.serflings.map;

/**
 * Derives the geometry that paths and walks step through from a grid's widthBits and row count,
 * the two values a savegame keeps: masks, direction and neighbour offsets, and the spiral of map
 * offsets. Map positions are ((y << widthBits) + x) * 4, as MapGenerator.createGrid lays them out.
 */
public final class RoadPlanner {

	private RoadPlanner() {
	}

	public static void planRoads(final TileGrid grid) {
		final int widthBits = grid.getWidthBits();
		final int width = 1 << widthBits;
		final int height = grid.getHeightRows();
		grid.setWidth(width);
		grid.setShift(widthBits);
		grid.setMaskX(width - 1);
		grid.setMaskY(width - 1);
		grid.setMaskYBits(height - 1);
		grid.setFlagsA((width - 1) << 2);
		grid.setCounterY((height - 1) << (widthBits + 2));
		grid.setCounterA(grid.getFlagsA() | grid.getCounterY());
		final int row = width << 2;
		grid.setDirectionOffsetRight(4);
		grid.setDirectionOffsetLeft(-4);
		grid.setDirectionOffsetDown(row);
		grid.setDirectionOffsetUp(-row);
		grid.setDirectionOffsetDownRight(row + 4);
		grid.setCounterD(row + 4);
		grid.setDirectionOffsetUpLeft(-row - 4);
		grid.setDirectionOffsetOutsideUpRight(-row + 4);
		grid.setDirectionOffsetOutsideDownLeft(row - 4);
		grid.setNeighbourOffsetRight(1);
		grid.setNeighbourOffsetLeft(-1);
		grid.setNeighbourOffsetDown(width);
		grid.setNeighbourOffsetUp(-width);
		grid.setNeighbourOffsetDownRight(width + 1);
		grid.setNeighbourOffsetUpLeft(-width - 1);
		grid.setNeighbourOffsetOutsideUpRight(-width + 1);
		grid.setNeighbourOffsetOutsideDownLeft(width - 1);
		final int[] spiral = grid.getHeightMap();
		for (int entry = 0; entry < spiral.length && 2 * entry + 1 < SpiralTable.offsets.length; entry++) {
			spiral[entry] = ((SpiralTable.offsets[2 * entry + 1] << widthBits) + SpiralTable.offsets[2 * entry]) << 2;
		}
	}
}
