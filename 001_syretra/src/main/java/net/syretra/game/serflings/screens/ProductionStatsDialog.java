/*
 * Draws a graph of one good's recent history for a city and lets the player switch goods with a
 * grid of buttons. The chosen good is kept in statsState.terrainType on the passed-in SerfState
 * rather than in the dialog. drawContent reads that good's row of economy.terrainMap as a ring of
 * 120 slots. It smooths the row into 112 column values ending at gameState.time and picks one of
 * eight scale buckets from their maximum. paintContent then uses values, scale and scaleIndex to
 * draw the background, Y-axis labels and dithered bars. onClick only changes the selection or
 * closes, and a new good shows on the next drawContent.
 */
package net.syretra.game.serflings.screens;

import net.syretra.game.serflings.SerfState;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.action.BoxType;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.gui.widget.Button;
import net.syretra.image.OffsetBitmap;
import net.syretra.cursor.CursorView;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

public final class ProductionStatsDialog extends BaseScreen {
    /**
     * One row per scale bucket: the four sprite ids drawn as Y-axis labels, top to bottom at y 9,
     * 25, 41 and 57.
     */
    private static final int[][] BAR_SPRITES = {{980, 979, 978, 977}, {982, 981, 980, 978}, {984, 983, 982, 980},
            {987, 986, 984, 982}, {990, 989, 988, 985}, {992, 991, 990, 988}, {995, 994, 992, 990},
            {998, 997, 996, 993}};

    /**
     * One row per scale bucket, read as pairs of run length and shade code from the foot of a bar
     * upward; rows 0 to 4 each add up to 64 pixels, the tallest bar. A shade code becomes palette
     * index 72 + 2 * (code ^ 1), so codes 0, 1, 2 and 3 give 74, 72, 78 and 76.
     */
    private static final int[][] BAR_PATTERNS = {{64, 0}, {32, 0, 32, 1}, {16, 0, 16, 1, 16, 0, 16, 1},
            {8, 0, 8, 1, 8, 0, 8, 1, 8, 0, 8, 1, 8, 0, 8, 1},
            {3, 0, 3, 1, 4, 0, 3, 1, 3, 0, 3, 1, 3, 0, 4, 1, 3, 0, 3, 1, 3, 2, 3, 3, 4, 2, 3, 3, 3, 2, 3, 3, 3, 2, 4, 3,
            3, 2, 3, 3},
            {2, 0, 2, 1, 1, 0, 2, 1, 1, 0, 2, 1, 2, 0, 2, 1, 1, 0, 2, 1, 1, 0, 2, 1, 2, 2, 2, 3, 1, 2, 2, 3, 1, 2, 2, 3,
            2, 2, 2, 3, 1, 2, 2, 3, 1, 2, 2, 3, 2, 0, 2, 1, 1, 0, 2, 1, 1, 0, 2, 1, 2, 0, 2, 1, 1, 0, 2, 1, 1, 0, 2, 1,
            2, 2, 2, 3, 1, 2, 2, 3, 1, 2, 2, 3, 2, 2, 2, 3, 1, 2, 2, 3, 1, 2, 2, 3},
            {1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 2, 1, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 0, 1, 1,
            1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 2, 1, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 0, 1, 1, 1, 0, 1, 1,
            1, 0, 1, 1, 1, 0, 1, 1, 2, 1, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1,
            1, 0, 1, 1, 2, 1, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1,
            2, 1, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3},
            {1, 0, 1, 1, 1, 0, 1, 3, 1, 2, 1, 3, 1, 0, 1, 1, 1, 0, 1, 1, 1, 2, 1, 3, 1, 2, 1, 1, 1, 0, 1, 1, 1, 2, 1, 3,
            1, 2, 1, 1, 1, 0, 1, 1, 1, 2, 1, 3, 1, 2, 1, 3, 1, 0, 1, 1, 1, 0, 1, 3, 1, 2, 1, 3, 1, 0, 1, 1, 1, 0, 1, 3,
            1, 2, 1, 3, 1, 0, 1, 1, 1, 0, 1, 1, 1, 2, 1, 3, 1, 2, 1, 1, 1, 0, 1, 1, 1, 2, 1, 3, 1, 2, 1, 1, 1, 0, 1, 1,
            1, 2, 1, 3, 1, 2, 1, 3, 1, 0, 1, 1, 1, 0, 1, 3, 1, 2, 1, 3}};

    private GameState gameState;

    /**
     * Supplies terrainMap, one history row per good index.
     */
    private CityState economy;

    private SerfState statsState;

    /**
     * Row index, 0 to 7, into BAR_SPRITES and BAR_PATTERNS, set by drawContent.
     */
    private int scaleIndex;

    /**
     * One smoothed value per plot column; index 0 is the newest and is drawn at the right edge.
     */
    private int[] values = new int[112];

    /**
     * Fixed-point multiplier that turns a value into a bar height; see paintContent.
     */
    private int scale;

    private Button closeButton;

    private Button trunkButton;

    private Button timberButton;

    private Button stonesButton;

    private Button coalButton;

    private Button ironOreButton;

    private Button goldOreButton;

    private Button boatButton;

    private Button pigIronButton;

    private Button goldBarsButton;

    private Button swordButton;

    private Button shieldButton;

    private Button shovelButton;

    private Button hammerButton;

    private Button axeButton;

    private Button sawButton;

    private Button pickButton;

    private Button scytheButton;

    private Button hatchetButton;

    private Button nippersButton;

    private Button fishingRodButton;

    private Button fishButton;

    private Button pigButton;

    private Button hamButton;

    private Button cornButton;

    private Button flourButton;

    private Button breadButton;

    /**
     * Every button is attached and positioned once here, and onClick identifies them by reference
     * against these fields.
     */
    public ProductionStatsDialog(GameState gameState, CityState economy, SerfState statsState) {
        this.gameState = gameState;
        this.economy = economy;
        this.statsState = statsState;
        // Panel buttons
        closeButton = (Button) attach(new Button("dialog-statisticsproduction-close", Sprites.closeButtonImage));
        closeButton.setPosition(120, 137);
        trunkButton = (Button) attach(createResourceButton(Good.TRUNK, 8, 84));
        timberButton = (Button) attach(createResourceButton(Good.TIMBER, 24, 84));
        stonesButton = (Button) attach(createResourceButton(Good.STONES, 40, 84));
        coalButton = (Button) attach(createResourceButton(Good.COAL, 8, 100));
        ironOreButton = (Button) attach(createResourceButton(Good.IRON_ORE, 24, 100));
        goldOreButton = (Button) attach(createResourceButton(Good.GOLD_ORE, 40, 100));
        boatButton = (Button) attach(createResourceButton(Good.BOAT, 8, 116));
        pigIronButton = (Button) attach(createResourceButton(Good.PIG_IRON, 24, 116));
        goldBarsButton = (Button) attach(createResourceButton(Good.GOLDBARS, 40, 116));
        swordButton = (Button) attach(createResourceButton(Good.SWORD, 64, 92));
        shieldButton = (Button) attach(createResourceButton(Good.SHIELD, 64, 108));
        shovelButton = (Button) attach(createResourceButton(Good.SHOVEL, 88, 84));
        hammerButton = (Button) attach(createResourceButton(Good.HAMMER, 104, 84));
        axeButton = (Button) attach(createResourceButton(Good.AXE, 120, 84));
        sawButton = (Button) attach(createResourceButton(Good.SAW, 88, 100));
        pickButton = (Button) attach(createResourceButton(Good.PICK, 104, 100));
        scytheButton = (Button) attach(createResourceButton(Good.SCYTHE, 120, 100));
        hatchetButton = (Button) attach(createResourceButton(Good.HATCHET, 88, 116));
        nippersButton = (Button) attach(createResourceButton(Good.NIPPERS, 104, 116));
        fishingRodButton = (Button) attach(createResourceButton(Good.FISHING_ROD, 120, 116));
        fishButton = (Button) attach(createResourceButton(Good.FISH, 16, 134));
        pigButton = (Button) attach(createResourceButton(Good.PIG, 32, 134));
        hamButton = (Button) attach(createResourceButton(Good.HAM, 48, 134));
        cornButton = (Button) attach(createResourceButton(Good.CORN, 64, 134));
        flourButton = (Button) attach(createResourceButton(Good.FLOUR, 80, 134));
        breadButton = (Button) attach(createResourceButton(Good.BREAD, 96, 134));
        // Because the selection lives on statsState, a good picked earlier is kept, and TRUNK is
        // used only when none has been chosen yet.
        if (statsState.terrainType == null) {
            statsState.terrainType = Good.TRUNK;
        }
    }

    /**
     * Creates a button for selecting a good at the given position.
     */
    private static Button createResourceButton(Good good, int x, int y) {
        // The button id is a fixed prefix plus the good's enum name in lower case, so PIG_IRON
        // gives dialog-statisticsproduction-goods-pig_iron, and the button's face is the good's
        // title sprite.
        Button button;
        (button = new Button("dialog-statisticsproduction-goods-" + good.name().toLowerCase(),
            SpriteLoader.getSprite(good.getTitleId()))).setPosition(x, y);
        return button;
    }

    @Override
    protected final void drawContent(CursorView cursor) {
        // time is taken as the newest slot of the ring; the local copy is stepped back, so
        // gameState.time itself is left unchanged.
        int[] terrain = economy.terrainMap[statsState.terrainType.getIndex()];
        int time = gameState.time;
        // Weighted sum of nine consecutive samples for each of the 112 columns
        int index = 0;
        int count = 111;
        // Runs 112 times as count goes from 111 down to 0, one pass per column, and each pass
        // starts one slot earlier than the one before.
        do {
            // Step the start position back for the next column, wrapping around
            int pos = time;
            if (--time < 0) {
                time = 119;
            }
            // terrain[pos] * 4
            int sample0;
            int double0;
            int partial0 = (double0 = (sample0 = terrain[pos]) + sample0) + double0;
            // terrain[pos] * 6
            if (--pos < 0) {
                pos = 119;
            }
            int sample1;
            int double1 = (sample1 = terrain[pos]) + sample1;
            int partial1 = partial0 + double1 + (double1 + double1);
            // terrain[pos] * 8
            if (--pos < 0) {
                pos = 119;
            }
            int sample2;
            int partial2 = partial1 + ((sample2 = terrain[pos]) << 3);
            // terrain[pos] * 9
            if (--pos < 0) {
                pos = 119;
            }
            int sample3 = terrain[pos];
            int partial3 = partial2 + sample3 + (sample3 << 3);
            // terrain[pos] * 10
            if (--pos < 0) {
                pos = 119;
            }
            int sample4;
            int double4 = (sample4 = terrain[pos]) + sample4;
            int quad4;
            int partial4 = partial3 + double4 + ((quad4 = double4 + double4) + quad4);
            // terrain[pos] * 9
            if (--pos < 0) {
                pos = 119;
            }
            int sample5 = terrain[pos];
            int partial5 = partial4 + sample5 + (sample5 << 3);
            // terrain[pos] * 8
            if (--pos < 0) {
                pos = 119;
            }
            int sample6;
            int partial6 = partial5 + ((sample6 = terrain[pos]) << 3);
            // terrain[pos] * 6
            if (--pos < 0) {
                pos = 119;
            }
            int sample7;
            int double7 = (sample7 = terrain[pos]) + sample7;
            int partial7 = partial6 + double7 + (double7 + double7);
            // terrain[pos] * 4
            if (--pos < 0) {
                pos = 119;
            }
            int sample8;
            int double8;
            int partial8 = partial7 + ((double8 = (sample8 = terrain[pos]) + sample8) + double8);
            // The nine weights 4, 6, 8, 9, 10, 9, 8, 6 and 4 sum to 64, so a steady level of 3 in
            // every slot gives 192 before IntOps.maskWord is applied.
            values[index] = IntOps.maskWord(partial8);
            index++;
        }
        while (--count >= 0);
        // Find the maximum value and select a scale
        int index2 = 0;
        // Starting from 0 means a history of all zeros falls into bucket 0.
        int max = 0;
        int remaining = 111;
        do {
            int value = values[index2];
            index2++;
            if (max < value) {
                max = value;
            }
        }
        while (--remaining >= 0);
        // Map max into one of the eight scale buckets
        if (max < 65) {
            scaleIndex = 0;
            scale = 32768;
        } else if (max < 129) {
            scaleIndex = 1;
            scale = 16384;
        } else if (max < 257) {
            scaleIndex = 2;
            scale = 8192;
        } else if (max < 513) {
            scaleIndex = 3;
            scale = 4096;
        } else if (max < 1281) {
            scaleIndex = 4;
            scale = 1638;
        } else if (max < 2561) {
            scaleIndex = 5;
            scale = 819;
        } else if (max < 5121) {
            scaleIndex = 6;
            scale = 409;
        } else {
            scaleIndex = 7;
            scale = 163;
        }
    }

    @Override
    protected final void paintContent(OffsetBitmap bitmap) {
        // Background
        drawLayout(bitmap, SpriteLoader.getSprite(SpriteId.STATS_BACKGROUNDS.getFirstId()));
        // Tiled background for the selected good
        bitmap.drawTiled(SpriteLoader.getSprite(104 + statsState.terrainType.getTitleId()), 8, 9, 112, 64);
        // Axes
        bitmap.draw(SpriteLoader.getSprite(SpriteId.STATS_SCALE_X.getFirstId()), 8, 73);
        bitmap.draw(SpriteLoader.getSprite(SpriteId.STATS_SCALE_Y_EMPTY.getFirstId()), 120, 9);
        // Y-axis labels for the selected scale
        int[] sprites = BAR_SPRITES[scaleIndex];
        bitmap.draw(SpriteLoader.getSprite(sprites[0]), 120, 9);
        bitmap.draw(SpriteLoader.getSprite(sprites[1]), 120, 25);
        bitmap.draw(SpriteLoader.getSprite(sprites[2]), 120, 41);
        bitmap.draw(SpriteLoader.getSprite(sprites[3]), 120, 57);
        // Data series
        int index = 0;
        // y selects the plot column, running 119 down to 8 for values 0 to 111, and goes to
        // fillRect as the first coordinate; x, the second, climbs the bar from 72 toward 9.
        int y = 119;
        int[] pattern = BAR_PATTERNS[scaleIndex];
        do {
            int pi = 0;
            int v = values[index];
            index++;
            // Scale the value to a bar height of at most 64 pixels
            int doubled;
            int scaled;
            int count;
            // Rotating the 32-bit product right by 16 places its upper half in the low 16 bits, a
            // height of 2 * v * scale / 65536; scale 32768 with v 40 gives 40, and scale 8192 with
            // v 200 gives 50, and any height above 64 is cut to 64.
            if ((count = IntOps.maskWord(BitOps.rotateRight(scaled = (doubled = v + v) * scale, 16, BitWidth.DWORD.getBits()))) >= 65) {
                count = 64;
            }
            // Decrementing first makes the inner loop draw exactly count pixels, so a height of 0
            // draws nothing.
            if (--count >= 0) {
                int x = 72;
                // run starts at 1 so that the first pass loads the first pair from the pattern
                // before any pixel is drawn.
                int run = 1;
                int shade = 0;
                do {
                    // The pattern holds pairs of run length and shade for the dithered bar
                    if (--run == 0) {
                        run = pattern[pi];
                        pi++;
                        int shadeBits = pattern[pi];
                        pi++;
                        // Palette index 72 + 2 * (shadeBits ^ 1)
                        int flipped;
                        shade = (flipped = shadeBits ^ 1) + flipped + 72;
                    }
                    bitmap.fillRect(y, x, 1, 1, Palettes.gamePalette[shade]);
                    x--;
                } while (--count >= 0);
            }
        } while (--y != 7);
    }

    @Override
    public final void onClick(Button button) {
        // Every button, close included, plays the click sound first.
        SoundController.playSound(SoundEffects.click);
        if (button == closeButton) {
            // Closing also opens the BOX_STAT_SELECT view through the sound manager.
            requestClose();
            SerflingsGame.getInstance().getSoundManager().openView(BoxType.BOX_STAT_SELECT);
            return;
        }
        // A good button only updates statsState.terrainType, and drawContent recomputes values and
        // scale from it on its next run; a button that matches none of these does nothing beyond
        // the sound.
        if (button == trunkButton) { statsState.terrainType = Good.TRUNK; return; }
        if (button == timberButton) { statsState.terrainType = Good.TIMBER; return; }
        if (button == stonesButton) { statsState.terrainType = Good.STONES; return; }
        if (button == coalButton) { statsState.terrainType = Good.COAL; return; }
        if (button == ironOreButton) { statsState.terrainType = Good.IRON_ORE; return; }
        if (button == goldOreButton) { statsState.terrainType = Good.GOLD_ORE; return; }
        if (button == boatButton) { statsState.terrainType = Good.BOAT; return; }
        if (button == pigIronButton) { statsState.terrainType = Good.PIG_IRON; return; }
        if (button == this.goldBarsButton) { statsState.terrainType = Good.GOLDBARS; return; }
        if (button == swordButton) { statsState.terrainType = Good.SWORD; return; }
        if (button == shieldButton) { statsState.terrainType = Good.SHIELD; return; }
        if (button == shovelButton) { statsState.terrainType = Good.SHOVEL; return; }
        if (button == hammerButton) { statsState.terrainType = Good.HAMMER; return; }
        if (button == axeButton) { statsState.terrainType = Good.AXE; return; }
        if (button == sawButton) { statsState.terrainType = Good.SAW; return; }
        if (button == pickButton) { statsState.terrainType = Good.PICK; return; }
        if (button == scytheButton) { statsState.terrainType = Good.SCYTHE; return; }
        if (button == hatchetButton) { statsState.terrainType = Good.HATCHET; return; }
        if (button == nippersButton) { statsState.terrainType = Good.NIPPERS; return; }
        if (button == fishingRodButton) { statsState.terrainType = Good.FISHING_ROD; return; }
        if (button == fishButton) { statsState.terrainType = Good.FISH; return; }
        if (button == pigButton) { statsState.terrainType = Good.PIG; return; }
        if (button == hamButton) { statsState.terrainType = Good.HAM; return; }
        if (button == cornButton) { statsState.terrainType = Good.CORN; return; }
        if (button == flourButton) { statsState.terrainType = Good.FLOUR; return; }
        if (button == breadButton) { statsState.terrainType = Good.BREAD; return; }
    }
}
