/*
 * Callback receiving the button whose click was just delivered.
 */
package net.syretra.gui.widget;

public interface ClickListener {

  void onClick(Button button);

}
