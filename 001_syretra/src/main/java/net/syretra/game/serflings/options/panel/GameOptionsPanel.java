/*
 * Shows the gameplay and display settings from the shared GameConfig as image toggles, with a pair
 * of buttons that pick the auto-path calculation mode. Clicks write the config and save it at
 * once. onUpdate reloads every image from the config, so the buttons follow stored values from the
 * next update on. draw stacks the rows with the OptionsPanel helpers, starting from the top of the
 * given bounds. The mode pair is placed and enabled only while auto-path building is on.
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
import net.syretra.game.serflings.config.AutoPathMode;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;

public final class GameOptionsPanel extends OptionsPanel {
  /**
   * This is the shared config from ConfigManager, read and written in place by loadSettings,
   * applyDefaults and onClick.
   */
  private final GameConfig settings;
  private final Button winConditionsToggle, separateMineFoodToggle,
                       workingRadiusToggle,
                       pathBuildPreviewToggle, autoPathBuildToggle,
                       autoPathShortToggle, autoPathFastToggle,
                       transportDataToggle;
  
  public GameOptionsPanel(ButtonPanel context) {
    super(context);
    
    //Get the settings
    this.settings = ConfigManager.getConfig();
    
    //Initialize buttons
    this.winConditionsToggle = context.addButton(new Button("dialog-options-area-game-winconditions", Sprites.bombImage));
    this.separateMineFoodToggle = context.addButton(new Button("dialog-options-area-game-separateminefood", Sprites.bombImage));
    this.workingRadiusToggle = context.addButton(new Button("dialog-options-area-game-workingradius", Sprites.bombImage));
    this.pathBuildPreviewToggle = context.addButton(new Button("dialog-options-area-game-pathBuildPreview", Sprites.bombImage));
    this.autoPathBuildToggle = context.addButton(new Button("dialog-options-area-game-autopathbuild", Sprites.bombImage));
    this.autoPathShortToggle = context.addButton(new Button("dialog-options-area-game-autopathcalculationmode-short", Sprites.bombImage));
    this.autoPathFastToggle = context.addButton(new Button("dialog-options-area-game-autopathcalculationmode-fast", Sprites.bombImage));
    this.transportDataToggle = context.addButton(new Button("dialog-options-area-game-transportdata", Sprites.bombImage));
    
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
    this.winConditionsToggle.setImage(this.settings.displayWinConditions.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.separateMineFoodToggle.setImage(this.settings.separateMineFood.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.workingRadiusToggle.setImage(this.settings.displayWorkingRadius.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.pathBuildPreviewToggle.setImage(this.settings.pathBuildPreview.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.autoPathBuildToggle.setImage(this.settings.autoPathBuild.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    // The two mode buttons act as a radio pair. Each shows the bomb image only when the stored
    // mode equals its own value, so at most one of them is marked at a time.
    this.autoPathShortToggle.setImage(this.settings.autoPathCalculationMode == AutoPathMode.SHORT ? Sprites.bombImage : Sprites.smokeImage);
    this.autoPathFastToggle.setImage(this.settings.autoPathCalculationMode == AutoPathMode.FAST ? Sprites.bombImage : Sprites.smokeImage);
    this.transportDataToggle.setImage(this.settings.displayAdditionalTransportData.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
  }
  
  @Override
  public final void enable() {
    // Only the ButtonPanel's enabled state is switched here. The mode buttons get their own
    // enabled state in draw, depending on autoPathBuild.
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
    // Every field this panel shows is reset and the config is saved. The images change on the next
    // onUpdate.
    this.settings.displayWinConditions = Boolean.TRUE;
    this.settings.separateMineFood = Boolean.TRUE;
    this.settings.displayWorkingRadius = Boolean.TRUE;
    this.settings.pathBuildPreview = Boolean.TRUE;
    this.settings.autoPathBuild = Boolean.TRUE;
    this.settings.autoPathCalculationMode = AutoPathMode.SHORT;
    this.settings.displayAdditionalTransportData = Boolean.TRUE;
    
    ConfigManager.saveConfig();
  }
  
  @Override
  public final void onClick(Button button) {
    // Buttons are matched by identity. Flag buttons negate their boxed value, and each branch
    // saves right away.
    if (button == this.winConditionsToggle) {
      this.settings.displayWinConditions = !this.settings.displayWinConditions;
      ConfigManager.saveConfig();
    } else if (button == this.separateMineFoodToggle) {
      this.settings.separateMineFood = !this.settings.separateMineFood;
      ConfigManager.saveConfig();
    } else if (button == this.workingRadiusToggle) {
      this.settings.displayWorkingRadius = !this.settings.displayWorkingRadius;
      ConfigManager.saveConfig();
    } else if (button == this.pathBuildPreviewToggle) {
      this.settings.pathBuildPreview = !this.settings.pathBuildPreview;
      ConfigManager.saveConfig();
    } else if (button == this.autoPathBuildToggle) {
      this.settings.autoPathBuild = !this.settings.autoPathBuild;
      ConfigManager.saveConfig();
    } else if (button == this.autoPathShortToggle) {
      // The mode buttons assign a value instead of flipping one, so clicking the button that is
      // already selected leaves the mode as it is.
      this.settings.autoPathCalculationMode = AutoPathMode.SHORT;
      ConfigManager.saveConfig();
    } else if (button == this.autoPathFastToggle) {
      this.settings.autoPathCalculationMode = AutoPathMode.FAST;
      ConfigManager.saveConfig();
    } else if (button == this.transportDataToggle) {
      this.settings.displayAdditionalTransportData = !this.settings.displayAdditionalTransportData;
      ConfigManager.saveConfig();
    }
  }
  
  /**
   * Unlike the audio and controls panels, rows here start 20 pixels below bounds.y, not below the
   * tower image.
   */
  @Override
  public final void draw(OffsetBitmap bitmap, Rectangle bounds) {
    //Get the bitmap font
    BitmapFont font = SerflingsGame.getInstance().getFont();
    
    //Determine Y-position
    int y = bounds.y + 20;
    
    //Layout visual options
    y = layoutDescription(bitmap, y, 24, this.winConditionsToggle, font, "options.game.showWinConditions");
    y = layoutDescription(bitmap, y, 24, this.separateMineFoodToggle, font, "options.game.separateMineFood");
    y = layoutDescription(bitmap, y, 24, this.workingRadiusToggle, font, "options.game.displayWorkingRadius");
    y = layoutDescription(bitmap, y, 24, this.pathBuildPreviewToggle, font, "options.game.pathBuildPreview");
    
    //Layout logistics options
    y = layoutDescription(bitmap, y, 24, this.autoPathBuildToggle, font, "options.game.autoPathBuild");
    // With auto-path building on, both mode buttons are enabled and placed side by side on one
    // row. With it off, they are disabled and y moves 22 pixels, which equals what
    // layoutOptionEntries adds for a font 8 pixels high.
    if (this.settings.autoPathBuild) {
      this.autoPathShortToggle.setEnabled(true);
      this.autoPathFastToggle.setEnabled(true);
      y = layoutOptionEntries(bitmap, y, 24, new OptionEntry[] {
        new OptionEntry(this.autoPathShortToggle, "options.game.autoPathCalculationMode.short"),
        new OptionEntry(this.autoPathFastToggle, "options.game.autoPathCalculationMode.fast")
      }, font);
    } else {
      this.autoPathShortToggle.setEnabled(false);
      this.autoPathFastToggle.setEnabled(false);
      y += 22;
    }
    
    y = layoutDescription(bitmap, y, 24, this.transportDataToggle, font, "options.game.displayAdditionalTransportData");
  }
}
