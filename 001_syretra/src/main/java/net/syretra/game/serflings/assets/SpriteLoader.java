/*
 * Turns raw sprite entries from an Archive into Sprite bitmaps, either one at a time with caching
 * (getSprite) or as a fixed set stored into the static fields of Sprites (loadResources), and can
 * also write every known entry out as a PNG file (exportSprites). Every path ends in decodeSprite.
 * It reads the entry bytes little-endian, takes a 10-byte header (two signed bytes for the origin,
 * then four shorts for width, height, clip width and clip height) and passes the pixel data to one
 * of five decoders chosen by the SpriteId's image type. The only state shared between calls is the
 * static cache used by getSprite. loadResources works through Sprites in a fixed order, because
 * later fields are cropped from, masked from or aliased to fields set earlier in the same method.
 */
package net.syretra.game.serflings.assets;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.syretra.engine.graphics.image.ImageUtil;
import net.syretra.image.Bitmap;
import net.syretra.image.PixelOps;
import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveEntry;
import net.syretra.util.MathUtil;
import net.syretra.util.StringUtil;

public final class SpriteLoader {
    /**
     * Maps a resolved sprite index (the boxed int after alias mapping) to its decoded and
     * post-processed Sprite. The shown code only ever adds entries and never removes any, so each
     * index is decoded at most once for as long as the class is loaded.
     */
    private static HashMap cache = new HashMap();
    
    /**
     * Resolves an alias index to its base id, then returns the cached Sprite or decodes,
     * post-processes and caches it. Every alias of a base gets the very same instance. For
     * example, 1365 and 1367 both resolve to 1352, so a change made to the returned object is
     * visible to callers of 1352, 1363 to 1368 alike. The archive is read from
     * ResourceHolder.resources rather than passed in, and it is only touched on a cache miss.
     */
    public static Sprite getSprite(int index) {
        int id;
        // alias indices are served by the sprite they share
        switch(id = index) {
            // The six indices 1363 to 1368 all fall back to the single base 1352, and 1613 to 1618
            // likewise fall back to 1602.
            case 1363: 
                id = 1352;
                break; 
            case 1364: 
                id = 1352;
                break; 
            case 1365: 
                id = 1352;
                break; 
            case 1366: 
                id = 1352;
                break; 
            case 1367: 
                id = 1352;
                break; 
            case 1368: 
                id = 1352;
                break; 
            case 1613: 
                id = 1602;
                break; 
            case 1614: 
                id = 1602;
                break; 
            case 1615: 
                id = 1602;
                break; 
            case 1616: 
                id = 1602;
                break; 
            case 1617: 
                id = 1602;
                break; 
            case 1618: 
                id = 1602;
                break; 
            // From 3450 to 3737 the ids come in blocks of six. The first id of each block is the
            // base and the next five resolve to it: 3453 gives 3450 and 3459 gives 3456. The base
            // itself (3450, 3456, …) has no case and passes through default unchanged.
            case 3451: 
                id = 3450;
                break; 
            case 3452: 
                id = 3450;
                break; 
            case 3453: 
                id = 3450;
                break; 
            case 3454: 
                id = 3450;
                break; 
            case 3455: 
                id = 3450;
                break;
            case 3457: 
                id = 3456;
                break; 
            case 3458: 
                id = 3456;
                break; 
            case 3459: 
                id = 3456;
                break; 
            case 3460: 
                id = 3456;
                break; 
            case 3461: 
                id = 3456;
                break;
            case 3463: 
                id = 3462;
                break; 
            case 3464: 
                id = 3462;
                break; 
            case 3465: 
                id = 3462;
                break; 
            case 3466: 
                id = 3462;
                break; 
            case 3467: 
                id = 3462;
                break;
            case 3469: 
                id = 3468;
                break; 
            case 3470: 
                id = 3468;
                break; 
            case 3471: 
                id = 3468;
                break; 
            case 3472: 
                id = 3468;
                break; 
            case 3473: 
                id = 3468;
                break;
            case 3475: 
                id = 3474;
                break; 
            case 3476: 
                id = 3474;
                break; 
            case 3477: 
                id = 3474;
                break; 
            case 3478: 
                id = 3474;
                break; 
            case 3479: 
                id = 3474;
                break;
            case 3481: 
                id = 3480;
                break; 
            case 3482: 
                id = 3480;
                break; 
            case 3483: 
                id = 3480;
                break; 
            case 3484: 
                id = 3480;
                break; 
            case 3485: 
                id = 3480;
                break;
            case 3487: 
                id = 3486;
                break; 
            case 3488: 
                id = 3486;
                break; 
            case 3489: 
                id = 3486;
                break; 
            case 3490: 
                id = 3486;
                break; 
            case 3491: 
                id = 3486;
                break;
            case 3493: 
                id = 3492;
                break; 
            case 3494: 
                id = 3492;
                break; 
            case 3495: 
                id = 3492;
                break; 
            case 3496: 
                id = 3492;
                break; 
            case 3497: 
                id = 3492;
                break;
            case 3499: 
                id = 3498;
                break; 
            case 3500: 
                id = 3498;
                break; 
            case 3501: 
                id = 3498;
                break; 
            case 3502: 
                id = 3498;
                break; 
            case 3503: 
                id = 3498;
                break;
            case 3505: 
                id = 3504;
                break; 
            case 3506: 
                id = 3504;
                break; 
            case 3507: 
                id = 3504;
                break; 
            case 3508: 
                id = 3504;
                break; 
            case 3509: 
                id = 3504;
                break;
            case 3511: 
                id = 3510;
                break; 
            case 3512: 
                id = 3510;
                break; 
            case 3513: 
                id = 3510;
                break; 
            case 3514: 
                id = 3510;
                break; 
            case 3515: 
                id = 3510;
                break;
            case 3517: 
                id = 3516;
                break; 
            case 3518: 
                id = 3516;
                break; 
            case 3519: 
                id = 3516;
                break; 
            case 3520: 
                id = 3516;
                break; 
            case 3521: 
                id = 3516;
                break;
            case 3523: 
                id = 3522;
                break; 
            case 3524: 
                id = 3522;
                break; 
            case 3525: 
                id = 3522;
                break; 
            case 3526: 
                id = 3522;
                break; 
            case 3527: 
                id = 3522;
                break;
            case 3529: 
                id = 3528;
                break; 
            case 3530: 
                id = 3528;
                break; 
            case 3531: 
                id = 3528;
                break; 
            case 3532: 
                id = 3528;
                break; 
            case 3533: 
                id = 3528;
                break;
            case 3535: 
                id = 3534;
                break; 
            case 3536: 
                id = 3534;
                break; 
            case 3537: 
                id = 3534;
                break; 
            case 3538: 
                id = 3534;
                break; 
            case 3539: 
                id = 3534;
                break;
            case 3541: 
                id = 3540;
                break; 
            case 3542: 
                id = 3540;
                break; 
            case 3543: 
                id = 3540;
                break; 
            case 3544: 
                id = 3540;
                break; 
            case 3545: 
                id = 3540;
                break;
            case 3547: 
                id = 3546;
                break; 
            case 3548: 
                id = 3546;
                break; 
            case 3549: 
                id = 3546;
                break; 
            case 3550: 
                id = 3546;
                break; 
            case 3551: 
                id = 3546;
                break;
            case 3553: 
                id = 3552;
                break; 
            case 3554: 
                id = 3552;
                break; 
            case 3555: 
                id = 3552;
                break; 
            case 3556: 
                id = 3552;
                break; 
            case 3557: 
                id = 3552;
                break;
            case 3559: 
                id = 3558;
                break; 
            case 3560: 
                id = 3558;
                break; 
            case 3561: 
                id = 3558;
                break; 
            case 3562: 
                id = 3558;
                break; 
            case 3563: 
                id = 3558;
                break;
            case 3565: 
                id = 3564;
                break; 
            case 3566: 
                id = 3564;
                break; 
            case 3567: 
                id = 3564;
                break; 
            case 3568: 
                id = 3564;
                break; 
            case 3569: 
                id = 3564;
                break;
            case 3571: 
                id = 3570;
                break; 
            case 3572: 
                id = 3570;
                break; 
            case 3573: 
                id = 3570;
                break; 
            case 3574: 
                id = 3570;
                break; 
            case 3575: 
                id = 3570;
                break;
            case 3577: 
                id = 3576;
                break; 
            case 3578: 
                id = 3576;
                break; 
            case 3579: 
                id = 3576;
                break; 
            case 3580: 
                id = 3576;
                break; 
            case 3581: 
                id = 3576;
                break;
            case 3583: 
                id = 3582;
                break; 
            case 3584: 
                id = 3582;
                break; 
            case 3585: 
                id = 3582;
                break; 
            case 3586: 
                id = 3582;
                break; 
            case 3587: 
                id = 3582;
                break;
            case 3589: 
                id = 3588;
                break; 
            case 3590: 
                id = 3588;
                break; 
            case 3591: 
                id = 3588;
                break; 
            case 3592: 
                id = 3588;
                break; 
            case 3593: 
                id = 3588;
                break;
            case 3595: 
                id = 3594;
                break; 
            case 3596: 
                id = 3594;
                break; 
            case 3597: 
                id = 3594;
                break; 
            case 3598: 
                id = 3594;
                break; 
            case 3599: 
                id = 3594;
                break;
            case 3601: 
                id = 3600;
                break; 
            case 3602: 
                id = 3600;
                break; 
            case 3603: 
                id = 3600;
                break; 
            case 3604: 
                id = 3600;
                break; 
            case 3605: 
                id = 3600;
                break;
            case 3607: 
                id = 3606;
                break; 
            case 3608: 
                id = 3606;
                break; 
            case 3609: 
                id = 3606;
                break; 
            case 3610: 
                id = 3606;
                break; 
            case 3611: 
                id = 3606;
                break;
            case 3613: 
                id = 3612;
                break; 
            case 3614: 
                id = 3612;
                break; 
            case 3615: 
                id = 3612;
                break; 
            case 3616: 
                id = 3612;
                break; 
            case 3617: 
                id = 3612;
                break;
            case 3619: 
                id = 3618;
                break; 
            case 3620: 
                id = 3618;
                break; 
            case 3621: 
                id = 3618;
                break; 
            case 3622: 
                id = 3618;
                break; 
            case 3623: 
                id = 3618;
                break;
            case 3625: 
                id = 3624;
                break; 
            case 3626: 
                id = 3624;
                break; 
            case 3627: 
                id = 3624;
                break; 
            case 3628: 
                id = 3624;
                break; 
            case 3629: 
                id = 3624;
                break;
            case 3631: 
                id = 3630;
                break; 
            case 3632: 
                id = 3630;
                break; 
            case 3633: 
                id = 3630;
                break; 
            case 3634: 
                id = 3630;
                break; 
            case 3635: 
                id = 3630;
                break;
            case 3637: 
                id = 3636;
                break; 
            case 3638: 
                id = 3636;
                break; 
            case 3639: 
                id = 3636;
                break; 
            case 3640: 
                id = 3636;
                break; 
            case 3641: 
                id = 3636;
                break;
            case 3643: 
                id = 3642;
                break; 
            case 3644: 
                id = 3642;
                break; 
            case 3645: 
                id = 3642;
                break; 
            case 3646: 
                id = 3642;
                break; 
            case 3647: 
                id = 3642;
                break;
            case 3649: 
                id = 3648;
                break; 
            case 3650: 
                id = 3648;
                break; 
            case 3651: 
                id = 3648;
                break; 
            case 3652: 
                id = 3648;
                break; 
            case 3653: 
                id = 3648;
                break;
            case 3655: 
                id = 3654;
                break; 
            case 3656: 
                id = 3654;
                break; 
            case 3657: 
                id = 3654;
                break; 
            case 3658: 
                id = 3654;
                break; 
            case 3659: 
                id = 3654;
                break;
            case 3661: 
                id = 3660;
                break; 
            case 3662: 
                id = 3660;
                break; 
            case 3663: 
                id = 3660;
                break; 
            case 3664: 
                id = 3660;
                break; 
            case 3665: 
                id = 3660;
                break;
            case 3667: 
                id = 3666;
                break; 
            case 3668: 
                id = 3666;
                break; 
            case 3669: 
                id = 3666;
                break; 
            case 3670: 
                id = 3666;
                break; 
            case 3671: 
                id = 3666;
                break;
            case 3673: 
                id = 3672;
                break; 
            case 3674: 
                id = 3672;
                break; 
            case 3675: 
                id = 3672;
                break; 
            case 3676: 
                id = 3672;
                break; 
            case 3677: 
                id = 3672;
                break;
            case 3679: 
                id = 3678;
                break; 
            case 3680: 
                id = 3678;
                break; 
            case 3681: 
                id = 3678;
                break; 
            case 3682: 
                id = 3678;
                break; 
            case 3683: 
                id = 3678;
                break;
            case 3685: 
                id = 3684;
                break; 
            case 3686: 
                id = 3684;
                break; 
            case 3687: 
                id = 3684;
                break; 
            case 3688: 
                id = 3684;
                break; 
            case 3689: 
                id = 3684;
                break;
            case 3691: 
                id = 3690;
                break; 
            case 3692: 
                id = 3690;
                break; 
            case 3693: 
                id = 3690;
                break; 
            case 3694: 
                id = 3690;
                break; 
            case 3695: 
                id = 3690;
                break;
            case 3697: 
                id = 3696;
                break; 
            case 3698: 
                id = 3696;
                break; 
            case 3699: 
                id = 3696;
                break; 
            case 3700: 
                id = 3696;
                break; 
            case 3701: 
                id = 3696;
                break;
            case 3703: 
                id = 3702;
                break; 
            case 3704: 
                id = 3702;
                break; 
            case 3705: 
                id = 3702;
                break; 
            case 3706: 
                id = 3702;
                break; 
            case 3707: 
                id = 3702;
                break;
            case 3709: 
                id = 3708;
                break; 
            case 3710: 
                id = 3708;
                break; 
            case 3711: 
                id = 3708;
                break; 
            case 3712: 
                id = 3708;
                break; 
            case 3713: 
                id = 3708;
                break;
            case 3715: 
                id = 3714;
                break; 
            case 3716: 
                id = 3714;
                break; 
            case 3717: 
                id = 3714;
                break; 
            case 3718: 
                id = 3714;
                break; 
            case 3719: 
                id = 3714;
                break;
            case 3721: 
                id = 3720;
                break; 
            case 3722: 
                id = 3720;
                break; 
            case 3723: 
                id = 3720;
                break; 
            case 3724: 
                id = 3720;
                break; 
            case 3725: 
                id = 3720;
                break;
            case 3727: 
                id = 3726;
                break; 
            case 3728: 
                id = 3726;
                break; 
            case 3729: 
                id = 3726;
                break; 
            case 3730: 
                id = 3726;
                break; 
            case 3731: 
                id = 3726;
                break;
            case 3733: 
                id = 3732;
                break; 
            case 3734: 
                id = 3732;
                break; 
            case 3735: 
                id = 3732;
                break; 
            case 3736: 
                id = 3732;
                break; 
            case 3737: 
                id = 3732;
                break;
            // Unlike the blocks above, these three shift one-to-one by three instead of collapsing
            // onto one base: 3765 gives 3762, 3766 gives 3763 and 3767 gives 3764.
            case 3765: 
                id = 3762;
                break;
            case 3766: 
                id = 3763;
                break;
            case 3767: 
                id = 3764;
                break;
            // Any index without a case, base ids included, keeps its own value. Unknown values are
            // left for the SpriteId check below.
            default:
        }
        // From here on only the resolved id is used: as the cache key, in the recolour ranges, for
        // the archive position and in the exception text. An invalid alias is therefore reported
        // under the id it resolved to.
        index = id;
        Archive archive = ResourceHolder.resources;
        // get and put both autobox the same int, so a cached sprite is found again by Integer
        // equality.
        Sprite sprite = (Sprite)cache.get(index);
        if (sprite == null) {
            SpriteId key = SpriteId.fromId(index);
            // A failed lookup throws before anything is cached, so every later call with the same
            // index throws again instead of returning null.
            if (key == null) {
                throw new IllegalArgumentException("Invalid index " + index);
            }
            
            // The entry's position in the archive list is taken to be the sprite id itself. The
            // SpriteId supplies the image type and palette scope for decoding.
            sprite = decodeSprite((ArchiveEntry)archive.getEntries().get(index), key);
            // Four consecutive bands of four ids are recoloured: 1378–1381 blue, 1382–1385 red,
            // 1386–1389 violet, 1390–1393 yellow. The recoloured result replaces the decoded
            // sprite, so only the recoloured version is cached.
            if (index >= 1378 && index <= 1381) {
                sprite = (Sprite)ImageUtil.recolor(sprite, Palettes.bluePalette);
            } else if (index >= 1382 && index <= 1385) {
                sprite = (Sprite)ImageUtil.recolor(sprite, Palettes.redPalette);
            } else if (index >= 1386 && index <= 1389) {
                sprite = (Sprite)ImageUtil.recolor(sprite, Palettes.violetPalette);
            } else if (index >= 1390 && index <= 1393) {
                sprite = (Sprite)ImageUtil.recolor(sprite, Palettes.yellowPalette);
            } else if (index == 1758) {
                // Id 1758 has sprite 1751 drawn onto it through a classpath mask image at (0, 0).
                // The nested getSprite call caches 1751 as a side effect, and the mask file is
                // read only once because the result for 1758 is cached afterwards.
                sprite.drawMasked(getSprite(1751), ImageUtil.loadImage(ImageUtil.class.getResource("/img/panel-button-mask.png")), 0, 0);
            }
            
            // The sprite is cached only after post-processing, so recolouring and masking each run
            // once per id, and every caller sees the finished image.
            cache.put(index, sprite);
        }
        
        return sprite;
    }
    
    /**
     * Decodes the interface sprites from the given archive into Sprites, ignoring the
     * ResourceHolder archive that getSprite uses. It builds the font sheet, then adds extra glyphs
     * loaded from classpath PNGs, then loads the single images and frame arrays, crops and masks
     * pieces out of some of them, and finally makes several fields share already loaded objects.
     */
    public static void loadResources(Archive archive) {
        List entries = archive.getEntries();
        Sprites.cursor = loadSprite(entries, SpriteId.MOUSE_CURSOR);
        
        // The glyph characters for the sheet. The extra glyphs added further down are appended to
        // this string, and the result becomes Sprites.fontCharacters.
        String labelSymbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ0123456789.-:?%";
        SpriteId fontId = SpriteId.FONT;
        // The loop below reads one id per grid slot, rows × columns in all, so the id list has to
        // fill the grid exactly.
        int[] fontIds = fontId.getIds();
        int step = fontId.getStep();
        // without a positive step all glyphs go into a single row
        int columns = step <= 0 ? fontIds.length : step;
        int rows = MathUtil.divideCeil(fontIds.length, columns);
        // Column-major: the outer index is the column. So fontImage.length is the number of
        // columns, not the number of glyphs.
        Sprite[][] sheet = new Sprite[columns][rows];
        // Ids are consumed in row order but stored by column. With 3 columns and ids a to f, row 0
        // receives sheet[0][0]=a, sheet[1][0]=b and sheet[2][0]=c, and row 1 starts again at
        // sheet[0][1]=d.
        int next = 0;
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                sheet[column][row] = decodeSprite((ArchiveEntry)entries.get(fontIds[next]), fontId);
                ++next;
            }
        }
        Sprites.fontImage = sheet;
        // Same shape as the sheet. Reading fontImage[0] requires at least one column, so an empty
        // id list with a non-positive step fails here.
        Sprites.fontMetrics = new Sprite[sheet.length][Sprites.fontImage[0].length];
        // Each metrics entry is a new Sprite built from ImageBorders.addBorder applied to the
        // glyph at the same [column][row], so the indices of the two arrays line up.
        for (int i = 0; i < Sprites.fontImage.length; ++i) {
            for (int j = 0; j < Sprites.fontImage[i].length; ++j) {
                Sprite glyph = Sprites.fontImage[i][j];
                Sprites.fontMetrics[i][j] = new Sprite(ImageBorders.addBorder(glyph));
            }
        }
        // Extra characters that are not in the archive font, each mapped to the name part of its
        // classpath PNG file.
        Map map;
        (map = new HashMap()).put('!', "exclamation_mark");
        map.put('\'', "apostrophe");
        map.put('(', "left_parenthesis");
        map.put(')', "right_parenthesis");
        map.put('+', "plus_sign");
        map.put(',', "comma");
        map.put('/', "slash");
        map.put('[', "left_square_bracket");
        map.put(']', "right_square_bracket");
        map.put('_', "low_line");
        map.put('{', "left_curly_bracket");
        map.put('|', "vertical_bar");
        map.put('}', "right_curly_bracket");
        map.put('°', "degree_sign");
        // The extra glyphs are added as new outer slots after the last sheet column, each one a
        // single-element array. Both arrays therefore end up ragged: sheet columns have `rows`
        // entries, while added slots have one.
        int n = Sprites.fontImage.length;
        // Arrays.copyOf grows both outer arrays by the map size and leaves the new slots null, and
        // the loop then fills every one of them.
        Sprites.fontImage = Arrays.copyOf(Sprites.fontImage, Sprites.fontImage.length + map.size());
        Sprites.fontMetrics = Arrays.copyOf(Sprites.fontMetrics, Sprites.fontMetrics.length + map.size());
        StringBuilder labels = new StringBuilder(labelSymbols);
        // Glyph slots and label characters are added in the same iteration, so their order
        // matches, whatever order the HashMap happens to iterate in.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // The file name is the character code in hex, left-padded to four digits and
            // uppercased, then "-" and the mapped name. For example, '!' (0x21) gives
            // "/img/font/0021-exclamation_mark.png" and '°' (0xB0) gives
            // "/img/font/00B0-degree_sign.png".
            String key = Integer.toHexString(((Character) entry.getKey()).charValue());
            Bitmap image = ImageUtil.loadImage(ImageUtil.class.getResource("/img/font/" + StringUtil.padLeft(key, 4, '0').toUpperCase(Locale.ROOT) + "-" + (String) entry.getValue() + ".png"));
            Sprites.fontImage[n] = new Sprite[]{new Sprite(image)};
            Bitmap bordered = ImageBorders.addBorder(image);
            Sprites.fontMetrics[n] = new Sprite[]{new Sprite(bordered)};
            // Appending the Character key adds the character itself to the label string.
            labels.append(entry.getKey());
            ++n;
        }
        // The full label string goes into a one-element array: the 44 sheet symbols followed by
        // the 14 extra characters in map order.
        Sprites.fontCharacters = new String[]{labels.toString()};
        // Each loadSprite call decodes only the first id of its SpriteId. The four images loaded
        // into towerImage, logoImage, gateImage and wallImage must exist before the crops below
        // read them.
        Sprites.flagImage = loadSprite(entries, SpriteId.BORDER_TOP);
        Sprites.soldierImage = loadSprite(entries, SpriteId.BORDER_LEFT);
        Sprites.knightImage = loadSprite(entries, SpriteId.BORDER_RIGHT);
        Sprites.archerImage = loadSprite(entries, SpriteId.BORDER_BOTTOM);
        Sprites.catapultImage = loadSprite(entries, SpriteId.BORDER_BOTTOM_LEFT);
        Sprites.shieldImage = loadSprite(entries, SpriteId.BORDER_BOTTOM_RIGHT);
        Sprites.arrowImage = loadSprite(entries, SpriteId.CREDITS_LANDSCAPE);
        Sprites.bannerImage = loadSprite(entries, SpriteId.LOGO_BB);
        Sprites.towerImage = loadSprite(entries, SpriteId.DIALOG_BORDER_TOP);
        Sprites.logoImage = loadSprite(entries, SpriteId.DIALOG_BORDER_BOTTOM);
        Sprites.gateImage = loadSprite(entries, SpriteId.DIALOG_BORDER_LEFT);
        Sprites.wallImage = loadSprite(entries, SpriteId.DIALOG_BORDER_RIGHT);
        // The crops take the arguments x, y, width, height. Two 37-pixel strips of towerImage,
        // starting at x=9 and x=99, are joined side by side into the 74-pixel-wide smallFont.
        // Together with the crop at x=136, this needs towerImage to be at least 144 pixels wide.
        Bitmap smallFontLeft = ImageUtil.crop(Sprites.towerImage, 9, 0, 37, Sprites.towerImage.height);
        Bitmap smallFontRight = ImageUtil.crop(Sprites.towerImage, 99, 0, 37, Sprites.towerImage.height);
        (Sprites.smallFont = new Bitmap(smallFontLeft.width + smallFontRight.width, Sprites.towerImage.height)).draw(smallFontLeft, 0, 0);
        Sprites.smallFont.draw(smallFontRight, smallFontLeft.width, 0);
        // The 50-pixel strip from x=47 to x=96 is masked with a classpath image. applyMask
        // modifies and returns the bitmap it is given.
        Sprites.mediumFont = applyMask(ImageUtil.crop(Sprites.towerImage, 47, 0, 50, Sprites.towerImage.height), "/img/dialog-border-top-dekoration-mask.png");
        // Eight-pixel edge strips: x=0–7 of towerImage for largeFont, and x=136–143 for menuFont.
        Sprites.largeFont = ImageUtil.crop(Sprites.towerImage, 0, 0, 8, Sprites.towerImage.height);
        Sprites.menuFont = ImageUtil.crop(Sprites.towerImage, 136, 0, 8, Sprites.towerImage.height);
        // hudFont drops 8 pixels at each side of logoImage. textFont and boldFont take the 8-pixel
        // strips at x=0 and x=136, and boldFont is masked as well.
        Sprites.hudFont = ImageUtil.crop(Sprites.logoImage, 8, 0, Sprites.logoImage.width-8-8, Sprites.logoImage.height);
        Sprites.textFont = ImageUtil.crop(Sprites.logoImage, 0, 0, 8, Sprites.logoImage.height);
        Sprites.boldFont = applyMask(ImageUtil.crop(Sprites.logoImage, 136, 0, 8, Sprites.logoImage.height), "/img/dialog-border-bottom-corner-right-mask.png");
        // titleFont keeps gateImage without its bottom 15 rows, and infoFont keeps wallImage
        // without its top 10 rows.
        Sprites.titleFont = ImageUtil.crop(Sprites.gateImage, 0, 0, Sprites.gateImage.width, Sprites.gateImage.height-15);
        Sprites.infoFont = ImageUtil.crop(Sprites.wallImage, 0, 10, Sprites.wallImage.width, Sprites.wallImage.height-10);
        Sprites.soldierFrames = loadSprites(entries, SpriteId.DIALOG_BACKGROUNDS);
        Sprites.knightFrames = loadSprites(entries, SpriteId.MAIN_BACKGROUND);
        // The cast back to Sprite works because applyMask returns the same object it was handed,
        // which here is the freshly decoded Sprite.
        Sprites.skyImage = (Sprite)applyMask(loadSprite(entries, SpriteId.MAIN_BORDER_TOP), "/img/mainmenu-border-top-mask.png");
        Sprites.grassImage = (Sprite)applyMask(loadSprite(entries, SpriteId.MAIN_BORDER_LEFT), "/img/mainmenu-border-left-mask.png");
        Sprites.roadImage = (Sprite)applyMask(loadSprite(entries, SpriteId.MAIN_BORDER_RIGHT), "/img/mainmenu-border-right-mask.png");
        Sprites.waterImage = (Sprite)applyMask(loadSprite(entries, SpriteId.MAIN_BORDER_BOTTOM), "/img/mainmenu-border-bottom-mask.png");
        Sprites.rockImage = loadSprite(entries, SpriteId.MAIN_BORDER_MIDDLE);
        Sprites.treeImage = loadSprite(entries, SpriteId.BUTTON_ARROW_LEFT);
        Sprites.cloudImage = loadSprite(entries, SpriteId.BUTTON_MENU_EXIT);
        Sprites.sunImage = loadSprite(entries, SpriteId.BUTTON_EXIT_SMALL);
        Sprites.moonImage = loadSprite(entries, SpriteId.MAIN_BUTTON_START);
        Sprites.starImage = loadSprite(entries, SpriteId.BUTTON_LOAD);
        Sprites.houseImage = loadSprite(entries, SpriteId.MAIN_BUTTON_SETTINGS);
        Sprites.archerFrames = loadSprites(entries, SpriteId.MAIN_BUTTON_GAME_TYPE);
        Sprites.iceImage = loadSprite(entries, SpriteId.MAIN_BUTTON_MAP_SETTINGS);
        Sprites.barnImage = loadSprite(entries, SpriteId.ICON_UP_BIG);
        Sprites.millImage = loadSprite(entries, SpriteId.ICON_DOWN_BIG);
        Sprites.snowImage = loadSprite(entries, SpriteId.MAIN_PLAYER_CONF);
        Sprites.dustImage = loadSprite(entries, SpriteId.ICON_PLAYER_NONE);
        Sprites.sparkFrames = loadSprites(entries, SpriteId.ICON_PLAYER);
        Sprites.explosionFrames = loadSprites(entries, SpriteId.MOUSE_SETTINGS);
        Sprites.catapultFrames = loadSprites(entries, SpriteId.BUTTON_COMMON);
        Sprites.chestImage = loadSprite(entries, SpriteId.BUTTON_CANCEL);
        Sprites.exitImage = loadSprite(entries, SpriteId.ICON_EXIT);
        Sprites.coinImage = loadSprite(entries, SpriteId.ICON_BACK);
        Sprites.gemImage = loadSprite(entries, SpriteId.BUTTON_DEFAULT);
        Sprites.bombImage = loadSprite(entries, SpriteId.BUTTON_CHECK);
        Sprites.fireImage = loadSprite(entries, SpriteId.ICON_PLUS);
        Sprites.smokeImage = loadSprite(entries, SpriteId.ICON_MINUS);
        Sprites.mudImage = loadSprite(entries, SpriteId.POINTER_FLAG);
        // The overlay PNG is drawn straight onto the decoded button at (0, 0), and the modified
        // sprite is what gets stored.
        Sprite pathButton = loadSprite(entries, SpriteId.PATH_BUILD_GREEN_EVEN);
        String overlayPath = "/img/pathbuilding-button-plain-overlay.png";
        pathButton.draw(ImageUtil.loadImage(ImageUtil.class.getResource(overlayPath)), 0, 0);
        Sprites.sandImage = pathButton;
        (Sprites.ringMask = new Bitmap(32, 20)).fill(PixelOps.premultiply(0xC0EFEF8F));
        (Sprites.dotMask = new Bitmap(32, 20)).fill(PixelOps.premultiply(0x80FF0000));
        Sprites.cursorImage = loadSprite(entries, SpriteId.MINIMAP_MARKER);
        // These assignments copy references, not images, so each group of fields shares one object
        // and drawing on any one of them changes them all.
        Sprites.cancelImage = Sprites.chestImage;
        Sprites.backIcon = Sprites.coinImage;
        Sprites.backImage = Sprites.closeIcon = Sprites.closeButtonImage = Sprites.CLOSE_BUTTON = Sprites.exitImage;
        Sprites.transferImage = Sprites.treeImage;
        Sprites.DIALOG_BACKGROUNDS = Sprites.soldierFrames;
        Sprites.toggleImages = Sprites.catapultFrames;
    }
    
    /**
     * Loads the mask from the classpath on every call and draws image through it into a blank
     * bitmap of the same size. It then clears image and draws the masked copy back, so the
     * caller's object itself holds the result and is returned, which keeps its runtime type (such
     * as Sprite).
     */
    private static Bitmap applyMask(Bitmap image, String path) {
        Bitmap mask = ImageUtil.loadImage(ImageUtil.class.getResource(path));
        Bitmap original;
        (original = new Bitmap(image.width, image.height)).drawMasked(image, mask, 0, 0);
        image.fill(0);
        image.draw(original, 0, 0);
        return image;
    }
    
    /**
     * Decodes every id of every SpriteId and saves each as "<id>-<lowercase enum name>.png" in the
     * given directory. The getSprite alias mapping, recolouring and masking are not applied here.
     */
    public static void exportSprites(Archive archive, File directory) {
        List entries = archive.getEntries();
        for (SpriteId sprite : SpriteId.values()) {
            for (int id : sprite.getIds()) {
                Bitmap image = decodeSprite((ArchiveEntry)entries.get(id), sprite);
                // COLORMODEL entries decode to opaque-black placeholders, with their palette
                // indices kept in indexMap. Drawing them with drawWithMask and
                // Palettes.gamePalette into a new bitmap produces the coloured image that gets
                // saved.
                if (sprite.getImageType() == ImageMode.COLORMODEL) {
                    Bitmap current = image;
                    (image = new Bitmap(current.width, current.height)).drawWithMask(current, Palettes.gamePalette, 0, 0);
                }
                
                ImageUtil.saveImage(image, new File(directory.getPath() + "/" + id + "-" + sprite.name().toLowerCase(Locale.ROOT) + ".png"));
            }
        }
    }
    
    /**
     * Decodes all ids of the SpriteId in order, so sprites[i] comes from ids[i]. An empty id list
     * gives an empty array.
     */
    private static Sprite[] loadSprites(List entries, SpriteId id) {
        int[] ids = id.getIds();
        Sprite[] sprites = new Sprite[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            sprites[i] = decodeSprite((ArchiveEntry)entries.get(ids[i]), id);
        }
        
        return sprites;
    }
    
    /**
     * Decodes only the entry at the SpriteId's first id. Any further ids it has are ignored here.
     */
    private static Sprite loadSprite(List entries, SpriteId id) {
        return decodeSprite((ArchiveEntry)entries.get(id.getFirstId()), id);
    }
    
    /** Decoders by image mode: palette bytes, runs with palette bytes, runs keeping the indices, shadow runs, mask runs. */
    private static final int INDEXED = ImageMode.SOLID, RUN_LENGTH = ImageMode.TRANSPARENT, ALPHA = ImageMode.COLORMODEL,
            SHADED = ImageMode.OVERLAY, BINARY = ImageMode.MASK;

    /**
     * Little-endian order makes the header shorts read low byte first. The case labels must be
     * compile-time constants, so the ImageMode fields behind these aliases have to stay constant
     * ints. Any other image type throws.
     */
    private static Sprite decodeSprite(ArchiveEntry entry, SpriteId spriteId) {
        ByteBuffer data = ByteBuffer.wrap(entry.getData()).order(ByteOrder.LITTLE_ENDIAN);
        switch (spriteId.getImageType()) {
            case INDEXED: {
                return decodeIndexed(data, spriteId.getScope());
            }
            case RUN_LENGTH: {
                return decodeRunLength(data, spriteId.getScope());
            }
            case ALPHA: {
                return decodeAlpha(data);
            }
            case SHADED: {
                return decodeShaded(data, spriteId.getScope());
            }
            case BINARY: {
                return decodeBinary(data);
            }
            default: {
                throw new IllegalArgumentException("Invalid spa entry");
            }
        }
    }
    
    /**
     * Decodes an uncompressed image with one palette-index byte per pixel, row after row. The
     * entry must be exactly 10 + width × height bytes long: a 4×3 sprite needs 22 bytes, and any
     * other length throws.
     */
    private static Sprite decodeIndexed(ByteBuffer data, PaletteKind paletteKind) {
        // pixel data starts after the 10-byte header
        int i = 10;
        // These relative reads advance the buffer position from 0 through the 10 header bytes, so
        // their order has to match the layout. The pixel loop uses its own absolute cursor i,
        // starting at 10. The origin bytes are signed (−128 to 127), and so are the shorts, so
        // values above 32767 come out negative.
        int originX = data.get();
        int originY = data.get();
        int width = data.getShort();
        int height = data.getShort();
        int clipWidth = data.getShort();
        int clipHeight = data.getShort();
        Sprite result = new Sprite(width, height);
        result.setOriginX(originX);
        result.setOriginY(originY);
        result.setClipWidth(clipWidth);
        result.setClipHeight(clipHeight);
        int capacity = data.capacity();
        capacity -= 10;
        // The check compares against the signed header values. Negative or mismatched dimensions
        // are rejected here, before the pixel array is written.
        if (capacity != width * height) {
            throw new RuntimeException("Sprite size not valid");
        }
        
        int pixel = 0;
        int end = i + capacity;
        while (i < end) {
            // Masking with 0xFF turns the signed byte into a palette index from 0 to 255.
            int index = data.get(i++) & 0xFF;
            result.pixels[pixel++] = Palettes.getPalette(paletteKind)[index];
        }
        
        return result;
    }
    
    /**
     * Decodes run-length data made of records: a byte with the number of transparent pixels
     * (written as 0), a byte with the number of opaque pixels, and then one palette-index byte per
     * opaque pixel. Pixels are filled linearly, so runs can cross row ends. For example, the bytes
     * 03 02 07 09 give 0, 0, 0, palette[7], palette[9].
     */
    private static Sprite decodeRunLength(ByteBuffer data, PaletteKind paletteKind) {
        int i = 10;
        int originX = data.get();
        int originY = data.get();
        int width = data.getShort();
        int height = data.getShort();
        int clipWidth = data.getShort();
        int clipHeight = data.getShort();
        Sprite result = new Sprite(width, height);
        result.setOriginX(originX);
        result.setOriginY(originY);
        result.setClipWidth(clipWidth);
        result.setClipHeight(clipHeight);
        int capacity = data.capacity();
        capacity -= 10;
        // There is no length check: the runs must not describe more than width × height pixels,
        // and a record cut off at the end of the entry makes the absolute get go past the buffer.
        int pixel = 0;
        int end = i + capacity;
        while (i < end) {
            int transparentPixels = data.get(i++) & 0xFF;
            for (int tp = 0; tp < transparentPixels; ++tp) {
                result.pixels[pixel++] = 0;
            }
            
            int opaquePixels = data.get(i++) & 0xFF;
            for (int op = 0; op < opaquePixels; ++op) {
                int index = data.get(i++) & 0xFF;
                result.pixels[pixel++] = Palettes.getPalette(paletteKind)[index];
            }
        }
        
        return result;
    }
    
    /**
     * Uses the same record format as decodeRunLength, but opaque pixels become opaque black and
     * their palette index goes into indexMap instead. For example, 02 01 05 gives pixels 0, 0,
     * 0xff000000 and indexMap −1, −1, 5.
     */
    private static Sprite decodeAlpha(ByteBuffer data) {
        int i = 10;
        int originX = data.get();
        int originY = data.get();
        int width = data.getShort();
        int height = data.getShort();
        int clipWidth = data.getShort();
        int clipHeight = data.getShort();
        Sprite sprite = new Sprite(width, height);
        sprite.setOriginX(originX);
        sprite.setOriginY(originY);
        sprite.setClipWidth(clipWidth);
        sprite.setClipHeight(clipHeight);
        // indexMap has one slot per pixel and starts at −1, so every pixel that no opaque run sets
        // stays marked as having no index.
        sprite.indexMap = new int[sprite.pixels.length];
        Arrays.fill(sprite.indexMap, -1);
        int capacity = data.capacity();
        capacity -= 10;
        int pixel = 0;
        int end = i + capacity;
        while (i < end) {
            int transparentPixels = data.get(i++) & 0xFF;
            for (int tp = 0; tp < transparentPixels; ++tp) {
                sprite.pixels[pixel++] = 0;
            }

            int opaquePixels = data.get(i++) & 0xFF;
            for (int op = 0; op < opaquePixels; ++op) {
                int index = data.get(i++) & 0xFF;
                sprite.pixels[pixel] = 0xff000000;
                sprite.indexMap[pixel] = index;
                ++pixel;
            }
        }
        
        return sprite;
    }
    
    /**
     * Uses the same record format, but opaque runs carry no index bytes, only counts. Each opaque
     * pixel gets the RGB of palette entry 128 with alpha forced to 0x80. For example, 01 02 gives
     * 0, c, c with c = 0x80000000 | (palette[128] & 0xFFFFFF).
     */
    private static Sprite decodeShaded(ByteBuffer data, PaletteKind paletteKind) {
        int i = 10;
        int originX = data.get();
        int originY = data.get();
        int width = data.getShort();
        int height = data.getShort();
        int clipWidth = data.getShort();
        int clipHeight = data.getShort();
        Sprite sprite = new Sprite(width, height);
        sprite.setOriginX(originX);
        sprite.setOriginY(originY);
        sprite.setClipWidth(clipWidth);
        sprite.setClipHeight(clipHeight);
        int capacity = data.capacity();
        capacity -= 10;
        int pixel = 0;
        int end = i + capacity;
        // The shade colour is looked up once before the loop, which requires the palette to have
        // at least 129 entries.
        for (int shadedColor = Palettes.getPalette(paletteKind)[128]; i < end; ) {
            int transparentPixels = data.get(i++) & 0xFF;
            for (int tp = 0; tp < transparentPixels; ++tp) {
                sprite.pixels[pixel++] = 0;
            }
            
            int opaquePixels = data.get(i++) & 0xFF;
            for (int op = 0; op < opaquePixels; ++op) {
                sprite.pixels[pixel++] = 0x80000000 | (0x00FFFFFF & shadedColor);
            }
        }
        
        return sprite;
    }
    
    /**
     * Uses the same count-only format as decodeShaded, but opaque pixels are set to −1, that is
     * all 32 bits set (0xFFFFFFFF), and no palette is used.
     */
    private static Sprite decodeBinary(ByteBuffer data) {
        int i = 10;
        int originX = data.get();
        int originY = data.get();
        int width = data.getShort();
        int height = data.getShort();
        int clipWidth = data.getShort();
        int clipHeight = data.getShort();
        Sprite sprite = new Sprite(width, height);
        sprite.setOriginX(originX);
        sprite.setOriginY(originY);
        sprite.setClipWidth(clipWidth);
        sprite.setClipHeight(clipHeight);
        int capacity = data.capacity();
        capacity -= 10;
        int pixel = 0;
        int end = i + capacity;
        // shadedColor here is a constant −1 that is applied to every opaque pixel.
        for (int shadedColor = -1; i < end; ) {
            int transparentPixels = data.get(i++) & 0xFF;
            for (int tp = 0; tp < transparentPixels; ++tp) {
                sprite.pixels[pixel++] = 0;
            }
            
            int opaquePixels = data.get(i++) & 0xFF;
            for (int op = 0; op < opaquePixels; ++op) {
                sprite.pixels[pixel++] = shadedColor;
            }
        }
        
        return sprite;
    }
}
