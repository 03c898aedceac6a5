/*
 * Computes and shows a ground sample report for one tile. The constructor zeroes the four deposit
 * sums on the CityState and walks 24 rings around the tile. For each visited tile it adds the
 * deposit amount times a distance weight to the sum for that deposit type. The sums are then
 * divided by 16 and capped at 999. paintContent reads them back from the CityState and turns each
 * into a text rating through describeGroundLevel.
 */
package net.syretra.game.serflings.screens;

import java.util.HashMap;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.image.OffsetBitmap;
import net.syretra.cursor.CursorView;
import net.syretra.messages.Messages;

/**
 * The ground analysis window. Samples the ground of all points within
 * a radius of 24 around the selected point, weighting nearer points more.
 */
public final class GroundAnalysisDialog extends BaseScreen {

    /** Tile map to analyze. */
    private TileGrid tileMap;

    /** Player's city state. */
    private CityState player;

    /** Center tile index for the analysis. */
    private int tileIndex;

    /** Close button. */
    private Button closeButton;

    /**
     * Maps each sampled tile index to the weight it was sampled with; the constructor clears it
     * first, and a tile reached more than once keeps the last weight written.
     */
    public HashMap tileIndexMap = new HashMap();

    /**
     * Creates the dialog and analyzes the ground around the given tile.
     */
    public GroundAnalysisDialog(TileGrid map, CityState player, int idx) {
        this.tileMap = map;
        this.player = player;
        this.tileIndex = idx;

        closeButton = (Button) attach(new Button("dialog-soilsamples-close", Sprites.closeIcon));
        closeButton.setPosition(120, 137);

        GroundAnalysisDialog dialog = this;

        dialog.tileIndexMap.clear();

        // The sums are added to in place, so they must start at zero for each new analysis.
        dialog.player.firstDepositSamples = 0;dialog.player.secondDepositSamples = 0;dialog.player.thirdDepositSamples = 0;dialog.player.fourthDepositSamples = 0;

        int i = dialog.tileMap.toPosition(dialog.tileIndex);
        int up1 = 0;
        // v is the weight: 24 for the first ring, dropping by one per ring down to 1 for the 24th.
        int v =  24;
        // Walk rings of growing radius around the center; nearer rings weigh more
        do {
            // Each ring begins with a step of 4, one tile in the address scheme, so the first
            // sample is not taken on the given tile itself.
            i += 4;
            i &= dialog.tileMap.getCounterA();
            // Ring up1 walks six legs of up1 + 1 samples, one leg per offset, so it holds 6 * (up1
            // + 1) samples and the 24 rings hold 1800 in all.
            for (int x = up1;x >=0; x--) {
                dialog.addGroundSample(v, i);
                i = (i + dialog.tileMap.getCounterF()) & dialog.tileMap.getCounterA();
            }
            for (int x = up1;x >=0; x--) {
                dialog.addGroundSample(v, i);
                i = (i + dialog.tileMap.getCounterH()) & dialog.tileMap.getCounterA();
            }
            for (int x = up1;x >=0; x--) {
                dialog.addGroundSample(v, i);
                i = (i + dialog.tileMap.getCounterJ()) & dialog.tileMap.getCounterA();
            }
            for (int x = up1;x >=0; x--) {
                dialog.addGroundSample(v, i);
                i = (i + dialog.tileMap.getCounterL()) & dialog.tileMap.getCounterA();
            }
            for (int x = up1;x >=0; x--) {
                dialog.addGroundSample(v, i);
                i += 4;
                i &= dialog.tileMap.getCounterA();
            }
            for (int x = up1;x >=0; x--) {
                dialog.addGroundSample(v, i);
                i = (i + dialog.tileMap.getCounterD()) & dialog.tileMap.getCounterA();
            }
            v--;
        } while (++up1 < 24);
        // Scale the sums down and cap them at 999
        int tmp;
        // The unsigned shift divides by 16 and the cap keeps each value to three digits; for
        // example, a sum of 20000 becomes 1250 and is cut to 999.
        dialog.player.firstDepositSamples = tmp = (dialog.player.firstDepositSamples >>> 4); if (tmp >= 1000) { dialog.player.firstDepositSamples = 999; }
        dialog.player.secondDepositSamples = tmp = (dialog.player.secondDepositSamples >>> 4); if (tmp >= 1000) { dialog.player.secondDepositSamples = 999; }
        dialog.player.thirdDepositSamples = tmp = (dialog.player.thirdDepositSamples >>> 4); if (tmp >= 1000) { dialog.player.thirdDepositSamples = 999; }
        dialog.player.fourthDepositSamples = tmp = (dialog.player.fourthDepositSamples >>> 4); if (tmp >= 1000) { dialog.player.fourthDepositSamples = 999; }
    }

    /**
     * Adds one tile's deposit to the matching CityState sum, weighted by samplesByDistance, and
     * records the tile in tileIndexMap whether or not it holds a deposit.
     */
    private void addGroundSample(int samplesByDistance, int circleIndex) {

        final int n = circleIndex;
        final TileGrid tileGrid = this.tileMap;
        final HashMap tileSampleCount = this.tileIndexMap;
        final CityState cityState = this.player;

        tileSampleCount.put(tileGrid.toTileIndex(n), samplesByDistance);

        {
            final Tile2 tile;
            final int objectCode;
            // Tiles whose object code (low seven bits) lies in the FLAG to BUILDING_LARGE range,
            // inclusive, add nothing.
            if ((objectCode = (tile = tileGrid.getTileAt(n)).getObjectData() & 0x7f) < MapObjectType.FLAG.getCode() || objectCode > MapObjectType.BUILDING_LARGE.getCode()) {
                final int tileObjectLowB;
                if ((tileObjectLowB = tile.getLowByte()) != 0) {
                    final int typeOfGroundSample;
                    // The low byte holds the deposit type in its top three bits and the amount in
                    // its low five; for example, 0x45 gives type 2 and amount 5, which at weight
                    // 24 adds 120 to the second sum.
                    if ((typeOfGroundSample = tileObjectLowB >>> 5) != 0) {
                        final int amountOfGroundSample;
                        final int groundSample = (amountOfGroundSample = tileObjectLowB & 0x1f) * samplesByDistance;
                        // Only types 1 to 4 have a sum; types 5 to 7 match no case and are
                        // ignored.
                        switch (typeOfGroundSample) {

                            case 1:
                                cityState.firstDepositSamples = cityState.firstDepositSamples + groundSample;
                                // Each sum is held to at most 65535, which the later divide by 16
                                // turns into at most 4095 before the 999 cap.
                                if (cityState.firstDepositSamples > 65535) { cityState.firstDepositSamples = 65535;
                                }
                                break;

                            case 2:
                                cityState.secondDepositSamples = cityState.secondDepositSamples + groundSample;
                                if (cityState.secondDepositSamples > 65535) { cityState.secondDepositSamples = 65535;
                                }
                                break;

                            case 3:
                                cityState.thirdDepositSamples = cityState.thirdDepositSamples + groundSample;
                                if (cityState.thirdDepositSamples > 65535) { cityState.thirdDepositSamples = 65535;
                                }
                                break;

                            case 4:
                                cityState.fourthDepositSamples = cityState.fourthDepositSamples + groundSample;
                                if (cityState.fourthDepositSamples > 65535) { cityState.fourthDepositSamples = 65535;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a scaled value to a rating message key. Values of 0 or less mean not present, and the
     * bands rise at 100, 180, 240, 300, 400, 500, 600 and 800; for example, 250 rates below
     * average and 800 or more rates perfect.
     */
    private static String describeGroundLevel(int value) {
        final String msg;
        if (value <= 0) msg = "window.groundAnalysis.notPresent";
        else if (value < 100) msg = "window.groundAnalysis.minimum";
        else if (value < 180) msg = "window.groundAnalysis.veryFew";
        else if (value < 240) msg = "window.groundAnalysis.few";
        else if (value < 300) msg = "window.groundAnalysis.belowAverage";
        else if (value < 400) msg = "window.groundAnalysis.average";
        else if (value < 500) msg = "window.groundAnalysis.aboveAverage";
        else if (value < 600) msg = "window.groundAnalysis.much";
        else if (value < 800) msg = "window.groundAnalysis.veryMuch";
        else msg = "window.groundAnalysis.perfect";

        return Messages.get(msg);
    }

    /** {@inheritDoc} */
    @Override protected final void drawContent(CursorView cursor) {
    }

    @Override protected final void paintContent(OffsetBitmap buffer) {

        final BitmapFont font = SerflingsGame.getInstance().getFont();

        final Sprite b = SpriteLoader.getSprite(SpriteId.STATS_BACKGROUNDS.getFirstId());
        drawLayout(buffer, b);

        buffer.draw(SpriteLoader.getSprite(898), 64, 19);

        buffer.draw(SpriteLoader.getSprite(917), 16, 59);
        buffer.draw(SpriteLoader.getSprite(914), 16, 79);
        buffer.draw(SpriteLoader.getSprite(916), 16, 99);
        buffer.draw(SpriteLoader.getSprite(913), 16, 119);

        String name = Messages.get("window.groundAnalysis.header") + ":";
        int border = 0;
        if (name.length() < 16) {
            border = (16 - name.length()) / 2;
        }
        // The header is centred on a 16-character line at 8 pixels per character; an 11-character
        // header gives border 2 and x = 8 + 16 = 24, and headers of 16 or more start at x 8.
        font.draw(buffer, name, 8 + (border << 3), 39, ColorScheme.text);

        int value;
        // The values are scaled before rating: the first and fourth are doubled, the second is
        // used as is and the third is halved, so a stored 150 rates as 300 (average) in the first
        // row but 75 (minimum) in the third.
        font.draw(buffer, describeGroundLevel((value = player.firstDepositSamples) + value), 32, 63, ColorScheme.text);
        font.draw(buffer, describeGroundLevel(player.secondDepositSamples), 32, 83, ColorScheme.text);
        font.draw(buffer, describeGroundLevel((value = player.thirdDepositSamples) >>> 1), 32, 103, ColorScheme.text);
        font.draw(buffer, describeGroundLevel((value = player.fourthDepositSamples) + value), 32, 123, ColorScheme.text);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isAnimating() {
        return true;
    }

    @Override
    public final void onClick(Button pressed) {
        // Every button press plays the click, and only the close button closes the window.
        SoundController.playSound(SoundEffects.click);
        if (pressed == closeButton) {
            requestClose();
        }
    }
}
