package net.syretra.game.serflings.winconditions;

import net.syretra.image.Bitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Group;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.objectives.ConditionRow;
import net.syretra.game.serflings.objectives.WinConditionSource;

/**
 * Win conditions widget.
 */
public final class WinConditionsWidget extends Group {

    /** Source providing content of this widget. */
    private WinConditionSource conditions;

    /** Whether the condition rows are hidden. */
    private boolean expanded = true;

    /**
     * The source may be null. Both event handlers then return at once, without calling the
     * superclass, so nothing is laid out or drawn.
     */
    public WinConditionsWidget(final WinConditionSource ws) {
        this.conditions = ws;
    }

    /* ****************************************** *
     * Events.                                    *
     * ****************************************** */

    @Override
    public final void onPointerInput(final CursorView input) {
        if (this.conditions == null) {
            return;
        }

        // The source is refreshed here, so the text drawn in paintContent is whatever the last pointer
        // event computed.
        GameState gs = SerflingsGame.getInstance().game.state;
        CityState cs = SerflingsGame.getInstance().localPlayer;
        this.conditions.update(gs, cs);

        String title = this.conditions.getTitle();
        ConditionRow[] rows = this.conditions.getRows();

        BitmapFont f = SerflingsGame.getInstance().getFont();

        // Each visible row takes char height + 2, plus 5 more if highlighted. With char height 8,
        // one highlighted row and two plain rows give 15 + 10 + 10 = 35. This must match the
        // advance in the drawing loop of paintContent.
        int height = 0;
        // Rows are measured only while expanded is false; otherwise height stays 0 and only the
        // title is sized.
        if (!this.expanded) {
            for (ConditionRow row : rows) {
                if (!row.visible) {
                    continue;
                }
                if (row.highlighted) {
                    height += 5;
                }
                height += f.getCharHeight() + 2;
            }
        }

        int textwidth = f.getTextWidth(title);
        if (!this.expanded) {
            for (ConditionRow row : rows) {
                if (!row.visible) {
                    continue;
                }
                int lineWidth = f.getTextWidth(row.text);
                if (lineWidth > textwidth) {
                    textwidth = lineWidth;
                }
            }
        }
        // Width pads the widest text by 6. Height is the title line + 2, plus 8 when rows are
        // shown (room for the separator) or 6 when not, plus the row block.
        setSize(textwidth + 6, f.getCharHeight() + 2 + (this.expanded ? 6 : 8)
            + height);
        setBorderWidth(ColorScheme.BORDER_WIDTH);

        enablePadding(1);

        // Highlight if hovered by cursor.
        if (isHovered()) {
            // The border uses shade 0 of the local player's slot color when hovered and shade 3
            // otherwise; the separator in paintContent reuses it through getRadius.
            setRadius(((PlayerSlot) gs.config.players.get(cs.getPlayerId())).color.getPalette()[0]);
        } else {
            setRadius(((PlayerSlot) gs.config.players.get(cs.getPlayerId())).color.getPalette()[3]);
        }

        super.onPointerInput(input);
    }

    @Override
    public final void paintContent(final Bitmap target) {
        if (this.conditions == null) {
            return;
        }
        BitmapFont f = SerflingsGame.getInstance().getFont();

        String title = this.conditions.getTitle();
        int status = this.conditions.getStatus();
        ConditionRow[] rows = this.conditions.getRows();

        // The title sits 4 px right of and 5 px below the widget origin.
        int textX = this.getPosX() + 4;
        int textY = this.getPosY() + 5;
        f.drawWithShadow(target, title, textX, textY, status,
            ColorScheme.TEXT_COLOR);

        if (!this.expanded) {
            // A one-pixel separator at char height + 9 below the top, drawn only when rows are
            // shown.
            target.fillRect(this.getPosX(), this.getPosY()
                + f.getCharHeight() + 2 + 7, this.getOuter().width, 1, this
                    .getRadius());
        }

        textY += 2;
        if (!this.expanded) {
            for (ConditionRow row : rows) {
                if (!row.visible) {
                    continue;
                }
                if (row.highlighted) {
                    textY += 5;
                }
                // Advance before drawing each row, matching the height loop in onPointerInput.
                textY += f.getCharHeight() + 2;
                f.drawWithShadow(target, row.text, textX, textY, row.state,
                    ColorScheme.TEXT_COLOR);
            }
        }

        super.paintContent(target);
    }

    /* ****************************************** *
     * Methods.                                   *
     * ****************************************** */

    /**
     * Toggles whether the condition rows are shown.
     */
    public final void toggleExpanded() {
        this.expanded = !this.expanded;
    }

}
