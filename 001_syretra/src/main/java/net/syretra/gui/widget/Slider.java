/*
 * A bar widget whose value follows the pointer while it is dragged and is drawn as a filled
 * portion of its box. onPointerInput decides whether a drag is active and maps the pointer's start
 * point on the chosen axis to a value between minimum and maximum. It notifies SliderListeners
 * only when the value changes. In the PASSIVE state a drag exists only while the button is held
 * inside the hit area, rather than needing a fresh press.
 */
package net.syretra.gui.widget;

import java.awt.Point;
import java.util.HashSet;
import java.util.Iterator;

import net.syretra.image.Bitmap;
import net.syretra.engine.core.input.Button;
import net.syretra.cursor.CursorView;
import net.syretra.ui.widget.LayoutBox;
import net.syretra.ui.widget.Rect;

public final class Slider extends LayoutBox {

  private HashSet listeners = new HashSet();
  private final String name;
  private int color;
  private boolean dragging;
  private int value;
  private int minimum;
  private int maximum;
  private int orientation;
  private int state = Activation.ACTIVE;

  public Slider(final String name) {
    this(name, 0, 0, 0, 0, 0, 0, 0, 100, Orientation.HORIZONTAL);
  }

  public Slider(final String name, final int width, final int height, final int color,
                final int value, final int maximum, final int orientation) {
    this(name, 0, 0, width, height, color, value, 0, maximum, orientation);
  }

  private Slider(final String name, final int x, final int y, final int width, final int height,
                 final int color, final int value, final int minimum, final int maximum,
                 final int orientation) {
    super(0, 0, width, height);
    this.name = name;
    this.color = color;
    this.value = value;
    this.minimum = 0;
    this.maximum = maximum;
    this.orientation = orientation;
  }

  @Override
  public final void onPointerInput(final CursorView pointerView) {
    if (isVisible() && isEnabled()) {
      if (pointerView == null) {
        dragging = false;
        return;
      }
      Point start = pointerView.getStartPoint();
      Button button = pointerView.getSlot(1);
      if (button == null) {
        dragging = false;
      } else {
        // Dropping the drag on every call while PASSIVE means it survives only if the check below
        // sets it again.
        if (!button.isDown() && !button.isJustReleased() || state == Activation.PASSIVE) {
          dragging = false;
        }
        Rect rect = getInner();
        // the hit area is one pixel larger than the slider on every side
        if (start.x >= rect.x - 1 &&
            start.y >= rect.y - 1 &&
            start.x < rect.x + rect.width + 1 &&
            start.y < rect.y + rect.height + 1) {
          // An ACTIVE slider starts dragging only on a fresh press inside. Once started, it keeps
          // going while the button is held, even if the start point lies outside the hit area.
          if (button.isJustPressed() || state == Activation.PASSIVE && button.isDown()) {
            dragging = true;
          }
        }
      }
      if (dragging) {
        int previous = value;
        Rect rect = getMargin();
        int pos;
        int dim;
        if (orientation == Orientation.VERTICAL) {
          // Vertical values grow upward: with height 100 and a start point 20 below the top, pos
          // is 80.
          pos = rect.height - (start.y - rect.y);
          dim = rect.height;
        } else {
          pos = start.x - rect.x;
          dim = rect.width;
        }
        // Example: width 200, pos 50 and range 0 to 100 give 50 / 200 * 100 = 25. When dim is 0, a
        // positive pos clamps to maximum, a negative one clamps to minimum, and 0 gives NaN, which
        // casts to 0.
        value = (int)((float) pos / dim  * (maximum - minimum));
        // Dragging beyond either end pins the value at that end.
        if (value > maximum) {
          value = maximum;
        } else if (value < minimum) {
          value = minimum;
        }
        if (previous != value) {
          Iterator iterator = listeners.iterator();
          while (iterator.hasNext()) {
            SliderListener listener = (SliderListener)iterator.next();
            listener.onSliderChange(this);
          }
        }
      }
    }
  }

  @Override
  public final void clearHover() {
    super.clearHover();
    dragging = false;
  }

  @Override
  public final void paintContent(final Bitmap graphics) {
    Rect rect = getMargin();
    int dim;
    if (orientation == Orientation.VERTICAL) {
      dim = rect.height;
    } else {
      dim = rect.width;
    }
    // Fill length is the value's share of the range: width 200 and value 25 of 0 to 100 fill 50
    // pixels. Vertical fills grow up from the bottom edge.
    int filled = (int)(dim * ((float)(value - minimum) / (maximum - minimum)));
    if (orientation == Orientation.VERTICAL) {
      graphics.fillRect(rect.x, rect.y + (dim - filled), rect.width, filled, color);
    } else {
      graphics.fillRect(rect.x, rect.y, filled, rect.height, color);
    }
  }

  public final void addSliderListener(final SliderListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public final void setColor(final int color) {
    this.color = color;
  }

  public final int getValue() {
    return this.value;
  }

  /**
   * Sets the value directly, with no clamping and no listener call.
   */
  public final void setValue(final int value) {
    this.value = value;
  }

  public final void setState(final int state) {
    this.state = state;
  }

}
