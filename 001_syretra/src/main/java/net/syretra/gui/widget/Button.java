/*
 * A clickable widget that turns pointer input into ClickListener calls and draws one of several
 * bitmaps with an optional label. A press inside arms it, holding keeps it pressed, and releasing
 * while armed calls click(). That flag is delivered to the listeners at the end of the same
 * onPointerInput call, while a click() made from elsewhere is delivered on the next call.
 */
package net.syretra.gui.widget;

import java.awt.Point;
import java.util.HashSet;
import java.util.Iterator;

import net.syretra.image.Bitmap;
import net.syretra.cursor.CursorView;
import net.syretra.ui.widget.LayoutBox;
import net.syretra.ui.widget.Rect;
import net.syretra.game.serflings.assets.Sprite;

public class Button extends LayoutBox {

  /**
   * Raw set of ClickListener objects, so each listener is registered at most once.
   */
  private HashSet listeners = new HashSet();
  private final String name;
  private Bitmap image;
  private Bitmap pressedImage;
  private Bitmap hoverImage;
  private Bitmap disabledImage;
  private Label label;
  /**
   * True once a press started inside the button; only an armed button can become pressed or
   * clicked.
   */
  private boolean armed;
  private boolean clicked;
  private boolean pressed;

  public Button() {
    this(null, 0, 0, 0, 0, null, null, null, null);
  }

  public Button(final String name) {
    this(name, 0, 0, 0, 0, null, null, null, null);
  }

  public Button(final String name, final int width, final int height) {
    this(name, 0, 0, width, height, null, null, null, null);
  }

  /**
   * The image must not be null, since its width and height size the button.
   */
  public Button(final String name, final Bitmap image) {
    this(name, 0, 0, image.width, image.height, image, null, null, null);
  }

  private Button(final String name, final int x, final int y, final int width, final int height,
                 final Bitmap image, final Bitmap pressedImage, final Bitmap hoverImage,
                 final Bitmap disabledImage) {
    super(0, 0, width, height);

    this.name = name;
    this.image = image;
    this.pressedImage = null;
    this.hoverImage = null;
    this.disabledImage = null;
  }

  @Override
  public void onPointerInput(final CursorView pointerView) {
    if (isVisible() && isEnabled()) {
      // Pressed is recomputed on each call, so it is true only while the input keeps reporting the
      // button held.
      pressed = false;
      if (pointerView == null) {
        armed = false;
      } else {
        Point start = pointerView.getStartPoint();
        net.syretra.engine.core.input.Button button = pointerView.getSlot(1);
        if (button == null) {
          armed = false;
        } else {
          // Neither held nor just released means the gesture ended, so any earlier arming is
          // dropped.
          if (!button.isDown() && !button.isJustReleased()) {
            armed = false;
          }
          // The hit test checks the pointer view's start point against the inner rectangle, with
          // right and bottom edges excluded; with x 10 and width 20, x 29 hits and x 30 misses.
          Rect rect = getInner();
          if (start.x >= rect.x &&
              start.y >= rect.y &&
              start.x < rect.x + rect.width &&
              start.y < rect.y + rect.height) {
            if (button.isJustPressed()) {
              armed = true;
            }
            if (button.isDown() && armed) {
              pressed = true;
            }
            if (button.isJustReleased() && armed) {
              click();
            }
          }
        }
      }
    }
    // a pending click is delivered even if the button was hidden or disabled meanwhile
    if (clicked) {
      clicked = false;
      Iterator iterator = listeners.iterator();
      while (iterator.hasNext()) {
        ClickListener listener = (ClickListener)iterator.next();
        listener.onClick(this);
      }
    }
  }

  @Override
  public void clearHover() {
    super.clearHover();
    pressed = false;
    armed = false;
  }

  public final void click() {
    this.clicked = true;
  }

  @Override
  public void paintContent(Bitmap graphics) {
    // At most one bitmap is drawn, chosen in this order: disabled image when not visible, pressed,
    // hovered, then the normal image. The label goes on top across the margin rectangle.
    Rect rect = getMargin();
    if (!isVisible() && disabledImage != null) {
      graphics.draw(disabledImage, rect.x, rect.y);
    } else if (isVisible() && pressed && pressedImage != null) {
      graphics.draw(pressedImage, rect.x, rect.y);
    } else if (isVisible() && isHovered() && hoverImage != null) {
      graphics.draw(hoverImage, rect.x, rect.y);
    } else if (image != null) {
      graphics.draw(image, rect.x, rect.y);
    }
    if (label != null) {
      label.draw(graphics, rect.x, rect.y, rect.width, rect.height);
    }
  }

  public void addClickListener(ClickListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public final void setImage(Sprite sprite) {
    this.image = sprite;
  }

  public final void setLabel(Label label) {
    this.label = label;
  }

}
