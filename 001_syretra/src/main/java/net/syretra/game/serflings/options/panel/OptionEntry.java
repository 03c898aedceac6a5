/*
 * Pairs a button with a message key; layoutOptionEntries fills lines with the split text.
 */
package net.syretra.game.serflings.options.panel;

import net.syretra.gui.widget.Button;

public final class OptionEntry {
  public Button control;
  public String text;
  public String[] lines;
  
  public OptionEntry() {
  
  }
  
  public OptionEntry(Button control, String text) {
    this.control = control;
    this.text = text;
  }
}
