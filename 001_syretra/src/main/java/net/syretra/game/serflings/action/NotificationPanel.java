/*
 * Shows one game notification: a background, a fixed sprite, the localized text centred in rows,
 * and an icon chosen by the message type. A static table maps each MessageType to a Message
 * holding the icon branch (code), a sprite parameter (priority) and a text key. The constructor's
 * position value is read differently by each icon branch. drawContent posts the panel to
 * WindowManager on a primary click. paintContent does all of the drawing.
 */
package net.syretra.game.serflings.action;

import java.util.HashMap;

import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.ui.widget.window.WindowManager;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.ControlBindings;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.screen.BaseScreen;

public final class NotificationPanel extends BaseScreen {

    private net.syretra.game.serflings.screen.MessageType type = net.syretra.game.serflings.screen.MessageType.NONE;
    private int index;
    /**
     * Raw HashMap keyed by MessageType. Lookups that miss fall back to the NONE entry.
     */
    private static HashMap infoByType = new HashMap();

    static {
        // This map is filled once when the class initialises, and the buildingCounts entries are
        // read at that moment. The first Message argument selects the icon branch in paintContent,
        // and the second is the icon type used by codes 3 and 4.
        infoByType.put(net.syretra.game.serflings.screen.MessageType.UNDER_ATTACK, new Message(0, 0, "notification.underAttack"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.LOST_FIGHT, new Message(0, 0, "notification.fight.lost"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.VICTORY_FIGHT, new Message(0, 0, "notification.fight.victory"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.MINE_EMPTY, new Message(1, 0, "notification.emptyMine"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.CALL_TO_LOCATION, new Message(3, 144, "notification.call.location"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.KNIGHT_OCCUPIED, new Message(2, 0, "notification.building.knightOccupied"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.NEW_STOCK, new Message(3, BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.STOCK.getValue()], "notification.building.newStock"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.LOST_LAND, new Message(0, 0, "notification.lost.land"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.LOST_BUILDINGS, new Message(0, 0, "notification.lost.landAndBuilding"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.EMERGENCY_ACTIVE, new Message(3, BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.STOCK.getValue()] + 1, "notification.emergency.start"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.EMERGENCY_NEUTRAL, new Message(3, BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.CASTLE.getValue()], "notification.emergency.end"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.FOUND_GOLD, new Message(4, 47, "notification.resourceFound.gold"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.FOUND_IRON, new Message(4, 44, "notification.resourceFound.iron"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.FOUND_COAL, new Message(4, 46, "notification.resourceFound.coal"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.FOUND_GRANITE, new Message(4, 43, "notification.resourceFound.granite"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.CALL_TO_MENU, new Message(5, 0, "notification.call.menu"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.SINCE_SAVE_30MIN, new Message(4, 93, "notification.save.min30"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.SINCE_SAVE_1H, new Message(4, 93, "notification.save.h1"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.CALL_TO_STOCK, new Message(3, BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.STOCK.getValue()], "notification.call.building"));
        infoByType.put(net.syretra.game.serflings.screen.MessageType.NONE, new Message(0, 0, null)); //empty message 
    }

    /**
     * The meaning of notificationPosition depends on the icon branch. Code 0 uses it as an index
     * into playerViews. Code 1 adds it to the stone mine sprite. Code 2 expects 0 to 2. Code 5
     * indexes an eight-element array, so other values throw ArrayIndexOutOfBoundsException.
     */
    public NotificationPanel(net.syretra.game.serflings.screen.MessageType notificationType, int notificationPosition) {
        type = notificationType;
        index = notificationPosition;
    }

    public static void drawCenteredLines(Bitmap bitmap, String[] lines) {
        drawLines(bitmap, lines, 0);
    }

    /**
     * Each line shorter than 16 characters is centred by padding (16 - length) / 2 cells of 8
     * pixels. For example, "Hello" gets padding 5, so x = 48. Row y is 19 + 10 * (line + offset),
     * so with offset 0 the first row is at y = 19. Lines of 16 or more characters start at x = 8.
     */
    public static void drawLines(Bitmap bitmap, String[] lines, int offset) {
        for (int line = 0; line < lines.length; ++line) {
            int padding = 0;
            if (lines[line].length() < 16) {
                padding = (16 - lines[line].length()) / 2;
            }
            SpriteDrawer.drawText(bitmap, 8 + (padding << 3), 19 + line * 10 + offset * 10, Palettes.menuPalette, null, lines[line]);
        }
    }

    /**
     * col is in 8-pixel cells, so col 5 gives x = 48. The icon sits one row below the text: two
     * text rows give y = 49. A castle sprite under three or more rows moves up 10 pixels. cursor
     * selects the MINIMAP_BUTTON_LAND base with drawSprite, or the TREE base with
     * drawSpriteOffset.
     */
    private static void drawIcon(Bitmap bitmap, int col, int aBuildingType, int rows, boolean cursor) {
        int screen = 8 + (col << 3);
        int y = 19 + (rows + 1) * 10;
        if (rows >= 3 && aBuildingType == BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.CASTLE.getValue()]) {
            y -= 10;
        }
        if (cursor) {
            SpriteDrawer.drawSprite(bitmap, screen, y, SpriteId.MINIMAP_BUTTON_LAND.getFirstId() + aBuildingType);
        } else {
            SpriteDrawer.drawSpriteOffset(bitmap, screen, y, SpriteId.TREE.getFirstId() + aBuildingType, false);
        }
    }

    @Override
    protected final void drawContent(CursorView cursor) {
        // The cast assumes the button manager is a ControlBindings; anything else throws
        // ClassCastException.
        ControlBindings buttonManager = (ControlBindings) InputSystem.getButtonManager();
        // Only a present cursor together with the primary click closes the panel through
        // WindowManager. All other input is ignored.
        if (cursor != null && buttonManager.primaryClick.isJustPressed()) {
            WindowManager.postMessage(this);
        }
    }

    @Override
    protected final void paintContent(OffsetBitmap bitmap) {
        // draw the background
        drawLayout(bitmap, Sprites.soldierFrames[4]);

        // get label info
        Message info;
        // Because NONE is always put in the table, this fallback never leaves info null.
        if ((info = (Message) infoByType.get(type)) == null) {
            info = (Message) infoByType.get(net.syretra.game.serflings.screen.MessageType.NONE);
        }

        // Used only by icon branch 5, indexed by this.index.
        int[] spriteSetIds = new int[]{230, 231, 232, 233, 234, 235, 298, 299};

        // Drawn on every notification, before the text, at a fixed position.
        SpriteDrawer.drawSprite(bitmap, 120, 137, SpriteId.MINIMAP_BUTTON_LAND.getFirstId() + 288);

        // The number of resulting lines positions every icon below the text.
        String[] lines = Messages.split(Messages.get(info.text, new Object[0]));
        drawLines(bitmap, lines, 0);

        //add the icons depending on the message kind
        switch (info.code) {
            // Code 0 shows a 48 by 72 rectangle in the player's first palette colour, with the
            // player's image on it. The top is posY minus 4 (72 / 18). posY is clamped to 84:
            // three lines give 59, while seven lines would give 99, which is clamped to 84.
            case 0:
                int color;
                int space;
                int posX = 48;
                int posY = 19 + (lines.length + 1) * 10;
                if (posY > 84) {
                    posY = 84;
                }
                int width = 48;
                int height = 72;
                color = ((PlayerSlot) SerflingsGame.getInstance().game.state.config.players.get(BitMask.cellData.playerViews[index].state.getPlayerId())).color.getPalette()[0]; // player color
                bitmap.fillRect(posX, posY - (height / 18), width, height, color);

                posX = 56;
                // An image code of 0 selects sprite 281. Any other code c selects c + 267 (code 3
                // gives 270), added to the MINIMAP_BUTTON_LAND base.
                SpriteDrawer.drawSprite(bitmap, posX, posY, SpriteId.MINIMAP_BUTTON_LAND.getFirstId() + ((space = ((PlayerSlot) SerflingsGame.getInstance().game.state.config.players.get(BitMask.cellData.playerViews[index].state.getPlayerId())).image.getCode()) != 0 ? space + 267 : 281));
                break;
            case 1:
                int typs;
                // This local index shadows the field, so the field is read as this.index. Column 5
                // gives x = 48.
                int index = 5;
                typs = BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.STONE_MINE.getValue()] + this.index;
                drawIcon(bitmap, index, typs, lines.length, false);
                break;
            case 2:
                int index2 = 0;
                // Positions 0 and 1 draw at column 6 (x = 56), and position 2 at column 4 (x =
                // 40). Any other value fails the assertion and returns without an icon.
                switch (this.index) {
                    case 0:
                        index2 = 6;
                        typs = BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.GUARD_ROOM.getValue()];
                        break;
                    case 1:
                        index2 = 6;
                        typs = BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.WATCH_TOWER.getValue()];
                        break;
                    case 2:
                        index2 = 4;
                        typs = BitMask.spriteIds[net.syretra.game.serflings.building.BuildingType.GARRISON.getValue()];
                        break;
                    default:
                        net.syretra.game.serflings.debug.Assert.fail("Unexpected notification position", false);
                        return;
                }
                drawIcon(bitmap, index2, typs, lines.length, false);
                break;
            // Code 3 draws the table's sprite parameter at column 4 from the TREE base. For
            // example, CALL_TO_LOCATION draws 144.
            case 3:
                int index5 = 4;
                int parameter = info.priority;
                drawIcon(bitmap, index5, parameter, lines.length, false);
                break;
            // Code 4 draws at column 7 (x = 64) from the MINIMAP_BUTTON_LAND base.
            case 4:
                int index6 = 7;
                int field = info.priority;
                drawIcon(bitmap, index6, field, lines.length, true);
                break;
            // Codes outside 0 to 5 would draw no icon; every table entry uses 0 to 5.
            case 5:
                int index7 = 7;
                int Mode = spriteSetIds[this.index];

                drawIcon(bitmap, index7, Mode, lines.length, true);
                break;
        }

    }
}
