/*
 * Draws an intro picture scaled into the area left between the border sprites, paints a toolbar
 * panel over it, and leaves for the main menu on enter, space, escape or button 1 in onDragged.
 * onPointerInput advances a frame counter by wall-clock time rather than by the number of calls.
 */
package net.syretra.game.serflings.menu;

import java.awt.Dimension;

import net.syretra.engine.core.graphics.Bitmaps;
import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.screens.Screen;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.action.ToolbarPanel;

public final class IntroScreen extends Screen {
    private ToolbarPanel animator;
    private Bitmap frameImage;
    private Dimension frameSize;
    private int frame;
    private int loopCount;
    private long startTime;

    public IntroScreen() {
        this.animator = new ToolbarPanel(false);
        this.frameSize = new Dimension();
        this.frame = 1;
        this.loopCount = 1;
    }

    @Override
    protected final void drawContent(final OffsetBitmap bitmap) {
        // The inner area is the target size minus the border sprite widths and heights, clamped at
        // 0; its top-left corner sits at the soldier width and the flag height.
        int w = bitmap.width - (Sprites.soldierImage.width + Sprites.knightImage.width);
        int h = bitmap.height - (Sprites.flagImage.height + Sprites.archerImage.height);

        if (w < 0) w = 0;
        if (h < 0) h = 0;

        final int x = Sprites.soldierImage.width;
        final int y = Sprites.flagImage.height;

        // The resized image is cached and rebuilt only when the inner size changes.
        if ((frameImage == null) || frameSize.width != w || frameSize.height != h) {
            frameImage = Bitmaps.resize(Sprites.arrowImage, w, h, true);
            frameSize.setSize(w, h);
        }

        final Bitmap image = frameImage;

        bitmap.drawPart(image, x, y, w, h);

        final int modulo = frame;
        animator.paint(bitmap);
    }

    @Override
    protected final void onPointerInput(final CursorView view) {
        // The first call only records the start time, so timing starts from that call rather than
        // from construction.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            return;
        }

        final long now;
        final long elapsed = (now = System.currentTimeMillis()) - startTime;

        // 107 * (1000 / 25) = 4280 ms per loop. When the loop count runs out, the frame advances
        // and wraps from 10 back to 1, and frame 9 gets a count of 2, so it lasts about twice as
        // long.
        if (elapsed > 107 * (1000 / 25)) {
            loopCount -= 1;
            startTime = now;
        }

        if (loopCount <= 0) {
            loopCount = 1;
            frame += 1;

            if (frame > 10) {
                frame = 1;
                return;
            }

            if (frame == 9) loopCount += 1;
        }
    }

    @Override
    public final void onPressed(final int ch) {
        // enter, space or escape
        if (ch == 10 ||
                ch == 32 ||
                ch == 27) {
            SerflingsGame.getInstance().showMenu();
        }
    }

    @Override
    public final void onDragged(final int ch) {
        if (ch == 1) {
            SerflingsGame.getInstance().showMenu();
        }
    }
}
