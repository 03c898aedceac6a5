/*
 * A text element drawn inside a rectangle given by its owner, such as Button. Its text comes from
 * a message key and arguments resolved through Messages at each draw. The text is then placed by
 * the horizontal and vertical alignment through AlignmentMap and drawn with the font and color.
 */
package net.syretra.gui.widget;

import net.syretra.image.Bitmap;
import net.syretra.messages.Messages;
import net.syretra.bitmapfont.BitmapFont;

public final class Label {

  private BitmapFont font = BitmapFont.DEFAULT_FONT;
  private String text;
  private String format;
  private Object[] formatArgs;
  private int color;
  private Integer cachedWidth;
  private int verticalAlign = Alignment.MIDDLE;
  private int horizontalAlign = Alignment.MIDDLE;

  public final void draw(final Bitmap bitmap, final int x, final int y, final int width, final int height) {
    String resolved = null;
    if (format != null && format.length() > 0) {
      if (formatArgs != null) {
        resolved = Messages.get(format, formatArgs);
      } else {
        resolved = Messages.get(format, new Object[0]);
      }
    }
    // A missing or empty key, or an empty resolved string, draws nothing.
    if (resolved == null || resolved.length() <= 0) {
      return;
    }
    int w = font.getTextWidth(resolved);
    int h = font.getCharHeight();
    int startX = 0;
    // RIGHT, MIDDLE and LEFT are handled here; TOP or BOTTOM fall to default and start at 0. With
    // width 100 and text width 30, MIDDLE gives (100 - 30) / 2 = 35.
    switch (AlignmentMap.ordinals[horizontalAlign - 1]) {
      case 3: // '\003'
                  startX = width - w;
        break;

      case 2: // '\002'
                  startX = (width - w) / 2;
        break;

      case 1: // '\001'
                  startX = 0;
        break;

     default:
        break;
    }
    int startY = 0;
    // Only MIDDLE, TOP and BOTTOM are handled here; LEFT and RIGHT start at 0.
    switch (AlignmentMap.ordinals[verticalAlign - 1]) {
      default:
        break;

      case 2: // '\002'
                  startY = (height - h) / 2;
        break;

      case 4: // '\004'
                  startY = 0;
        break;

      case 5: // '\005'
                  startY = height - h;
        break;
    }
    font.draw(bitmap, resolved, x + startX, y + startY, color);
  }

  public final void setText(String format, Object... params) {
    this.text = null;
    this.format = format;
    this.formatArgs = params;
  }

  public final void setColor(int color) {
    this.color = color;
  }

  public final void setFont(BitmapFont font) {
    this.font = font;
  }

}
