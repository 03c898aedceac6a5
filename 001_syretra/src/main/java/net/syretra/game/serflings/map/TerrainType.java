/*
 * Maps each four-bit terrain code from 0 to 15 to a constant tagged with its Terrain family; for
 * example, code 9 is DESERT_2 in family DESERT. Tile2 stores two such codes per tile, one in each
 * nibble, and decodes them with fromCode.
 */
package net.syretra.game.serflings.map;

public enum TerrainType {
    WATER_1(0, Terrain.WATER),
    WATER_2(1, Terrain.WATER),
    WATER_3(2, Terrain.WATER),
    WATER_4(3, Terrain.WATER),
    GRASS_1(4, Terrain.GRASS),
    GRASS_2(5, Terrain.GRASS),
    GRASS_3(6, Terrain.GRASS),
    GRASS_4(7, Terrain.GRASS),
    DESERT_1(8, Terrain.DESERT),
    DESERT_2(9, Terrain.DESERT),
    DESERT_3(10, Terrain.DESERT),
    MOUNTAIN_1(11, Terrain.MOUNTAIN),
    MOUNTAIN_2(12, Terrain.MOUNTAIN),
    MOUNTAIN_3(13, Terrain.MOUNTAIN),
    SNOW_1(14, Terrain.SNOW),
    SNOW_2(15, Terrain.SNOW);


    private int code;
    private int constant;

    private TerrainType(final int code, final int constant) {
        this.code = code;
        this.constant = constant;
    }

    public static TerrainType fromCode(final int code) {
        TerrainType findit = null;

        // values() returns a new array on each call, so each lookup allocates. Codes 0 to 15 are
        // all assigned, so any four-bit input finds a match and only other values yield null.
        for (TerrainType type : values()) {
            if (type.code == code) {
                findit = type;
                break;
            }
        }

        return findit;
    }

    public final int getCode() {
        return code;
    }

}
