/*
 * A LayoutBox that ignores pointer input and paints nothing. It keeps the ToolbarPanel passed to
 * its constructor.
 */
package net.syretra.game.serflings.action;

import net.syretra.image.Bitmap;
import net.syretra.cursor.CursorView;
import net.syretra.ui.widget.LayoutBox;

final class NoOpPanelListener extends LayoutBox {

    private ToolbarPanel owner;

    NoOpPanelListener(ToolbarPanel panel) {
        owner = panel;
    }

    @Override
    protected final void onPointerInput(CursorView cursorView) {
    }

    @Override
    public final void paintContent(Bitmap bitmap) {
    }
}
