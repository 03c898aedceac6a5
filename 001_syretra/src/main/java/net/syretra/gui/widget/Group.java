/*
 * A container widget that passes layout, painting and pointer input to its child boxes in the
 * order they were added. Children are laid out before the group itself, and the group draws
 * nothing of its own.
 */
package net.syretra.gui.widget;

import java.util.ArrayList;
import java.util.Iterator;

import net.syretra.image.Bitmap;
import net.syretra.cursor.CursorView;
import net.syretra.ui.widget.LayoutBox;

public class Group extends LayoutBox {

  private ArrayList children = new ArrayList();

  public final void addChild(LayoutBox element) {
    children.add(element);
  }

  // children are laid out relative to the group's own position
  @Override
  public final void layout(final int px, final int py, boolean force) {
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      LayoutBox element = (LayoutBox)iterator.next();
      element.layout(px + getPosX(), py + getPosY(), force);
    }
    super.layout(px, py, force);
  }

  @Override
  public void paintContent(final Bitmap graphics) {
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      LayoutBox element = (LayoutBox)iterator.next();
      element.paint(graphics);
    }
  }

  @Override
  public void onPointerInput(final CursorView pointerView) {
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      LayoutBox element = (LayoutBox)iterator.next();
      // Every child sees the same pointer view, so overlapping children can all react to one
      // press.
      element.handlePointer(pointerView);
    }
  }

}
