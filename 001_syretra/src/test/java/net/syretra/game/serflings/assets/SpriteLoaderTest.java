/*
 * Tests SpriteLoader's decoding against a fake archive that holds only generated palettes and
 * empty entries. Each case writes a small little-endian sprite into the entry at the sprite's
 * first id, has SpriteLoader decode it, and compares the resulting ARGB pixels with the expected
 * palette colours. Other cases check the transparency or index-map output of sprite kinds that use
 * it, and the errors for bad input.
 */
package net.syretra.game.serflings.assets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveEntry;

class SpriteLoaderTest {

    /** Archive with the three palettes (colour i = 0xFF000000 | i * 0x010101 + kind) and no sprites yet. */
    @BeforeAll
    static void loadPalettes() {
        Archive arc = new Archive();
        // The 4000 empty entries give every looked-up id an entry, so only the entries written
        // later carry data.
        for (int i = 0; i < 4000; i++) {
            ArchiveEntry entry = new ArchiveEntry(i);
            entry.setData(new byte[0]);
            arc.getEntries().add(entry);
        }
        for (PaletteKind kind : PaletteKind.values()) {
            byte[] rgb = new byte[768];
            // All three bytes of colour i equal i plus the kind's ordinal; for example, index 5 of
            // the palette with ordinal 1 is bytes 6, 6, 6.
            for (int i = 0; i < rgb.length; i++) rgb[i] = (byte) (i / 3 + kind.ordinal());
            arc.getEntries().get(kind.getPaletteId()).setData(rgb);
        }
        ImageExporter.loadPalettes(arc);
        ResourceHolder.resources = arc;
    }

    private static int[] decode(SpriteId id, int width, int height, int... body) {
        ByteBuffer data = ByteBuffer.allocate(10 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 10 bytes: 1 and 2, width and height as shorts, then an int 0; the pixel
        // body follows.
        data.put((byte) 1).put((byte) 2).putShort((short) width).putShort((short) height).putInt(0);
        for (int b : body) data.put((byte) b);
        ResourceHolder.resources.getEntries().get(id.getFirstId()).setData(data.array());
        return SpriteLoader.getSprite(id.getFirstId()).pixels;
    }

    @Test
    void decodesEachImageMode() {
        int[] ending = Palettes.endingPalette, game = Palettes.gamePalette;
        assertArrayEquals(new int[] { ending[5], ending[6] }, decode(SpriteId.ENDING_LANDSCAPE, 2, 1, 5, 6));
        // A 3×1 body of 1, 2, 7, 8 gives one transparent pixel, then game colours 7 and 8.
        assertArrayEquals(new int[] { 0, game[7], game[8] }, decode(SpriteId.MOUSE_CURSOR, 3, 1, 1, 2, 7, 8));
        // Shadow pixels take game colour 128 with its alpha replaced by 0x80.
        assertArrayEquals(new int[] { 0, game[128] & 0xFFFFFF | 0x80000000 }, decode(SpriteId.SERF_SHADOW, 2, 1, 1, 1));
        assertArrayEquals(new int[] { 0xFFFFFFFF, 0 }, decode(SpriteId.MAP_GROUND_MASK_UP, 2, 1, 0, 1));
        // Font pixels come out opaque black or transparent, while indexMap keeps the palette index
        // 9 and -1 for the empty pixel.
        assertArrayEquals(new int[] { 0xFF000000, 0 }, decode(SpriteId.FONT, 2, 1, 0, 1, 9));
        assertArrayEquals(new int[] { 9, -1 }, SpriteLoader.getSprite(SpriteId.FONT.getFirstId()).indexMap);
    }

    @Test
    void rejectsSolidSpriteOfWrongSizeAndUnknownIds() {
        // A 2×2 solid sprite needs 4 pixels, so a 3-byte body must throw.
        assertThrows(RuntimeException.class, () -> decode(SpriteId.SCENE_WIN, 2, 2, 1, 2, 3));
        assertThrows(IllegalArgumentException.class, () -> SpriteLoader.getSprite(0x0041));
    }
}
