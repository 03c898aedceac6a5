/*
 * Shows and edits the audio settings held in the shared GameConfig. It offers image toggles for
 * sound, music and the music mod, and sliders for sound, music and master volume. loadSettings
 * copies config values into the toggle images and slider positions at construction and on every
 * onUpdate. Clicks and slider moves go to SoundController, MusicController or AudioManager. The
 * sliders are not added to the ButtonPanel: this panel listens to them, passes them the cursor in
 * onUpdate and paints them at the end of draw, after the layout helpers have placed them.
 */
package net.syretra.game.serflings.options.panel;

import java.awt.Rectangle;

import net.syretra.core.audio.AudioManager;
import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.gui.widget.Slider;
import net.syretra.gui.widget.SliderListener;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.sound.MusicController;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;

/**
 * Represents the audio options panel in the options dialog.
 */
public final class AudioOptionsPanel extends OptionsPanel implements SliderListener {
  private final GameConfig settings = ConfigManager.getConfig();
  private final Button soundToggle, modToggle, musicToggle;
  /**
   * Slider values are whole numbers that this class treats as percent of the config's float
   * volumes, multiplying or dividing by 100 when crossing between them.
   */
  private final Slider soundVolume, musicVolume, mainVolume;
  
  /**
   * Creates the audio options panel.
   */
  public AudioOptionsPanel(ButtonPanel context) {
    super(context);
    
    //Initialize buttons
    this.soundToggle = context.addButton(new Button("dialog-options-area-audio-sound", Sprites.bombImage));
    this.soundVolume = createSlider("dialog-options-area-audio-soundvolume");
    this.musicToggle = context.addButton(new Button("dialog-options-area-audio-music", Sprites.bombImage));
    this.modToggle = context.addButton(new Button("dialog-options-area-audio-music-mod-enabled", Sprites.bombImage));
    this.musicVolume = createSlider("dialog-options-area-audio-musicvolume");
    this.mainVolume = createSlider("dialog-options-area-audio-mainvolume");
    
    //Initialize values
    loadSettings();
    
    //Disable the panel
    disable();
  }
  
  /**
   * Each slider reports its changes to onSliderChange, which tells the three sliders apart by
   * identity. The layout at the origin here is repeated in layoutSlider once draw has set the real
   * position.
   */
  private Slider createSlider(String name) {
    Slider slider = new Slider(name);
    
    //Add slider listener
    slider.addSliderListener(this);
    
    //Setup appearance
    slider.setSize(100, 6);
    slider.setColor(ColorScheme.textColor);
    slider.setBorderWidth(ColorScheme.borderWidth);
    slider.enablePadding(1);
    slider.setRadius(Palettes.gamePalette[0x90]);
    slider.layout(0, 0, false);
    
    return slider;
  }
  
  /**
   * A set flag shows the bomb image and a cleared one the smoke image. Volumes are scaled and then
   * truncated by the int cast, so a stored 0.4 shows as 40. Unboxing means a null flag or volume
   * in the config throws a NullPointerException.
   */
  private void loadSettings() {
    this.soundToggle.setImage(this.settings.sound.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.musicToggle.setImage(this.settings.music.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.modToggle.setImage(this.settings.musicModEnabled.booleanValue() ? Sprites.bombImage : Sprites.smokeImage);
    this.soundVolume.setValue((int) (this.settings.soundVolume.floatValue() * 100.0f));
    this.musicVolume.setValue((int) (this.settings.musicVolume.floatValue() * 100.0f));
    this.mainVolume.setValue((int) (this.settings.masterVolume.floatValue() * 100.0f));
  }
  
  /**
   * Enables the audio options panel.
   */
  @Override
  public final void enable() {
    this.context.setEnabled(true);
    // The mod toggle can only be used when MusicController reports a provider, which is also the
    // only case in which draw places it.
    this.modToggle.setEnabled(MusicController.hasProvider());
    this.soundVolume.setEnabled(true);
    this.soundVolume.layout(0, 0, false);
    this.musicVolume.setEnabled(true);
    this.musicVolume.layout(0, 0, false);
    this.mainVolume.setEnabled(true);
    this.mainVolume.layout(0, 0, false);
  }

  /**
   * Disables the audio options panel.
   */
  @Override
  public final void disable() {
    this.context.setEnabled(false);
    this.soundVolume.setEnabled(false);
    this.soundVolume.layout(0, 0, false);
    this.musicVolume.setEnabled(false);
    this.musicVolume.layout(0, 0, false);
    this.mainVolume.setEnabled(false);
    this.mainVolume.layout(0, 0, false);
  }
  
  @Override
  public final void onUpdate(CursorView cursor) {
    // Reloading before the pointer is handled resets each slider to its config value on every
    // update, so a dragged position only stays if the change has reached the config. The master
    // slider writes masterVolume itself; the sound and music sliders depend on what their
    // controllers store.
    loadSettings();
    this.soundVolume.handlePointer(cursor);
    this.musicVolume.handlePointer(cursor);
    this.mainVolume.handlePointer(cursor);
  }

  /**
   * Applies the default audio options settings.
   */
  @Override
  public final void applyDefaults() {
    // The config fields are written first so that the checks below compare the live audio against
    // the new defaults. musicModEnabled is left unchanged.
    this.settings.sound = Boolean.TRUE;
    this.settings.soundVolume = Float.valueOf(0.8f);
    this.settings.music = Boolean.TRUE;
    this.settings.musicVolume = Float.valueOf(0.8f);
    this.settings.masterVolume = Float.valueOf(0.4f);

    // Paused sound or music is resumed, and a live volume is pushed only when it differs from the
    // default.
    if (AudioManager.getSound().isPaused()) SoundController.toggleSoundPause();
    if (AudioManager.getSound().getVolume() != this.settings.soundVolume.floatValue()) {
      SoundController.setSoundVolume(this.settings.soundVolume.floatValue());
    }
    MusicController.setMusicEnabled(true);
    if (AudioManager.getMusic().isPaused()) MusicController.resume();
    if (AudioManager.getMusic().getVolume() != this.settings.musicVolume.floatValue()) {
      MusicController.setVolume(this.settings.musicVolume.floatValue());
    }
    if (AudioManager.getMasterVolume() != this.settings.masterVolume.floatValue()) {
      AudioManager.setMasterVolume(this.settings.masterVolume.floatValue());
    }
    
    // Saving comes last, after the live audio has been brought in line with the written defaults.
    ConfigManager.saveConfig();
  }
  
  @Override
  public final void onClick(Button button) {
    // The action depends on the current config flag. With sound on, a click calls toggleSoundMute;
    // with it off, it calls toggleSoundPause. None of these branches writes a flag here, so a
    // button image only changes once loadSettings sees a new config value.
    if (button == this.soundToggle) {
      if (this.settings.sound) SoundController.toggleSoundMute();
      else SoundController.toggleSoundPause();
    } else if (button == this.musicToggle) {
      if (this.settings.music) MusicController.togglePause();
      else MusicController.resume();
    } else if (button == this.modToggle) {
      // The mod toggle passes the inverse of the stored flag, so a stored true calls
      // setMusicEnabled(false).
      MusicController.setMusicEnabled(!this.settings.musicModEnabled.booleanValue());
    }
  }
  
  @Override public final void onSliderChange(Slider slider) {
    if (slider == this.soundVolume) {
      // Zero mutes the sound instead of only setting volume 0. Any other value first restarts
      // sound that the config has switched off. The volume is then set to value / 100, so 65 gives
      // 0.65.
      if (slider.getValue() == 0) SoundController.mute();
      else if (!this.settings.sound) SoundController.toggleSoundPause();
      
      SoundController.setSoundVolume(slider.getValue() / 100.0f);
    } else if (slider == this.musicVolume) {
      // Music follows the same rule: zero pauses, a nonzero value resumes music that the config
      // has off, and then the volume is applied.
      if (slider.getValue() == 0) MusicController.pause();
      else if (!this.settings.music) MusicController.resume();
      
      MusicController.setVolume(slider.getValue() / 100.0f);
    } else if (slider == this.mainVolume) {
      // Only the master volume is written to the config and saved here, and then it is applied to
      // AudioManager.
      this.settings.masterVolume = slider.getValue() / 100.0f;
      ConfigManager.saveConfig();
      
      AudioManager.setMasterVolume(this.settings.masterVolume);
    }
  }
  
  /**
   * Rows start 20 pixels below the tower image height, and each layoutSlider call moves y down by
   * 40. For a tower height of 100, the sound row starts at 120 and the music row at 160. The mod
   * row takes space only when a provider exists, and the master row has no button.
   */
  @Override
  public final void draw(OffsetBitmap bitmap, Rectangle bounds) {
    //Get the bitmap font
    BitmapFont font = SerflingsGame.getInstance().getFont();
    
    //Determine Y-position
    int y = Sprites.towerImage.height + 20;
    
    //Layout sound options
    y = layoutSlider(bitmap, y, 24, this.soundToggle, this.soundVolume, font, "options.audio.sound");
    
    //Layout music options
    y = layoutSlider(bitmap, y, 24, this.musicToggle, this.musicVolume, font, "options.audio.music");
    
    if (MusicController.hasProvider()) {
      y = layoutOptionEntries(bitmap, y, 24, new OptionEntry[] {
        new OptionEntry(this.modToggle, "options.audio.music.mod")
      }, font);
    }
    
    //Layout main options
    y = layoutSlider(bitmap, y, 24, null, this.mainVolume, font, "options.audio.main");
    
    //Draw all sliders
    this.soundVolume.paint(bitmap);
    this.musicVolume.paint(bitmap);
    this.mainVolume.paint(bitmap);
  }
}
