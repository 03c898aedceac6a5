/*
 * Base class for the option dialog pages. Each page keeps the shared ButtonPanel and answers
 * enable, disable, update, click and draw calls. The static helpers draw text from message keys
 * and return the y where the next row starts, so a page chains them down the page.
 */
package net.syretra.game.serflings.options.panel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.gui.widget.ClickListener;
import net.syretra.gui.widget.Slider;
import net.syretra.cursor.CursorView;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.util.StringUtil;

public abstract class OptionsPanel implements ClickListener {
  protected ButtonPanel context;
  
  public abstract void enable();
  public abstract void disable();
  
  public OptionsPanel(ButtonPanel context) {
    this.context = context;
  }
  
  public void applyDefaults() {
    //Do nothing unless overridden
  }
  
  @Override
  public void onClick(Button button) {
    //Do nothing unless overridden
  }

  public abstract void onUpdate(CursorView cursor);
  
  public abstract void draw(OffsetBitmap bitmap, Rectangle bounds);

  /**
   * For an empty message, nothing is drawn, the button is not moved and y is returned unchanged.
   * Only the first two message lines are drawn.
   */
  protected static int layoutDescription(OffsetBitmap bitmap, int y,
      int border, Button button, BitmapFont font, String key) {
    String[] text = Messages.split(Messages.get(key));
    
    if (text.length == 0) return y;
    y += 6;
    
    //We position the button in conformity with this scheme:
    //
    //   button  description text
    //           description text
    
    button.setPosition(24, y + (text.length > 1 ? 3 : 0));
    
    // A one-line label returns y + 20 + the character height. With a height of 8, that is y + 28.
    if (text.length == 1) {
      y += 4;
      
      font.draw(bitmap, text[0], 48, y, ColorScheme.textColor);
      
      y += font.getCharHeight();
      y += 4;
      
      return y += 6;
    }
    
    // A two-line label returns y + 18 + twice the character height. The button is set 3 pixels
    // lower so it sits between the two lines.
    font.draw(bitmap, text[0], 48, y, ColorScheme.textColor);
    
    y += font.getCharHeight() + 6;
    
    font.draw(bitmap, text[1], 48, y, ColorScheme.textColor);
    
    y += font.getCharHeight();

    return y + 6;
  }
  
  /**
   * Entries with empty text are skipped, and their lines field is left as it was. The others go on
   * one row from left to right, and only their first lines are drawn.
   */
  protected static int layoutOptionEntries(OffsetBitmap bitmap, int y, int border, OptionEntry[] options, BitmapFont font) {
    border += 10; //We indent the whole thing a bit
    List<OptionEntry> entries = new ArrayList<OptionEntry>();
    
    //First we split up the options into lines
    for (int i = 0; i < options.length; i++) {
      OptionEntry entry = options[i];
      String[] text = Messages.split(Messages.get(entry.text));
      
      //We don't need empty entries
      if (text.length == 0) continue;
      
      entry.lines = text;
      entries.add(entry);
    }
    
    for (OptionEntry entry : entries) {
      Button button = entry.control;
      String[] text = entry.lines;
      
      // Each button sits at the current x, and its text sits 20 to the right of the button. The
      // next button follows 8 pixels after the text. Starting from 24 + 10 = 34, the text goes at
      // 54, and a 40-pixel text puts the next button at 102.
      button.setPosition(border, y);
      
      border += 20;
      
      font.draw(bitmap, text[0], border, y + 4, ColorScheme.textColor);
      
      border += font.getTextWidth(text[0]);
      border += 8;
    }
    
    // The row advances y by 14 + the character height, even when every entry was skipped.
    y += 4 + font.getCharHeight() + 4;
    
    return y += 6;
  }
  
  /**
   * Every slider row advances y by exactly 40 (6 + 12 + 16 + 6).
   */
  protected static int layoutSlider(OffsetBitmap bitmap, int y, int border,
      Button button, Slider slider, BitmapFont font, String key) {
    String text = Messages.get(key);
    
    //Add some spacing above
    y += 6;
    
    //We position everything in conformity with this scheme:
    //
    //   description text
    //   button * slider | MAX
    
    font.draw(bitmap, text, 24, y, ColorScheme.textColor);

    y += 12;
    
    if (button != null) button.setPosition(24, y);
    
    slider.setPosition(48, y + 4);
    slider.layout(0, 0, false);
    
    // The value is padded to three characters, so 5 shows as "  5". It is drawn 4 pixels past the
    // end of the slider.
    String value = StringUtil.padLeft(String.valueOf(slider.getValue()), 3, ' ');
    font.draw(bitmap, value, slider.getPosX() + slider.getWidth() + 4, y + 4, ColorScheme.textColor);
    
    y += 16;
    
    return y += 6;
  }
}
