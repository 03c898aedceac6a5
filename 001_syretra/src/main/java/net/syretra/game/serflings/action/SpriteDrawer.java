/*
 * Static helpers that look up sprites by id through SpriteLoader and draw them onto a Bitmap, and
 * that draw text and numbers with the game's BitmapFont. Most sprite paths add the sprite's clip
 * width and height to the given position before drawing. The offset, scaled and palette variants
 * all end in drawSpriteFull, which wraps the sprite in a FadeBitmap only when alpha is below 1.
 * drawNumber builds its digits one at a time through drawChar, eight pixels apart.
 */
package net.syretra.game.serflings.action;

import net.syretra.bitmapfont.BitmapFont;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.FadeBitmap;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.image.Bitmap;

/**
 * Convenience methods for drawing sprites, text and numbers.
 */
public final class SpriteDrawer {
    /**
     * Always shifts by the sprite's clip size and draws it without mask, palette or fade.
     */
    public static void drawSprite(Bitmap g, int x, int y, int id) {
        Sprite s = SpriteLoader.getSprite(id);
        g.draw(s, x + s.getClipWidth(), y + s.getClipHeight());
    }

    public static void drawSpriteOffset(Bitmap g, int x, int y, int id, boolean withOffset) {
        drawSpriteFull(g, x, y, id, withOffset, null, 1.0f);
    }

    public static void drawSpriteScaled(Bitmap g, int x, int y, int id, boolean withOffset, float alpha) {
        drawSpriteFull(g, x, y, id, withOffset, null, alpha);
    }

    public static void drawSpritePalette(Bitmap g, int x, int y, int id, boolean withOffset, int[] palette) {
        drawSpriteFull(g, x, y, id, withOffset, palette, 1.0f);
    }

    /**
     * When alpha is below 1.0 the sprite is wrapped in a new FadeBitmap for this call only; at 1.0
     * or above the sprite itself is drawn. palette may be null, as every public caller except
     * drawSpritePalette passes.
     */
    private static void drawSpriteFull(Bitmap g, int x, int y, int id, boolean withOffset, int[] palette,
            float alpha) {
        Sprite s = SpriteLoader.getSprite(id);
        if( withOffset ) {
			x += s.getClipWidth();
			y += s.getClipHeight();
		}
        if( alpha < 1.0f ) {
            FadeBitmap fb = new FadeBitmap(s);
            fb.setFade(alpha);
			g.drawWithMask(fb, palette, x, y);
        } else {
			g.drawWithMask(s, palette, x, y);
		}
    }

    /**
     * Two offsets add up: the dock sprite's origin, then, inside drawSpriteFull, the drawn
     * sprite's own clip size.
     */
    public static void drawSpriteAtCell(Bitmap g, int x, int y, int id, int dockId) {
        Sprite s = SpriteLoader.getSprite(dockId);
        drawSpriteFull(g, x + s.getOriginX(), y + s.getOriginY(), id, true, null, 1.0f);
    }

    /**
     * The overlay sprite is drawn through the id sprite as a mask, and the mask's clip size sets
     * the position, not the overlay's.
     */
    public static void drawOverlay(Bitmap g, int x, int y, int id, int overlayId) {
        Sprite s = SpriteLoader.getSprite(overlayId);
        Sprite sMask = SpriteLoader.getSprite(id);
        g.drawMasked(s, sMask, x + sMask.getClipWidth(), y + sMask.getClipHeight());
    }

    public static void drawOverlayAtCell(Bitmap g, int x, int y, int id, int overlayId) {
        Sprite s = SpriteLoader.getSprite(overlayId);
        // An id of zero or less means no mask, so the overlay is drawn plainly at its own clip
        // offset.
        if( id > 0 ) {
            Sprite sMask = SpriteLoader.getSprite(id);
			g.drawMasked(s, sMask, x + sMask.getClipWidth(), y + sMask.getClipHeight());
		} else {
			g.draw(s, x + s.getClipWidth(), y + s.getClipHeight());
		}
    }

    public static void drawSpriteUnscaled(Bitmap g, int x, int y, int id) {
        drawSpriteScaledAt(g, x, y, id, 1.0f);
    }

    /**
     * Unlike drawSpriteFull, the clip offset is always applied and no mask or palette is used.
     */
    public static void drawSpriteScaledAt(Bitmap g, int x, int y, int id, float alpha) {
        Sprite s = SpriteLoader.getSprite(id);
        x += s.getClipWidth();
        y += s.getClipHeight();
        if( alpha < 1.0f ) {
            FadeBitmap fb = new FadeBitmap(s);
            fb.setFade(alpha);
			g.draw(fb, x, y);
        } else {
			g.draw(s, x, y);
		}
    }

    /**
     * Only the first element of c1 is read, as the colour.
     */
    public static void drawText(Bitmap g, int x, int y, int[] c1, int[] c2, String text) {
        BitmapFont font = SerflingsGame.getInstance().getFont();
        font.draw(g, text, x, y, c1[0]);
    }

    /**
     * Digits are drawn from the right while the number is divided by ten. For 305, numDigits is 3,
     * so '5' goes at x+16, '0' at x+8 and '3' at x. For -42, '-' goes at x, x moves on by 8, and
     * then '4' and '2' follow.
     */
    public static void drawNumber(Bitmap g, int x, int y, int[] c1, int[] c2, int number) {
        if( number < 0 ) {
            drawChar(g, x, y, '-', c1, null);
            x += 8; // move one char over
            number = -number;
        }
        if( number == 0 ) {
            drawChar(g, x, y, '0', c1, null);
        } else {
            int numDigits = 0;
            for( int remainder = number; remainder > 0; remainder /= 10 ) {
                numDigits++;
            }
            for( int digit = numDigits - 1; digit >= 0; --digit ) {
                drawChar(g, x + digit * 8, y, (char) ('0' + number % 10), c1, null);
                number /= 10;
            }
        }
    }

    /**
     * A non-null c2 selects the shadowed draw with c2[0] as the second colour. drawNumber always
     * passes null, so its digits are drawn without shadow.
     */
    private static void drawChar(Bitmap g, int x, int y, char c, int[] c1, int[] c2) {
        BitmapFont font = SerflingsGame.getInstance().getFont();
        if( c2 != null ) {
            font.drawWithShadow(g, String.valueOf(c), x, y, c1[0], c2[0]);
        } else {
            font.draw(g, String.valueOf(c), x, y, c1[0]);
        }
    }
}
