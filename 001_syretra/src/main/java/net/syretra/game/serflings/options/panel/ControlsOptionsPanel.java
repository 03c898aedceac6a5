/*
 * Shows the control settings from the shared GameConfig as a column of image toggles, one for each
 * flag, each with message text beside it. A click flips the matching flag and saves the config at
 * once. onUpdate reloads every button image from the config, so after the next update the images
 * match the stored values, including values written by applyDefaults. draw lays the rows out from
 * top to bottom with the OptionsPanel helpers. The additional special-click toggle appears only
 * while special click is on.
 */
package net.syretra.game.serflings.options.panel;

import java.awt.Rectangle;

import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;

public final class ControlsOptionsPanel extends OptionsPanel {
  /**
   * This is the shared config object from ConfigManager. The panel reads and writes its fields
   * directly and keeps no copies.
   */
  private final GameConfig settings;
  private final Button specialClickToggle, specialClickAdditionalToggle,
                       fastBuildToggle, fastMapToggle, fastInfoToggle,
                       invertScrollToggle, lockScrollToggle;
  
  public ControlsOptionsPanel(ButtonPanel context) {
    super(context);
    
    //Get the settings
    this.settings = ConfigManager.getConfig();
    
    //Initialize buttons
    this.specialClickToggle = context.addButton(new Button("dialog-options-area-controls-specialclick", Sprites.bombImage));
    this.specialClickAdditionalToggle = context.addButton(new Button("dialog-options-area-controls-specialclickadditional", Sprites.bombImage));
    this.fastBuildToggle = context.addButton(new Button("dialog-options-area-controls-fastbuildclick", Sprites.bombImage));
    this.fastMapToggle = context.addButton(new Button("dialog-options-area-controls-fastmapclick", Sprites.bombImage));
    this.fastInfoToggle = context.addButton(new Button("dialog-options-area-controls-fastinfoclick", Sprites.bombImage));
    this.invertScrollToggle = context.addButton(new Button("dialog-options-area-controls-invertMouseScrolling", Sprites.bombImage));
    this.lockScrollToggle = context.addButton(new Button("dialog-options-area-controls-lockMouseWhileScrolling", Sprites.bombImage));
    
    //Initialize values
    loadSettings();
    
    //Disable the panel
    disable();
  }
  
  /**
   * A set flag shows the bomb image and a cleared one the smoke image. Unboxing means a null flag
   * throws a NullPointerException.
   */
  private void loadSettings() {
    this.specialClickToggle.setImage(this.settings.specialClick.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.specialClickAdditionalToggle.setImage(this.settings.specialClickAdditional.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.fastBuildToggle.setImage(this.settings.fastBuildClick.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.fastMapToggle.setImage(this.settings.fastMapClick.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.fastInfoToggle.setImage(this.settings.fastInfoClick.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.invertScrollToggle.setImage(this.settings.invertMouseScrolling.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.lockScrollToggle.setImage(this.settings.lockMouseWhileScrolling.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
  }
  
  @Override
  public final void enable() {
    // Only the ButtonPanel's enabled state is switched here. The additional special-click toggle
    // gets its own enabled state in draw.
    this.context.setEnabled(true);
  }

  @Override
  public final void disable() {
    this.context.setEnabled(false);
  }
  
  @Override
  public final void onUpdate(CursorView cursor) {
    loadSettings();
  }
  
  @Override
  public final void applyDefaults() {
    // The defaults are written straight into the config and saved. The button images pick them up
    // on the next onUpdate.
    this.settings.specialClick = Boolean.TRUE;
    this.settings.specialClickAdditional = Boolean.FALSE;
    this.settings.fastBuildClick = Boolean.TRUE;
    this.settings.fastMapClick = Boolean.FALSE;
    this.settings.fastInfoClick = Boolean.FALSE;
    this.settings.invertMouseScrolling = Boolean.FALSE;
    this.settings.lockMouseWhileScrolling = Boolean.TRUE;
    
    ConfigManager.saveConfig();
  }
  
  @Override
  public final void onClick(Button button) {
    // Buttons are matched by identity. Each branch negates the boxed flag and saves right away, so
    // every single click is persisted.
    if (button == this.specialClickToggle) {
      this.settings.specialClick = !this.settings.specialClick;
      ConfigManager.saveConfig();
    } else if (button == this.specialClickAdditionalToggle) {
      this.settings.specialClickAdditional = !this.settings.specialClickAdditional;
      ConfigManager.saveConfig();
    } else if (button == this.fastBuildToggle) {
      this.settings.fastBuildClick = !this.settings.fastBuildClick;
      ConfigManager.saveConfig();
    } else if (button == this.fastMapToggle) {
      this.settings.fastMapClick = !this.settings.fastMapClick;
      ConfigManager.saveConfig();
    } else if (button == this.fastInfoToggle) {
      this.settings.fastInfoClick = !this.settings.fastInfoClick;
      ConfigManager.saveConfig();
    } else if (button == this.invertScrollToggle) {
      this.settings.invertMouseScrolling = !this.settings.invertMouseScrolling;
      ConfigManager.saveConfig();
    } else if (button == this.lockScrollToggle) {
      this.settings.lockMouseWhileScrolling = !this.settings.lockMouseWhileScrolling;
      ConfigManager.saveConfig();
    }
  }
  
  /**
   * Each helper call returns the y where the next row starts, so the calls must stay in
   * top-to-bottom order.
   */
  @Override
  public final void draw(OffsetBitmap bitmap, Rectangle bounds) {
    //Get the bitmap font
    BitmapFont font = SerflingsGame.getInstance().getFont();
    
    //Determine Y-position
    int y = Sprites.towerImage.height + 20;
    
    //Layout special click options
    y = layoutDescription(bitmap, y, 24, this.specialClickToggle, font, "options.controls.specialClick");
    // The additional toggle is enabled and placed only while special click is on. Otherwise it is
    // disabled and y moves 22 pixels. That equals what layoutOptionEntries adds for a font 8
    // pixels high (4 + 8 + 4 + 6).
    if (this.settings.specialClick) {
      this.specialClickAdditionalToggle.setEnabled(true);
      y = layoutOptionEntries(bitmap, y, 24, new OptionEntry[] {
        new OptionEntry(this.specialClickAdditionalToggle, "options.controls.specialClickAdditional")
      }, font);
    } else {
      this.specialClickAdditionalToggle.setEnabled(false);
      y += 22;
    }
    
    //Layout click behavior options
    y = layoutDescription(bitmap, y, 24, this.fastBuildToggle, font, "options.controls.fastBuildClick") - 6;
    // Subtracting 6 removes the trailing gap that layoutDescription adds, so rows in one group sit
    // 6 pixels apart instead of 12. The last row of each group keeps its full gap, which separates
    // the groups.
    y = layoutDescription(bitmap, y, 24, this.fastMapToggle, font, "options.controls.fastMapClick") - 6;
    y = layoutDescription(bitmap, y, 24, this.fastInfoToggle, font, "options.controls.fastInfoClick");
    
    //Layout mouse options
    y = layoutDescription(bitmap, y, 24, this.invertScrollToggle, font, "options.controls.invertMouseScrolling") - 6;
    y = layoutDescription(bitmap, y, 24, this.lockScrollToggle, font, "options.controls.lockMouseWhileScrolling");
  }
}
