/*
 * Plays a timed ending: a banner scaled to the view is held, scrolled sideways, held again, then
 * overlaid with a multi-line message, while eye and flag animations cycle on top of it. Each
 * onPointerInput call advances the counters and the phase that drawContent reads. drawContent
 * redoes the scaling and the frame buffer only when the view size changes, and caches the resized
 * sprites per scale. Keys and buttons end the screen through finish, which acts only after
 * onPointerInput has run once.
 */
package net.syretra.game.serflings.menu;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;

import net.syretra.engine.core.graphics.Bitmaps;
import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.screens.Screen;
import net.syretra.screens.ScreenSystem;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorController;
import net.syretra.cursor.CursorView;
import net.syretra.cursor.CursorVisibility;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.sound.MusicController;

public final class EndingScreen extends Screen {
    /**
     * drawContent reads entry eyeIndex / 2, so each entry lasts two animation steps; entries go up
     * to 6, so the eye animation needs at least seven frames.
     */
    private static final int[] eyeSequence = new int[] { 1, 2, 2, 1, 0, 3, 4, 4,
            4, 3, 0, 5, 6, 6, 5, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1 };

    private Rectangle bounds;
    private Bitmap frameBuffer;

    private Runnable onFinish;
    private Dimension viewSize;
    /**
     * Maps a boxed scale to its SpriteSet, so returning to an earlier view size reuses the bitmaps
     * already resized for it.
     */
    private HashMap scaledCache;

    private int scrollX;

    private int scale;
    private int eyeIndex;
    private int flagIndex;

    private int tickCount;
    private int phaseTimer;
    /**
     * Stage 1 to 5, with phaseTimer counting steps within it; the starting value 109 makes the
     * first hold last 110 steps of five calls each.
     */
    private int phase;

    private boolean finished;

    public EndingScreen(final Runnable onFinish) {
        this.scaledCache = new HashMap();
        this.bounds = new Rectangle();
        this.onFinish = onFinish;
        MusicController.stop();
        MusicController.playEnding();
        final CursorController inputMapper = InputSystem.getInputMapper();
        inputMapper.setVisibility(CursorVisibility.VISIBLE_ON_MOVE);
        phase = 1;
        phaseTimer = 109;
    }

    @Override
    protected final void drawContent(final OffsetBitmap bitmap) {
        if ((viewSize == null) || viewSize.width != bitmap.width
                || viewSize.height != bitmap.height) {
            if (viewSize == null) {
                viewSize = new Dimension(bitmap.width, bitmap.height);
            } else {
                viewSize.setSize(bitmap.width, bitmap.height);
            }

            final Sprite banner = SpriteLoader
                    .getSprite(SpriteId.ENDING_LANDSCAPE.getFirstId());
            int scaling = 1;

            // Grows the scale while the banner is still shorter than the view and one more step
            // would still fit 320 unscaled pixels across. Example, a banner 100 high in an 800x600
            // view: scale 1 passes (100 < 600, 640 < 800), scale 2 stops (960 is not below 800).
            while ((scaling * banner.height < viewSize.height) &&
                    ((scaling + 1) * 320 < viewSize.width)) {
                ++scaling;
            }

            final int diff1 = Math.abs((viewSize.height - scaling
                    * banner.height) / 2);
            final int diff2 = Math.abs((viewSize.height - (scaling - 1)
                    * banner.height) / 2);

            // Keeps the larger scale only if its vertical margin is more than 40 pixels smaller
            // than the margin at the next scale down; in the example diff1 = 200 and diff2 = 250,
            // and 240 < 250, so the scale is 2.
            if (diff1 + 40 < diff2) {
                this.scale = scaling;
            } else {
                this.scale = scaling - 1;
            }

            if (this.scale <= 0) {
                this.scale = 1;
            }

            // Forces the scaled banner to be at least 230 pixels tall; in the example 2 * 100 =
            // 200 is too short, so the scale ends at 3.
            while (this.scale * banner.height < 230) {
                ++this.scale;
            }

            SpriteSet result;

            if ((result = (SpriteSet) scaledCache.get(this.scale)) == null) {
                result = new SpriteSet();

                if (this.scale == 1) {
                    result.banner = banner;
                } else {
                    result.banner = Bitmaps.resize(banner, 0, this.scale * banner.height, true);
                }

                final int[] ani = SpriteId.ENDING_OWL_EYES_ANIMATION.getIds();

                result.eyeFrames = new Bitmap[ani.length];

                for (int j = 0; j < ani.length; ++j) {
                    final Sprite eye = SpriteLoader
                            .getSprite(ani[j]);

                    if (this.scale == 1) {
                        result.eyeFrames[j] = eye;
                    } else {
                        result.eyeFrames[j] = Bitmaps.resize(eye, 0, this.scale
                        * eye.height, true);
                    }
                }

                final int[] list = SpriteId.ENDING_FLAG_ANIMATION.getIds();

                result.flagFrames = new Bitmap[list.length];

                for (int k = 0; k < list.length; ++k) {
                    final Sprite flag = SpriteLoader
                            .getSprite(list[k]);

                    if (this.scale == 1) {
                        result.flagFrames[k] = flag;
                    } else {
                        result.flagFrames[k] = Bitmaps.resize(flag, 0, this.scale
                        * flag.height, true);
                    }
                }

                scaledCache.put(this.scale, result);
            }

            // Centers a window 320 * scale wide and as tall as the scaled banner; x or y goes
            // negative when the view is smaller, and the text below clamps to 0 for that reason.
            bounds.x = (viewSize.width - 320 * this.scale) / 2;
            bounds.y = (viewSize.height - result.banner.height) / 2;
            bounds.width = this.scale * 320;
            bounds.height = result.banner.height;
            frameBuffer = new Bitmap(bounds.width, bounds.height);
        }

        final SpriteSet set = (SpriteSet) scaledCache.get(this.scale);

        // Copies the slice of the banner that starts at scrollX * scale, so scrollX stays in
        // unscaled pixels while the copy moves in scaled ones.
        frameBuffer.drawSubImage(set.banner, 0, 0, scrollX * this.scale, 0,
                frameBuffer.width, frameBuffer.height);
        final Bitmap eye = set.eyeFrames[eyeSequence[eyeIndex / 2]];

        // Eye and flag sit at fixed banner coordinates (142,78 and 506,10) times scale, shifted
        // left by the same scroll so they move with the banner.
        frameBuffer.drawSubImage(eye, 142 * this.scale - scrollX * this.scale,
                78 * this.scale, 0, 0, eye.width, eye.height);
        final Bitmap flag = set.flagFrames[flagIndex];

        frameBuffer.drawSubImage(flag, 506 * this.scale - scrollX * this.scale,
                10 * this.scale, 0, 0, flag.width, flag.height);
        bitmap.draw(frameBuffer, bounds.x, bounds.y);

        if (phase > 3) {
            final BitmapFont font = SerflingsGame.getInstance().getFont();
            final String[] lines = Messages.split(Messages.get("mission.ending"));
            int row = 1;
            String[] split2;
            for (int length = (split2 = lines).length, i = 0; i < length; ++i) {
                final String string = split2[i];
                // Lines start one 10-pixel row below the top of the banner area, clamped to the
                // screen; the row spacing is not scaled, and palette entries 31 and 1 supply the
                // two colors.
                font.drawWithShadow(bitmap, string, Math.max(bounds.x, 0),
                        Math.max(bounds.y, 0) + row * 10, Palettes.endingPalette[31],
                        Palettes.endingPalette[1]);
                ++row;
            }
        }
    }

    @Override
    protected final void onPointerInput(final CursorView view) {
        finished = true;
        ++tickCount;

        // Animations advance on every fifth call; eyeIndex wraps at twice the sequence length (64)
        // because it is halved when read, and flagIndex wraps after 7 frames.
        if (tickCount % 5 == 0) {
            ++eyeIndex;

            if (eyeIndex >= eyeSequence.length << 1) {
                eyeIndex = 0;
            }

            ++flagIndex;

            if (flagIndex >= 7) {
                flagIndex = 0;
            }
        }

        // phases: hold, scroll right, hold, show text, done
        if (phase == 1) {
            scrollX = 0;

            if (tickCount % 5 == 0) {
                --phaseTimer;

                if (phaseTimer < 0) {
                    phase = 2;
                    phaseTimer = 0;
                    return;
                }
            }
        } else if (phase == 2) {
            // Phase 2 copies the timer into scrollX before incrementing it on every tenth call, so
            // the scroll runs from 0 to 313 over about 3140 calls; phase 3 then pins it at 314.
            scrollX = phaseTimer;

            if (tickCount % 10 == 0) {
                ++phaseTimer;

                if (phaseTimer == 314) {
                    phase = 3;
                    phaseTimer = 31;
                    return;
                }
            }
        } else if (phase == 3) {
            scrollX = 314;

            // Phase 3 holds for 32 steps (timer 31 down to -1); phase 4 then shows the text for
            // 730 steps, and after that phase 5 changes nothing further.
            if (tickCount % 5 == 0) {
                --phaseTimer;

                if (phaseTimer < 0) {
                    phase = 4;
                    phaseTimer = 729;
                    return;
                }
            }
        } else if (phase == 4) {
            if (tickCount % 5 == 0) {
                --phaseTimer;

                if (phaseTimer < 0) {
                    phase = 5;
                    phaseTimer = 0;
                }
            }
        }
    }

    /**
     * Pops this screen, restores the main music and an always-visible cursor, then runs the
     * callback if one was given; until onPointerInput has set finished, it returns without doing
     * anything.
     */
    private void finish() {
        if (!finished) {
            return;
        }

        ScreenSystem.pop();
        MusicController.stop();
        MusicController.playMain();
        final CursorController inputMapper = InputSystem.getInputMapper();
        inputMapper.setVisibility(CursorVisibility.VISIBLE);

        if (onFinish != null) {
            onFinish.run();
        }
    }

    @Override
    public final void onPressed(final int ch) {
        // enter, space or escape
        if (ch == 10 || ch == 32 || ch == 27) {
            finish();
        }
    }

    @Override
    public final void onButtonDown(final int ch) {
        if (ch == 1) {
            finish();
        }
    }
}
