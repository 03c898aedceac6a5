/*
 * Shows the transport view of a storage building: the serfs in its queue on the left and its goods
 * on the right. The goods are the one its carrier is releasing plus its inputs. The constructor
 * refuses non-storage buildings, looks up the inventory by the building's encoded position and
 * prepares two header icons. drawContent closes the window once the building is gone, locked, no
 * longer storage or owned by another player. The back button opens the castle resources box for
 * the same building.
 */
package net.syretra.game.serflings.screens;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Set;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.action.BoxType;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.cursor.CursorView;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.messages.Messages;

/**
 * The transport window of a storage building showing the serfs
 * and goods in its outgoing queues.
 */
public final class InventoryDialog extends BaseScreen {

    /** Game state. */
    private GameState gameState;

    /** City state */
    private CityState player;

    /** Building reference. */
    private Building building;

    /** Inventory reference. */
    private BuildingInventory inventory;

    /** Close button. */
    private Button closeButton;

    /** Back button. */
    private Button backButton;

    /**
     * Both icons are 28 by 16 bitmaps; the constructor fills each with the background colour and
     * then copies in a cut-out of a store button sprite.
     */
    private Bitmap serfsIcon = new Bitmap(28, 16);
    private Bitmap goodsIcon = new Bitmap(28, 16);

    /**
     * Creates the dialog for the given storage building.
     */
    public InventoryDialog(GameState gameState, CityState player, Building building) {

        this.finished = true;

        this.gameState = gameState;
        this.player = player;
        this.building = building;

        final BuildingType type;
        if (!((type = building.getType()).isStorage())) {
            // Non-storage buildings are refused with an IllegalArgumentException before any lookup
            // or widget setup.
            throw new IllegalArgumentException("Building type + " + type + " has no inventory");
        }

        // The inventory comes from gameState.buildings at the building's encoded position, not
        // from the Building object itself.
        this.inventory = gameState.buildings[building.encodePosition()];

        closeButton = (Button) attach(new Button("dialog-inventorydata-close", Sprites.closeIcon));
        closeButton.setPosition(120, 137);

        backButton = (Button) attach(new Button("dialog-inventorydata-back", Sprites.backIcon));
        backButton.setPosition(104, 137);

        Sprite icon = SpriteLoader.getSprite(SpriteId.BUTTON_STORE_CONF_SERF.getFirstId());
        serfsIcon.drawRect(0, 0, serfsIcon.width, serfsIcon.height, ColorScheme.background);
        serfsIcon.drawSubImage(icon, 1, 1, 3, 31,26, 14);
        icon = SpriteLoader.getSprite(SpriteId.BUTTON_STORE_CONF_GOODS.getFirstId());
        goodsIcon.drawRect(0, 0, serfsIcon.width, serfsIcon.height, ColorScheme.background);
        goodsIcon.drawSubImage(icon, 1, 1, 3, 31,26, 14);
    }

    /** {@inheritDoc} */
    @Override
    protected final void drawContent(CursorView cursor) {
        // Verify that the building has not been destroyed
        if (gameState.roads[this.building.typeId] == null || this.building.isLocked() || !this.building.getType().isStorage()) {
            requestClose();
            return;
        }
        // Verify that the building is still owned
        if ((this.building.flags & 3) != player.getPlayerIndex()) {
            requestClose();
            return;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void paintContent(OffsetBitmap buffer) {

        final BitmapFont font = SerflingsGame.getInstance().getFont();

        final Sprite b = SpriteLoader.getSprite(SpriteId.DIALOG_BACKGROUNDS.getIds()[2]);
        drawLayout(buffer, b);

        String s = Messages.get("window.inventorydata.transport.title");
        font.drawWithShadow(buffer, s,
            (Sprites.towerImage.width - font.getTextWidth(s)) / 2,
            Sprites.towerImage.height + (16 - font.getCharHeight()) / 2,
            ColorScheme.text, ColorScheme.shadow);

        // Content starts below the 16-pixel title band under the tower image height, plus a
        // 4-pixel gap.
        int y = Sprites.towerImage.height + 16;

        y += 4;

        s = Messages.get("window.inventorydata.transport.outgoingQueues");
        // The outgoing-queues caption may span several lines; each line is centred on its own and
        // advances y by the character height plus 4.
        final String[] lines = Messages.split(s);
        for (final String s1 : lines) {
            font.draw(buffer, s1, (Sprites.towerImage.width - font.getTextWidth(s1)) / 2, y, ColorScheme.text);
            y += font.getCharHeight() + 4;
        }

        buffer.draw(serfsIcon, 27, y);
        buffer.draw(goodsIcon, 89, y);

        y += 16;

        // List serfs
        y += 4;
        // The area below the icons is split into two columns, each 60 pixels tall, (width - 24) /
        // 2 - 2 wide and 4 pixels apart; with a 144-pixel image that gives width 58 at x 12 and x
        // 74.
        final Rectangle r1 = new Rectangle(12, y, (Sprites.towerImage.width - 12 - 12) / 2 - 2, 60);
        final Rectangle r2 = new Rectangle(12 + (Sprites.towerImage.width - 12 - 12) / 2 - 2 + 4, y,  (Sprites.towerImage.width - 12 - 12) / 2 - 2, 60);

        final ArrayList serfImages = new ArrayList();
        // Adds one sprite per queued TileData, taken from its element kind's sprite id, in the
        // set's iteration order.
        for (final TileData tds : (Set<TileData>) inventory.getQueue()) {
            serfImages.add(SpriteLoader.getSprite(tds.getElementKind().getSpriteId()));
        }

        drawItemGrid(buffer, r1, serfImages);

        // List of goods
        serfImages.clear();
        final TileData carrier;
        // A good being released by the carrier is listed first, ahead of the inputs, and only when
        // the carrier's task is RELEASING_GOOD.
        if ((carrier = inventory.carrier) != null && carrier.getKind() == SerflingTask.RELEASING_GOOD) {
            final Good good;
            if ((good = Good.findById(carrier.getTagA())) != null && good.getTitleId() != -1) {
                final Sprite bg = SpriteLoader.getSprite(good.getTitleId());
                serfImages.add(bg);
            }
        }

        for (final Good good : inventory.inputs) {
            if (good != null) {
                // Empty input slots and goods without a title sprite (titleId -1) are left out.
                if (good.getTitleId() != -1) {
                    final Sprite bg = SpriteLoader.getSprite(good.getTitleId());
                    serfImages.add(bg);
                }
            }
        }

        drawItemGrid(buffer, r2, serfImages);
    }

    /**
     * Renders a grid of items.
     * @param buffer The graphics buffer
     * @param bounds The bounding rectangle
     * @param images The images to draw
     */
    private static void drawItemGrid(OffsetBitmap buffer, Rectangle bounds, ArrayList images) {

        int cellWidth;
        int cellHeight;

        if (images.isEmpty()) { return;
        }

        // All cells use the first image's width and height.
        final Bitmap bg = (Sprite) images.get(0);
        cellWidth = bg.width;
        cellHeight = bg.height;

        int colsPerRow;
        int rowsPerColumn;

        // Both counts are at least 1, so an image larger than the bounds still gets one column and
        // one row.
        if ((colsPerRow = bounds.width / cellWidth) == 0) { colsPerRow++;
        }

        if ((rowsPerColumn = bounds.height / cellHeight) == 0) {
            rowsPerColumn++;
        }

        // Initialize layout
        final int[] rows = new int[rowsPerColumn];

        int col = 0;

        // Images fill row 0 up to colsPerRow, then row 1 and so on; once every row is full the
        // index wraps to 0, and further images go one per row in turn. For example, 3 columns, 3
        // rows and 10 images give row counts 4, 3 and 3.
        for (int i = 0; i < images.size(); i++) {
            rows[col]++;
            if (rows[col] >= colsPerRow) {
                col++;
                if (col >= rows.length) { col = 0;
                }
            }
        }

        int off = 0;

        for (int y = 0; y < rowsPerColumn; y++) {
            final int xCount = rows[y];

            // The free space in a row is shared into xCount + 1 equal gaps; 3 images of width 16
            // in 58 pixels give a gap of 2 and x offsets 2, 20 and 38.
            final int xSkip = (bounds.width - cellWidth * xCount) / (xCount + 1);

            for (int x = 0; x < xCount; x++) {
                // off walks the list in order, so images are drawn row by row in the order they
                // were counted.
                final Sprite imgData = (Sprite) images.get(off++);

                final int bx = bounds.x + x * (xSkip + cellWidth) + xSkip;
                final int by = bounds.y + y * cellHeight;

                buffer.draw(imgData, bx, by);
            }
        }
    }


    /** {@inheritDoc} */
    @Override
    public final void onClick(Button pressed) {
        // Every press plays the click; close ends the window, and back opens the castle resources
        // box for the building's typeId.
        SoundController.playSound(SoundEffects.click);
        if (pressed == closeButton) {
            requestClose();
            return;
        }
        if (pressed == backButton) {
            SerflingsGame.getInstance().getSoundManager().openView(BoxType.BOX_CASTLE_RES, this.building.typeId);
        }
    }
}
