package net.syretra.game.serflings.freegame;

import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.Slider;
import net.syretra.game.serflings.setup.ControlType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerSlot;

/**
 * Per-slot selection UI state for the tutorial/setup screen.
 *
 * <p>Holds the player data, selected color, control mode, and sliders used to
 * configure each player slot.
 */
public final class TutorialPlayer {

    /** Button showing the player image. */
    public Button imageButton;
    /** Second button of this slot. */
    public Button nameButton;
    /** Clickable button for changing the mouse control mode. */
    public Button mouseSettingButton;
    /** Extra utility button on this slot. */
    public Button extraButton;
    /** First slider (level). */
    public Slider primarySelector;
    /** Second slider (strength). */
    public Slider secondarySelector;
    /** Third slider (luck). */
    public Slider tertiarySelector;
    /** Stat and image data for the slot. */
    public PlayerData tutorialState;
    /** Selected player color. */
    public PlayerColor playerSetting;
    /** Selected mouse input mode for human players. */
    public ControlType mouseMode;

    /**
     * Copies the current slider positions into the player stats.
     */
    public final void readFromButtons() {
        // Without player data there is nothing to write into, so all sliders are ignored.
        if (this.tutorialState == null) {
            return;
        }
        // Slots without sliders are skipped, so their stats keep the values loaded from the
        // scenario.
        if (this.primarySelector != null) {
            this.tutorialState.level = this.primarySelector.getValue();
        }
        if (this.secondarySelector != null) {
            this.tutorialState.strength = this.secondarySelector.getValue();
        }
        if (this.tertiarySelector != null) {
            this.tutorialState.luck = this.tertiarySelector.getValue();
        }
    }

    /**
     * Pushes the player stats back into the slider positions.
     */
    public final void writeToButtons() {
        if (this.tutorialState == null) {
            return;
        }
        if (this.primarySelector != null) {
            // Mirrors readFromButtons field for field: level, strength, luck.
            this.primarySelector.setValue(this.tutorialState.level);
        }
        if (this.secondarySelector != null) {
            this.secondarySelector.setValue(this.tutorialState.strength);
        }
        if (this.tertiarySelector != null) {
            this.tertiarySelector.setValue(this.tutorialState.luck);
        }
    }

    /**
     * Builds the player setup entry for starting the game.
     */
    public final PlayerSlot toPlayerConfig() {
        // Sliders are read first so the entry holds the positions shown on screen. This overwrites
        // tutorialState.
        this.readFromButtons();
        return new PlayerSlot(this.tutorialState, this.playerSetting, this.mouseMode);
    }
}
