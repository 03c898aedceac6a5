/*
 * Derives a knight's walking figures from its grade: scale, size and shift grow as 1024, 1 and 1
 * times 2^grade, and threshold combines scale with a weight drawn from the city's satisfaction or
 * a fixed 4096.
 */
package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.IntOps;

final class KnightPathState {

    private TileData serfling;
    int shift;
    int size;
    private int scale;
    private int weight;
    int threshold;

    public static KnightPathState create(GameState state, TileData serfling) {
        if (!serfling.getElementKind().hasGrade()) {
            throw new IllegalArgumentException("Serfling is not a knight");
        }
        TileGrid map = state.map;

        KnightPathState kps = new KnightPathState();
        kps.serfling = serfling;

        int grade = serfling.getElementKind().getGrade();
        kps.scale = 1024 << grade;
        kps.size = 1 << grade;
        kps.shift = grade;

        CityState cityState = state.units[serfling.flags & 3];
        Tile2 tile = map.getTileAt(serfling.getTimer());
        // Bits 5-7 of the path data with bit 7 flipped; when this differs from the knight's city
        // index in flags bits 0-1, satisfaction becomes the weight.
        int owner = (tile.getPathData() & 224) ^ 128;
        if ((owner >>> 5) != (serfling.flags & 3)) {
            kps.weight = cityState.satisfaction;
        } else {
            kps.weight = 4096;
        }
        // Example: grade 2 and weight 4096 give 4096 * 4096 >>> 16 = 256.
        kps.threshold = IntOps.maskWord((kps.scale * kps.weight) >>> 16);

        return kps;
    }

}
