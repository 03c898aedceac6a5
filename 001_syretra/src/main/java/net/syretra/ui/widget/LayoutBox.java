package net.syretra.ui.widget;

import java.awt.Point;

import net.syretra.cursor.CursorView;
import net.syretra.image.Bitmap;

/**
 * Element that can be layouted by a parent instance
 */
public abstract class LayoutBox implements Layoutable {

	/** Whether the layoutable is enabled */
	private boolean enabled = true;
	/** Whether the layoutable can be hovered by the cursor */
	private boolean visible = true;
	/** Whether the layoutable needs a re-layout */
	private boolean dirty = true;
	/** True if the layoutable is currently hovered */
	private boolean hovered;

	/** X position relative to the parent */
	private int posX;
	/** Y position relative to the parent */
	private int posY;
	/** The absolute width of the content window */
	private int width;
	/** The absolute height of the content window */
	private int height;

	/** The expanded border area encapsulating the border, padding, margin and content windows*/
	private Rect outer=new Rect();
	/** The outer size of the border rectangle */
	private Rect border=new Rect();
	/** The outer size of the padding rectangle */
	private Rect inner=new Rect();
	/** The inner size of the padding rectangle */
	private Rect padded=new Rect();
	/** The outer size of the margin rectangle */
	private Rect margin=new Rect();

	/** Specifies how much space should be reserved for the border */
	private Insets outerInsets=new Insets(this);
	/** Specifies the amount of free space between the margin box and the padding box */
	private Insets innerInsets=new Insets(this);

	/** Value used when filling the padded area; zero disables the fill */
	private int fillColor;
	/** The roundness of the rectangle corners */
	private int radius;
	/** The width of the padding */
	private int padding;

	/**
	 * Creates a new layoutable element of size 0
	 */
	public LayoutBox() {
	}

	/**
	 * Creates a new layoutable element with the specified coordinates and size
	 * @param x The outer x position
	 * @param y The outer y position
	 * @param w The width of the content window
	 * @param h The height of the content window
	 */
	public LayoutBox(int x, int y, int w, int h) {
		posX=x;
		posY=y;
		width=w;
		height=h;
	}

	public void clearHover() {
		hovered = false;
	}

	//=== Rendering and input related methods ===

	/**
	 * Renders the layoutable onto the specified offset image
	 * @param bitmap The instance to render the layoutable to
	 */
	public final void paint(Bitmap bitmap) {
		// Disabled boxes draw nothing and skip the dirty check below.
		if (!enabled)
			return;

		// layout must run after any setter that marks the box dirty and before paint; otherwise
		// this throws.
		if (dirty)
			throw new IllegalStateException("Recalculation of layout needed");

		//Fill the padded area
		if (fillColor != 0)
			bitmap.blendRect(this.padded.x, this.padded.y, this.padded.width, this.padded.height, fillColor);
		//Draw the padding rectangle
		if (padding > 0)
			bitmap.drawRectOutline(this.inner.x, this.inner.y, this.inner.width, this.inner.height, radius, padding);
		// Subclass content is drawn last, over the fill and the outline.
		paintContent(bitmap);
	}

	/**
	 * Implements the widget's rendering code
	 * @param g The instance to draw all content into
	 */
	public abstract void paintContent(Bitmap g);

	/**
	 * Passes all input to the widget
	 * @param view The current cursor input or null if none is available
	 */
	public final void handlePointer(CursorView view) {
		// Hidden or disabled boxes are never hovered, yet still get onPointerInput below.
		if (!visible || !enabled) {
			clearHover();
		} else {

			// Hover is recomputed on every dispatch, so it drops as soon as the cursor leaves or
			// the view becomes null.
			hovered = false;
			if (view != null) {
				//Check if the current view is hovered by the cursor
				Point p = view.getStartPoint();
				if (p.x >= this.inner.x && p.y >= this.inner.y && 
						p.x < this.inner.x+this.inner.width && p.y < this.inner.y+this.inner.height)
					hovered = true;
			}
		}

		onPointerInput(view);
	}

	/**
	 * Implements the widget's input handling code
	 * @param view The current cursor input or null if none is available at this time
	 */
	protected abstract void onPointerInput(CursorView view);

	/**
	 * Recomputes all layout rectangles relative to the given parent position
	 * if the layout is dirty or the update is forced
	 */
	public void layout(int px, int py, boolean force) {
		// A clean box is skipped unless force is set; a disabled box is always skipped and keeps
		// its dirty flag.
		if (!enabled || !dirty && !force)
			return;

		//Update outer content box
		this.outer.x=px+posX;
		// Positions nest inward from the parent origin. For example, px 10, posX 5, outer left
		// inset 2, padding 1 and inner left inset 3 give outer.x 15, inner.x 17, padded.x 18 and
		// margin.x 21.
		this.outer.y=py+posY;
		//Update border box
		this.border.x=this.outer.x;
		this.border.y=this.outer.y;

		//Compute inner x position
		this.inner.x=this.border.x+outerInsets.getLeft();
		this.inner.y=this.border.y+outerInsets.getTop();

		//Compute padded and content x and y positions
		this.padded.x=this.inner.x+padding; 
		this.padded.y=this.inner.y+padding;
		this.margin.x=this.padded.x+innerInsets.getLeft();
		this.margin.y=this.padded.y+innerInsets.getTop();

		//Compute content box
		this.margin.width=width;
		this.margin.height=height;
		// Sizes grow outward from the content size. For example, width 40, inner insets of 3 on
		// each side, padding 1 and outer insets of 2 on each side give padded 46, inner 48, and
		// border and outer 52.
		this.padded.width=innerInsets.getLeft()+this.margin.width+innerInsets.getRight();
		this.padded.height=innerInsets.getTop()+this.margin.height+innerInsets.getBottom();

		//Compute padding box
		this.inner.width=padding+this.padded.width+padding;
		this.inner.height=padding+this.padded.height+padding;
		//Compute border box
		this.border.width=outerInsets.getLeft()+this.inner.width+outerInsets.getRight();
		this.border.height=outerInsets.getTop()+this.inner.height+outerInsets.getBottom();
		//Compute outer bounds
		this.outer.width=this.border.width;
		this.outer.height=this.border.height;

		// The flag is cleared only after every rectangle is updated, which is what paint checks.
		this.dirty = false;
	}

	//=== Parameters ===

	/**
	 * Sets the relative position and marks the layout as dirty if it changed
	 */
	public final void setPosition(int x, int y) {
		// Setting the same position leaves the layout clean, so repeated calls do not force a
		// recompute.
		if (this.posX==x && this.posY==y)
			return;
		this.dirty = true;
		this.posX=x;
		this.posY=y;
	}

	/**
	 * Sets the content size and marks the layout as dirty if it changed
	 */
	public final void setSize(int w, int h) {
		// Same rule as setPosition: only a real change marks the layout dirty.
		if (this.width==w && this.height==h)
			return;
		this.dirty = true;
		this.width=w;
		this.height=h;
	}

	/**
	 * Returns the content's y position.
	 * @return The relative y position
	 */
	public final int getPosY() {
		return this.posY;
	}

	/**
	 * Sets the content's y position.
	 * @param y The new relative y position
	 */
	public final void setPosY(int y) {
		if (this.posY==y)
			return;
		this.dirty = true;
		this.posY=y;
	}

	/**
	 * Returns the content's x position.
	 * @return The relative x position
	 */
	public final int getPosX() {
		return this.posX;
	}

	/**
	 * Sets the content's x position.
	 * @param x The new relative x position
	 */
	public final void setPosX(int x) {
		if (this.posX==x)
			return;
		this.dirty = true;
		this.posX=x;
	}

	/**
	 * Returns the width of the context
	 * @return The width of the content
	 */
	public final int getWidth() {
		return this.width;
	}

	/**
	 * Returns the height of the context
	 * @return The height of the content
	 */
	public final int getHeight() {
		return this.height;
	}

	/**
	 * Enables an additional inset for the content by turning the padding on
	 */
	public final void enablePadding(int color) {
		this.dirty = true;
		// Padding is fixed at one pixel per side, widening the padding box by two; paint draws the
		// outline only while padding is positive.
		padding = 1;
	}

	/**
	 * Returns whether the layoutable is enabled
	 * @return true if the input should be received by this component
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets if this is enabled.
	 * When enabled, this element receives input and is rendered
	 * @param enabled true if this component should get rendered
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled)
			return;
		this.dirty = true;
		this.enabled = enabled;
	}

	/**
	 * Checks whether this element is visible.
	 * Only visible elements can be hovered by the cursor
	 * @return true if this component can be hovered
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Sets whether this element should be visible.
	 * Hidden elements are never hovered by the cursor
	 * @param visible true if this component can be hovered
	 */
	public void setVisible(boolean visible) {
		// Visibility only affects hovering, so it does not dirty the layout.
		this.visible = visible;
	}

	/**
	 * Sets the value used when filling the padded area
	 * @param color The new value, zero disables the fill
	 */
	public final void setBorderWidth(int color) {
		// This value is read only in paint, so changing it needs no re-layout.
		this.fillColor = color;
	}

	/**
	 * Returns the roundness of the rectangle corners
	 * @return The roundness
	 */
	public final int getRadius() {
		return radius;
	}

	/**
	 * Sets how round the rectangle corners should be
	 * @param radius The roundness
	 */
	public final void setRadius(int radius) {
		this.radius = radius;
	}

	/**
	 * Checks whether the element is being hovered by the cursor.
	 * @return true if the cursor is on the element and the element is not blocked
	 */
	public final boolean isHovered() {
		return hovered;
	}

	/**
	 * Returns the area including the border and margin
	 * @return The outer region
	 */
	public final Rect getOuter() {
		// This returns the live rectangle; callers that change it alter this box's layout until
		// the next recompute.
		return outer;
	}

	/**
	 * Returns an area containing the padding
	 * @return The inner region
	 */
	public final Rect getInner() {
		return inner;
	}

	/**
	 * Returns an area including the margin
	 * @return The margin region
	 */
	public final Rect getMargin() {
		return margin;
	}
}
