/*
 * A sprite whose pixels show only the bottom rows of a source sprite, with setFade choosing how
 * many rows, while origin and clip values are read and written straight on the source.
 */
package net.syretra.game.serflings.assets;

import java.util.Arrays;

/**
 * Shows the bottom part of a given sprite, sized by the fade value (0.0f - 1.0f).
 */
public final class FadeBitmap extends Sprite {

    private Sprite source;
    private float fade;

    public FadeBitmap(Sprite source) {
        super(source.width, source.height);
        this.source = source;
    }

    public final void setFade(float fade) {
        if (fade > 1) {
            fade = 1;
        } else if (fade < 0) {
            fade = 0;
        }
        this.fade = fade;
        
        // Rows are truncated, e.g. height 20 at fade 0.25 gives 5 rows; clearing first and then
        // copying keeps source rows 15..19 in place and leaves the rows above zeroed.
        int target = (int)(this.height * this.fade);
        Arrays.fill(this.pixels, 0);
        if (target > 0) {
            System.arraycopy(source.pixels, (this.height - target) * this.width, 
                this.pixels, (this.height - target) * this.width, target * this.width);
        }
    }
    
    @Override
    public final int getOriginX() {
        return source.getOriginX();
    }
    
    @Override
    public final void setOriginX(int originX) {
        // The setters change the source itself, so the source sprite moves or clips along with
        // this one.
        source.setOriginX(originX);
    }

    @Override
    public final int getOriginY() {
        return source.getOriginY();
    }
    
    @Override
    public final void setOriginY(int originY) {
        source.setOriginY(originY);
    }

    @Override
    public final int getClipWidth() {
        return source.getClipWidth();
    }
    
    @Override
    public final void setClipWidth(int clipWidth) {
        source.setClipWidth(clipWidth);
    }

    @Override
    public final int getClipHeight() {
        return source.getClipHeight();
    }
    
    @Override
    public final void setClipHeight(int clipHeight) {
        source.setClipHeight(clipHeight);
    }

}
