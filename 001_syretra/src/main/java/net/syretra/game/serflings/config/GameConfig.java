/*
 * Plain JSON-mapped settings with public fields. Every field uses a boxed or reference type, so a
 * key missing from the file reads as null, and ConfigManager.applyDefaults treats null as unset
 * and fills it.
 */
package net.syretra.game.serflings.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import net.syretra.game.serflings.display.GraphicsMode;
import net.syretra.game.serflings.i18n.Language;

public class GameConfig {

	@JsonProperty("language")
	public Language language;
	/**
	 * Replaced by a found speech file when it is null or the path no longer exists on disk.
	 */
	@JsonProperty("spaFile")
	public File spaFile;
	@JsonProperty("videoMode")
	public GraphicsMode videoMode;
	/**
	 * Values below 100 are replaced by a size derived from the chosen screen, and screenHeight
	 * follows the same rule.
	 */
	@JsonProperty("screenWidth")
	public Integer screenWidth;
	@JsonProperty("screenHeight")
	public Integer screenHeight;
	/**
	 * An index below 0 or at least the screen count falls back to the primary screen.
	 */
	@JsonProperty("screenNumber")
	public Integer screenNumber;
	@JsonProperty("fullscreen")
	public Boolean fullscreen;
	@JsonProperty("sound")
	public Boolean sound;
	/**
	 * soundVolume, musicVolume and masterVolume are fractions, clamped into the range 0 to 1 by
	 * applyDefaults.
	 */
	@JsonProperty("soundVolume")
	public Float soundVolume;
	@JsonProperty("music")
	public Boolean music;
	@JsonProperty("musicModEnabled")
	public Boolean musicModEnabled;
	@JsonProperty("musicVolume")
	public Float musicVolume;
	@JsonProperty("masterVolume")
	public Float masterVolume;
	@JsonProperty("fastBuildClick")
	public Boolean fastBuildClick;
	@JsonProperty("fastMapClick")
	public Boolean fastMapClick;
	@JsonProperty("fastInfoClick")
	public Boolean fastInfoClick;
	@JsonProperty("specialClickAdditional")
	public Boolean specialClickAdditional;
	/**
	 * Consider Ctrl or Middle Mouse Button for mouse clicks.
	 *
	 * @see ConfigManager#chooseBySpecialClick(boolean, boolean)
	 */
	@JsonProperty("specialClick")
	public Boolean specialClick;
	@JsonProperty("invertMouseScrolling")
	public Boolean invertMouseScrolling;
	@JsonProperty("lockMouseWhileScrolling")
	public Boolean lockMouseWhileScrolling;
	@JsonProperty("displayWinConditions")
	public Boolean displayWinConditions;
	@JsonProperty("separateMineFood")
	public Boolean separateMineFood;
	@JsonProperty("displayWorkingRadius")
	public Boolean displayWorkingRadius;
	@JsonProperty("pathBuildPreview")
	public Boolean pathBuildPreview;
	@JsonProperty("autoPathBuild")
	public Boolean autoPathBuild;
	/**
	 * Defaults to SHORT when absent.
	 */
	@JsonProperty("autoPathCalculationMode")
	public AutoPathMode autoPathCalculationMode;
	@JsonProperty("displayAdditionalTransportData")
	public Boolean displayAdditionalTransportData;
}
