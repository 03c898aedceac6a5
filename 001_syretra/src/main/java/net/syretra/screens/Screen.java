package net.syretra.screens;

import net.syretra.ui.widget.ContainerWidget;

/**
 * Encapsulates a screen at the top level of a screen-stack.
 * 
 *
 */
public abstract class Screen extends ContainerWidget {
}
