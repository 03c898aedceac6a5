package net.syretra.pointer;

import java.awt.Point;

import net.syretra.ui.widget.ContainerWidget;
import net.syretra.ui.widget.LayoutBox;

/**
 * Container widget that receives pointer and input events from the pointer
 * manager.
 * 
 *
 */
public abstract class PointerHandler extends ContainerWidget {
	
	/**
	 * Find the target under the current cursor
	 * @param point Cursor position
	 * @return Target layout-box, or null if none
	 */
	public abstract LayoutBox findTarget(Point point);
}
