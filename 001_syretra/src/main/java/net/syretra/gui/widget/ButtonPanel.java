/*
 * A button that holds child buttons and acts only through them. addChild registers the panel as
 * each child's ClickListener, and onClick passes the clicked child on to the panel's own
 * listeners, so those listeners receive the child, not the panel. Layout, painting, pointer input,
 * hover clearing and enabled and visible changes are forwarded to the children in insertion order.
 */
package net.syretra.gui.widget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.syretra.image.Bitmap;
import net.syretra.cursor.CursorView;

public final class ButtonPanel extends Button implements ClickListener {

  private ArrayList children = new ArrayList();
  /**
   * Holds the panel's listeners; addClickListener is overridden to fill this set rather than
   * Button's own.
   */
  private HashSet listeners2 = new HashSet();

  public final Button addChild(final Button button) {
    children.add(button);
    // Registering the panel here is what routes the child's clicks through onClick.
    button.addClickListener(this);
    return button;
  }

  /** Same as addChild. */
  public final Button addButton(final Button button) { return addChild(button); }

  /** Same as addChild. */
  public final Button addClickListener(final Button button) { return addChild(button); }

  /** Same as addChild. */
  public final Button paint(final Button button) { return addChild(button); }

  @Override
  public final void addClickListener(final ClickListener listener) {
    synchronized (listeners2) {
      listeners2.add(listener);
    }
  }

  // forwards clicks of the child buttons to the panel's own listeners
  @Override
  public final void onClick(final Button clicked) {
    Iterator iterator = listeners2.iterator();
    while (iterator.hasNext()) {
      ClickListener listener = (ClickListener)iterator.next();
      listener.onClick(clicked);
    }
  }

  @Override
  public final void layout(final int px, final int py, final boolean force) {
    // The panel is laid out first, then each child with the same parent position.
    super.layout(px, py, force);
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      Button button = (Button)iterator.next();
      button.layout(px, py, force);
    }
  }

  @Override
  public final void paintContent(final Bitmap graphics) {
    // Only the children are painted; the panel's own image and label are not drawn.
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      Button button = (Button)iterator.next();
      button.paint(graphics);
    }
  }

  @Override
  public final void onPointerInput(final CursorView pointerView) {
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      Button button = (Button)iterator.next();
      // Each child runs its own arming and click logic; the panel itself never arms or clicks
      // through this path.
      button.handlePointer(pointerView);
    }
  }

  @Override
  public final void clearHover() {
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      Button button = (Button)iterator.next();
      button.clearHover();
    }
  }

  @Override
  public final void setEnabled(boolean enabled) {
    // Only the children change; the panel's own enabled flag, like its visible flag below, is not
    // set.
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      Button button = (Button)iterator.next();
      button.setEnabled(enabled);
    }
  }

  @Override
  public final void setVisible(final boolean visible) {
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      Button button = (Button)iterator.next();
      button.setVisible(visible);
    }
  }

}
