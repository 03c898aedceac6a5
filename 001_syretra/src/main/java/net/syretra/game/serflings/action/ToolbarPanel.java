/*
 * Draws the in-game frame (soldier, flag and knight borders plus a centred bottom toolbar) and
 * turns pointer, key and message input on it into game actions. Each onPointerInput call does
 * several things in order: it passes map-area pointers to the camera, hit-tests toolbar clicks,
 * runs key shortcuts, opens the result dialog and the win-conditions overlay, then recomputes
 * buttonStates from the open view, the top window and the local player's tile. drawContent paints
 * from buttonStates and records panelX, panelY, buttonArea and the view size, which the next
 * onPointerInput and findTarget read, so hit tests always use the previous frame's layout.
 * processCommand consumes the head of a CityState message queue, shows a notification and starts
 * the cooldown that enables the message-back button.
 */
package net.syretra.game.serflings.action;

import java.awt.Point;

import net.syretra.engine.core.network.NetworkManager;
import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.ui.widget.LayoutBox;
import net.syretra.ui.widget.Rect;
import net.syretra.pointer.PointerHandler;
import net.syretra.screens.ScreenSystem;
import net.syretra.gui.widget.Button;
import net.syretra.ui.widget.window.Window;
import net.syretra.ui.widget.window.WindowManager;
import net.syretra.game.serflings.BuildType;
import net.syretra.game.serflings.ButtonState;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.ControlBindings;
import net.syretra.game.serflings.GameAccess;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.message.PlayerStatusMessage;
import net.syretra.game.serflings.message.PlayerRequestMessage;
import net.syretra.game.serflings.message.RemoveRoadMessage;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.screens.BuildingClickHandler;
import net.syretra.game.serflings.screens.GroundAnalysisDialog;
import net.syretra.game.serflings.screens.MinimapScreen;
import net.syretra.game.serflings.screens.MissionResultDialog;
import net.syretra.game.serflings.screens.ProductionStatsDialog;
import net.syretra.game.serflings.map.TileType;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.screen.MessageType;
import net.syretra.game.serflings.screen.ViewStack;
import net.syretra.game.serflings.winconditions.WinConditionsWidget;
import net.syretra.game.serflings.objectives.FoodObjective;
import net.syretra.game.serflings.objectives.GlobalWinConditions;
import net.syretra.game.serflings.objectives.MetalObjective;
import net.syretra.game.serflings.objectives.ToolObjective;
import net.syretra.game.serflings.objectives.TutorialDefenseWinConditions;
import net.syretra.game.serflings.objectives.TutorialEconomyWinConditions;
import net.syretra.game.serflings.objectives.WinConditionSource;
import net.syretra.game.serflings.objectives.WinConditions;

public final class ToolbarPanel extends PointerHandler {
	/**
	 * One ButtonState code per toolbar button, index 0 to 4. drawContent adds each code to the
	 * first PANEL_BUTTON_BUILD_DISABLED sprite id, so a code doubles as a sprite offset, and
	 * performButtonAction dispatches on the code rather than the index.
	 */
	private int[] buttonStates = new int[BUTTON_COUNT];
	/**
	 * Ticks left after the last fresh message. It is set to toTicks(20), lowered by one per
	 * onPointerInput and cleared by a click on the message-back area; while positive, the back
	 * sprite is drawn and that click returns the camera to savedFocus.
	 */
	private int cooldown = 0;
	
	/**
	 * Camera position taken when a fresh message arrives while cooldown is 0, so a burst of
	 * messages keeps the position from before the first one.
	 */
	private int savedFocus;
	/**
	 * Blink counter that wraps from 63 to 0. drawContent shows the message sprite when
	 * (animationFrame & 48) > 0, that is for frames 16 to 63, so it is hidden 16 ticks out of
	 * every 64.
	 */
	private int animationFrame;
	/**
	 * Offscreen toolbar image, created on the first drawContent and cleared every frame after
	 * that. Until then it is null, which is why onPointerInput checks it before calling
	 * findTarget.
	 */
	private Bitmap panelImage;
	/**
	 * The toolbar sprites reach x = 312 plus the 40-pixel boundary piece, hence 352 by 40.
	 */
	private int panelWidth = 320 + 32;
	private int panelHeight = 40;
	/**
	 * Top-left corner of the toolbar in view coordinates, recomputed each frame. For example, a
	 * 640-pixel-wide view gives panelX = (640 - 352) / 2 = 144, and panelY is always the view
	 * height minus 40.
	 */
	private int panelX, panelY;
	/**
	 * Target that findTarget returns when the pointer is over the frame or the toolbar rather than
	 * the map.
	 */
	private NoOpPanelListener inputHandler = new NoOpPanelListener(this);
	/**
	 * View size saved by drawContent and used by findTarget to tell the map interior from the
	 * frame.
	 */
	private int viewWidth, viewHeight;
	/**
	 * Built lazily in onPointerInput the first time displayWinConditions is on, and never rebuilt
	 * after that.
	 */
	private WinConditionsWidget overlay;
	/**
	 * Screen rectangle of button 0's sprite, written by drawContent. Before the first paint it has
	 * zero size and matches no point.
	 */
	private final Rect buttonArea = new Rect();
	/**
	 * Small button that toggles the buildings layer. onPointerInput enables it only while the
	 * pointer is over button 0 or over the toggle itself.
	 */
	private final Button mapToggle;
	private boolean showMessages;
	/**
	 * Guards the push of MissionResultDialog so it happens once.
	 */
	private boolean resultShown;
	
	public ToolbarPanel(boolean showMessages) {
		// Decides whether the pending-message sprite blinks and whether animationFrame advances.
		this.showMessages = showMessages;
		
		buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
		buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
		buttonStates[2] = ButtonState.BUTTON3_MAP.getCode();
		buttonStates[3] = ButtonState.BUTTON4_STATISTICS.getCode();
		buttonStates[4] = ButtonState.BUTTON5_SETTINGS.getCode();
		Bitmap hut = SpriteLoader.getSprite(SpriteId.POINTER_HUT.getFirstId());
		// The bubble is 6 pixels larger than the hut sprite, so a 3-pixel ring surrounds the
		// centred hut.
		Bitmap bubble = new Bitmap(hut.width + 6, hut.height + 6);
		
		bubble.drawCircle(bubble.width / 2, bubble.height / 2, bubble.width / 2 - 1, Integer.MIN_VALUE);
		bubble.draw(hut, (bubble.width - hut.width) / 2, (bubble.height - hut.height) / 2 - 1);
		
		// Outline the bubble with a midpoint circle
		int x0 = bubble.width / 2, y0 = bubble.height / 2, radius = bubble.width / 2 - 1;
		int color = ColorScheme.accent;
		
		// Integer midpoint circle with the decision value scaled by 4. For radius 10, d starts at
		// -35; the first step has d < 0, so d becomes -23 and y stays at 10. Each pass plots the 8
		// mirrored points of one octant, until x passes y.
		int d = 5 - 4 * radius;
		for (int x = 0, y = radius; x <= y; x++) {
			bubble.setPixel(x0 + x, y0 + y, color);
			bubble.setPixel(x0 - x, y0 + y, color);
			bubble.setPixel(x0 + x, y0 - y, color);
			bubble.setPixel(x0 - x, y0 - y, color);
			bubble.setPixel(x0 + y, y0 + x, color);
			bubble.setPixel(x0 - y, y0 + x, color);
			bubble.setPixel(x0 + y, y0 - x, color);
			bubble.setPixel(x0 - y, y0 - x, color);
			if (d < 0)
				d += 8 * x + 12;
			else {
				// The midpoint fell outside the circle, so y steps one pixel inward.
				d += 8 * (x - y) + 20;
				y--;
			}
		}
		
		mapToggle = (Button) attach(new Button("panel-main-togglePossibleConstructionSites", bubble));
		// Stays disabled until onPointerInput finds the pointer over button 0.
		mapToggle.setEnabled(false);
	}
	
	// =========================================================================
	// Interface with input handler and controller
	// =========================================================================
	
	public final void pressButton(int i) {
		// ignoreClick is true here, so the demolish actions run whatever specialClickAdditional
		// says.
		performButtonAction(i, true);
	}

	/** Same as render: IntroScreen and MainMenuScreen paint this panel as the border. */
	public final void paint(OffsetBitmap bitmap) { render(bitmap); }

	/** Same as pressButton. */
	public final void openPanel(int i) { pressButton(i); }
	
	public final void activateMapButton() {
		// Can be overwritten by the state recompute at the end of the next onPointerInput.
		buttonStates[2] = ButtonState.BUTTON3_MAP_ACTIVE.getCode();
	}
	
	public final void deactivateMapButton() {
		buttonStates[2] = ButtonState.BUTTON3_MAP.getCode();
	}
	
	public final void handleButtonClick(int i) {
		// When the pointer is on the enabled toggle bubble, the click belongs to onClick and the
		// build action of button 0 is skipped.
		if (i == 0 && mapToggle.isEnabled() && mapToggle.isHovered()) {
			return;
		}
		
		performButtonAction(i, false);
	}
	
	/**
	 * Acts on the state code that button i currently holds, so the same index builds, demolishes
	 * or does nothing depending on the last recompute. States not listed here, such as the NONE
	 * and DISABLED codes, fall through with no effect. With ignoreClick false, the two demolish
	 * cases run only when specialClickAdditional is off.
	 */
	private void performButtonAction(int i, boolean ignoreClick) {
		GameConfig config = ConfigManager.getConfig();
		BuildTool camera = SerflingsGame.getInstance().camera;
		ViewStack vs = SerflingsGame.getInstance().getSoundManager();
		switch (ButtonState.fromCode(buttonStates[i])) {
			case BUTTON1_BUILD_SMALL:
			case BUTTON1_BUILD_SMALL_ACTIVE:
				SoundController.playSound(SoundEffects.click);
				// Acts as a toggle: if a box view is open it is closed, otherwise the build view
				// opens.
				if (vs.getCurrentMission() != null) { vs.pop(); } else { vs.openView(BoxType.BOX_BASIC_BLD); }
				break;
			case BUTTON1_BUILD_LARGE:
			case BUTTON1_BUILD_LARGE_ACTIVE:
				SoundController.playSound(SoundEffects.click);
				if (vs.getCurrentMission() != null) { vs.pop(); } else { vs.openView(BoxType.BOX_BASIC_BLD_FLIP); }
				break;
			case BUTTON1_BUILD_MINE:
			case BUTTON1_BUILD_MINE_ACTIVE:
				SoundController.playSound(SoundEffects.click);
				if (vs.getCurrentMission() != null) { vs.pop(); } else { vs.openView(BoxType.BOX_MINE_BUILDING); }
				break;
			case BUTTON1_BUILD_PATH:
			case BUTTON1_BUILD_PATH_ACTIVE:
				SoundController.playSound(SoundEffects.click);
				// Toggles path mode. Before a path starts, the buildings layer is hidden.
				if (camera.buildingPath) {
					camera.stopPath();
				} else {
					camera.hideLayer(ViewportLayer.VIEWPORT_LAYER_BUILDS);
					camera.startPath();
				}
				break;
			case BUTTON1_BUILD_FLAG:
				SoundController.playSound(SoundEffects.click);
				BuildTool.placeFlag(false);
				break;
			case BUTTON1_BUILD_CASTLE:
				BuildTool.placeCastle();
				break;
			case BUTTON2_DEMOLISH:
				if (ignoreClick || !config.specialClickAdditional) {
					CityState cs = SerflingsGame.getInstance().localPlayer;
					// On a FLAG_DEMOLISH tile the building action runs at once; any other tile
					// opens the BOX_DEMOLISH view instead.
					if (cs.getTileType() == TileType.FLAG_DEMOLISH) {
						GameContext gi = SerflingsGame.getInstance().game;
						BuildingClickHandler.handleBuildingAction(gi, gi.players[cs.getPlayerIndex()], cs);
					} else {
						SerflingsGame.getInstance().getSoundManager().openView(BoxType.BOX_DEMOLISH);
					}
				}
				break;
			case BUTTON2_DEMOLISH_PATH: {
				if (ignoreClick || !config.specialClickAdditional) {
					int c = BitMask.checkDemolishPath(BuildTool.getSelectedPosition(), SerflingsGame.getInstance().localView);
					// A result of 0 or below only plays the deny sound. A positive result sends a
					// RemoveRoadMessage for the selected position.
					if (c <= 0) {
						SoundController.playSound(SoundEffects.deny);
					} else {
						NetworkManager.send(new RemoveRoadMessage(BuildTool.getSelectedPosition()));
						SoundController.playSound(SoundEffects.confirm);
					}
				}
				break;
			}
			case BUTTON2_GROUND_ANALYSIS:
			case BUTTON2_GROUND_ANALYSIS_ACTIVE: {
				SoundController.playSound(SoundEffects.click);
				// Here any open window, not only a box view, makes the press close instead of
				// open.
				if (vs.getCurrentMission() != null || WindowManager.hasWindows()) { vs.pop(); }
				else {
					int pos = camera.getPosition();
					// The camera position is selected first, so the selection and the dialog refer
					// to the same position.
					BuildTool.selectPosition(pos);
					vs.push(new GroundAnalysisDialog(SerflingsGame.getInstance().game.state.map, SerflingsGame.getInstance().localPlayer, pos));
				}
				break;
			}
			case BUTTON3_MAP:
			case BUTTON3_MAP_ACTIVE:
				SoundController.playSound(SoundEffects.click);
				if (vs.getCurrentMission() != null || WindowManager.hasWindows()) { vs.pop(); }
				else {
					vs.push(new MinimapScreen(SerflingsGame.getInstance().game.state, SerflingsGame.getInstance().localPlayer, SerflingsGame.getInstance().game.players[0]));
				}
				break;
			case BUTTON4_STATISTICS:
			case BUTTON4_STATISTICS_ACTIVE:
				SoundController.playSound(SoundEffects.click);
				if (vs.getCurrentMission() != null || WindowManager.hasWindows()) {
					vs.pop();
				} else {
					vs.openView(BoxType.BOX_STAT_SELECT);
				}
				
				break;
			case BUTTON5_SETTINGS:
			case BUTTON5_SETTINGS_ACTIVE:
				SoundController.playSound(SoundEffects.click);
				if (vs.getCurrentMission() != null) { vs.pop(); } else { vs.openView(BoxType.BOX_SETT_SELECT); }
				break;
		}
	}
	
	// =========================================================================
	// Input handling
	// =========================================================================
	
	@Override
	protected final void onPointerInput(final CursorView cursor) {
		final GameConfig config = ConfigManager.getConfig();
		ViewStack vs = SerflingsGame.getInstance().getSoundManager();
		final ControlBindings binds = (ControlBindings) InputSystem.getButtonManager();
		
		boolean atButton = false;
		
		// Outside the panels the pointer is over the map, which the camera handles.
		SerflingsGame.getInstance().camera.handleInput(cursor != null && panelImage != null && findTarget(cursor.getStartPoint()) == null ? cursor.getStartPoint() : null, binds);
		
		if (cursor != null) {
			final Point coord = cursor.getStartPoint();
			
			// This hit test uses the buttonArea that drawContent computed from the previous
			// frame.
			if (!config.specialClickAdditional) {
				// With specialClickAdditional on, this block is skipped, atButton stays false and
				// the toggle is disabled at the end of the method.
				if (coord.x >= buttonArea.x && coord.x < buttonArea.x + buttonArea.width
						&& coord.y >= buttonArea.y && coord.y < buttonArea.y + buttonArea.height) {
					atButton = true;
					// Places the toggle at the bottom-right corner of button 0: 10 pixels past its
					// right edge and 1 pixel below its bottom.
					mapToggle.setPosition(buttonArea.x + buttonArea.width - mapToggle.getWidth() + 10, buttonArea.y + buttonArea.height - mapToggle.getHeight() + 1);
				} else if (mapToggle.isEnabled() && mapToggle.isHovered()) {
					// Keeps the toggle enabled while the pointer is on the toggle itself, even
					// when that lies outside buttonArea.
					atButton = true;
				}
			}
			
			if (binds.secondaryClick.isJustPressed()) {
				int x = coord.x - panelX, y = coord.y - panelY;
				// The button row runs from y = 4 to y = 35 inside the panel and starts at x = 64.
				if (y >= 4 && y < 4 + 32 && x >= 64) {
					x -= 64;
					// Buttons are 32 pixels wide and 48 pixels apart
					int i = 0;
					// Each button slot is 48 pixels: 32 for the button, then a 16-pixel gap. For
					// panel x 164, x becomes 100, then 52, then 4, which gives i = 2 (the map
					// button). For panel x 100, x becomes 36, which lands in the gap, so nothing
					// happens.
					while (true) {
						if (x < 32) {
							// Points past the fifth slot are ignored.
							if (i >= BUTTON_COUNT)
								break;
							
							final int j = i;
							final ToolbarPanel rt = this;
							GameConfig cf = ConfigManager.getConfig();
							// With specialClickAdditional on, a secondary click on button 0
							// toggles the buildings layer instead of acting on its state.
							if (j == 0 && cf.specialClickAdditional) {
								SerflingsGame.getInstance().camera.toggleLayer(ViewportLayer.VIEWPORT_LAYER_BUILDS);
								break;
							}
							switch (ButtonState.fromCode(rt.buttonStates[j])) {
								case BUTTON2_DEMOLISH:
									// The secondary click demolishes only when specialClick and
									// specialClickAdditional are both set. The primary click,
									// through performButtonAction with ignoreClick false,
									// demolishes only when specialClickAdditional is off.
									if (!cf.specialClick || !cf.specialClickAdditional) {
										break;
									}
									CityState cs;
									if ((cs = SerflingsGame.getInstance().localPlayer).getTileType() == TileType.FLAG_DEMOLISH) {
										GameContext gi = SerflingsGame.getInstance().game;
										BuildingClickHandler.handleBuildingAction(gi, gi.players[cs.getPlayerIndex()], cs);
									} else {
										SerflingsGame.getInstance().getSoundManager().openView(BoxType.BOX_DEMOLISH);
									}
									break;
								case BUTTON2_DEMOLISH_PATH:
									if (!cf.specialClick || !cf.specialClickAdditional) {
										break;
									}
									int c = BitMask.checkDemolishPath(BuildTool.getSelectedPosition(), SerflingsGame.getInstance().localView);
									if (c <= 0) {
										SoundController.playSound(SoundEffects.deny);
									} else {
										NetworkManager.send(new RemoveRoadMessage(BuildTool.getSelectedPosition()));
										SoundController.playSound(SoundEffects.confirm);
									}
									break;
								case BUTTON3_MAP:
									// A secondary click on the map button recentres the camera
									// instead of opening the minimap.
									SerflingsGame.getInstance().camera.recenter();
									break;
								default:
									break;
							}
							
							break;
						}
						i++;
						if (x < 48)
							break;
						x -= 48;
					}
				}
			} else if (binds.primaryClick.isJustPressed()) {
				// A hovered overlay takes the click before any toolbar hit test.
				if (overlay != null && overlay.isHovered()) {
					overlay.toggleExpanded();
				} else {
					int x = coord.x - panelX, y = coord.y - panelY;
					
					final ToolbarPanel rt = this;
					SerflingsGame ig = SerflingsGame.getInstance();
					GameStateFacade localView = ig.localView;
					
					// Message column
					if (x >= 41 && x < 53 && y > 0) {
						if (BitMask.clickLimiter.allow()) {
							if (y < 16) {
								// The upper half sends a status request only while a message is
								// queued, but the click sound plays either way.
								if (localView.state.messageCodes[0] != 0) {
									NetworkManager.send(new PlayerStatusMessage());
								}
								SoundController.playSound(SoundEffects.click);
							} else if (y >= 4 + 24 && rt.cooldown > 0) {
								rt.cooldown = 0;
								SerflingsGame.getInstance().camera.moveTo(rt.savedFocus);
								if (WindowManager.getTop() instanceof NotificationPanel) {
									SerflingsGame.getInstance().getSoundManager().close();
								}
								SoundController.playSound(SoundEffects.click);
							}
						}
					// Timer column
					} else if (x >= 256 + 45 && x < 256 + 57 && y > 0) {
						if (BitMask.clickLimiter.allow()) {
							if (localView.state.isBusy() || WindowManager.hasWindows()) SoundController.playSound(SoundEffects.deny);
							else {
								int c = 0;
								// Five 7-pixel bands pick the value given to toTicks. For example,
								// y = 10 selects 600, and the request carries toTicks(600) *
								// tickScale; from y = 28 on, the value is 3600.
								if (y < 7) c = 300;
								else if (y < 14) c = 600;
								else if (y < 21) c = 1200;
								else if (y < 28) c = 1800;
								else c = 3600;
								
								int pos = SerflingsGame.getInstance().toTicks(c) * GameContext.tickScale;
								
								// The value named timeout is the camera position passed through
								// map.wrapIndex.
								int timeout = GameAccess.getController().map.wrapIndex(ig.camera.getPosition());
								NetworkManager.send(new PlayerRequestMessage(pos, timeout));
								
								SoundController.playSound(SoundEffects.confirm);
							}
						}
					} else {
						// Same slot arithmetic as for the secondary click, but the click goes
						// through handleButtonClick so the toggle check applies.
						if (y >= 4 && y < 4 + 32 && x >= 64) {
							x -= 64;
							// Buttons are 32 pixels wide and 48 pixels apart
							int i = 0;
							while (true) {
								if (x < 32) {
									if (i >= BUTTON_COUNT)
										break;
									
									rt.handleButtonClick(i);
									
									break;
								}
								i++;
								if (x < 48)
									break;
								x -= 48;
							}
						}
					}
				}
			}
		}
		
		// Key shortcuts pass ignoreClick true, like pressButton.
		if (binds.button1Key.isJustPressed()) {
			performButtonAction(0, true);
		}
		
		if (binds.button2Key.isJustPressed()) {
			performButtonAction(1, true);
		}
		
		if (binds.button3Key.isJustPressed()) {
			performButtonAction(2, true);
		}
		
		if (binds.button4Key.isJustPressed()) {
			performButtonAction(3, true);
		}
		
		if (binds.button5Key.isJustPressed()) {
			performButtonAction(4, true);
		}
		
		SerflingsGame ig2 = SerflingsGame.getInstance();
		GameStateFacade localView = ig2.localView;
		
		if (binds.messageKey.isJustPressed() && localView.state.messageCodes[0] != 0) {
			NetworkManager.send(new PlayerStatusMessage());
		}

		// The win check stores the winner's index in deaths; once there is one, the result
		// dialog opens, once per game.
		GameState decided = SerflingsGame.getInstance().game.state;
		// Values below 0 or at least players.length mean no winner has been decided yet.
		if (!resultShown && decided.deaths >= 0 && decided.deaths < decided.players.length) {
			resultShown = true;
			vs.push(new MissionResultDialog(decided, SerflingsGame.getInstance().localPlayer));
		}

		if (ConfigManager.getConfig().displayWinConditions) {
			// The source is picked once, from the setup at the time of creation. Tutorial maps 1
			// to 5 get their own objectives, and any other tutorial map gets plain WinConditions.
			if (overlay == null) {
				WinConditionSource condSrc = null;
				
				GameSetup sc = SerflingsGame.getInstance().game.state.config;
				if (sc.mode == GameType.TUTORIAL) {
					switch (sc.mapId) {
						case 1: condSrc = new TutorialDefenseWinConditions(); break;
						case 2: condSrc = new TutorialEconomyWinConditions(); break;
						case 3: condSrc = new FoodObjective(); break;
						case 4: condSrc = new MetalObjective(); break;
						case 5: condSrc = new ToolObjective(); break;
						default: condSrc = new WinConditions(); break;
					}
				} else {
					// Count occupied player slots
					boolean count = false;
					// A single-player game with exactly one occupied slot, for example slots of
					// HUMAN, NONE, NONE, leaves condSrc null, and the widget is built with that
					// null source. Every other non-tutorial game gets GlobalWinConditions.
					if (sc.mode == GameType.SINGLEPLAYER) {
						int pt = 0;
						for (PlayerSlot sl : (java.util.List<PlayerSlot>) sc.players)
							if (sl.kind != PlayerKind.NONE)
								pt++;
						count = pt == 1;
					}
					
					if (!count) condSrc = new GlobalWinConditions();
				}
				
				overlay = new WinConditionsWidget(condSrc);
			}
			
			// Called even when cursor is null.
			overlay.handlePointer(cursor);
		}
		
		if (showMessages && SerflingsGame.getInstance().localPlayer.messageCodes[0] != 0) {
			// Message button blink ticks
			animationFrame++;
			animationFrame &= 63;
		}
		
		if (cooldown > 0) {
			cooldown--;
		}
		
		// Button states are rebuilt every tick in priority order: an open box view, then the top
		// window, then the local player's tile.
		Window cur = WindowManager.getTop();
		if (vs.getCurrentMission() != null) {
			// Each listed view sets all five buttons, and the default case leaves them unchanged.
			switch (vs.getCurrentMission()) {
				case BOX_BASIC_BLD:
					buttonStates[0] = ButtonState.BUTTON1_BUILD_SMALL_ACTIVE.getCode();
					buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
					buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
					break;
				
				case BOX_BASIC_BLD_FLIP:
					buttonStates[0] = ButtonState.BUTTON1_BUILD_LARGE_ACTIVE.getCode();
					buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
					buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
					break;
					
				case BOX_MINE_BUILDING:
					buttonStates[0] = ButtonState.BUTTON1_BUILD_MINE_ACTIVE.getCode();
					buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
					buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
					break;
					
				case BOX_CASTLE_RES:
				case BOX_DEFENDERS:
				case BOX_START_ATTACK:
				case BOX_BLD_STOCK:
				case BOX_ORDERED_BLD:
				case BOX_MINE_OUTPUT:
				case BOX_TRANSPORT_INFO:
				case BOX_QUIT_CONFIRM:
					buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
					buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
					buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
					break;
					
				case BOX_STAT_SELECT:
					buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
					buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
					buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS_ACTIVE.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
					break;
					
				case BOX_SETT_SELECT:
					buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
					buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
					buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS_ACTIVE.getCode();
					break;
					
				case BOX_DEMOLISH:
					buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
					buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
					buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
					break;
					
				default: break;
			}
		} else if (cur == null || (!cur.isFocusable() && (!(cur instanceof BaseScreen) || !((BaseScreen) cur).isFinished()))) {
			if (cur instanceof ProductionStatsDialog) {
				buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
				buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
				buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
				buttonStates[3] = ButtonState.BUTTON4_STATISTICS_ACTIVE.getCode();
				buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
			} else if (cur instanceof MinimapScreen) {
				buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
				buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
				buttonStates[2] = ButtonState.BUTTON3_MAP_ACTIVE.getCode();
				buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
				buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
			} else if (cur instanceof GroundAnalysisDialog) {
				buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
				buttonStates[1] = ButtonState.BUTTON2_GROUND_ANALYSIS_ACTIVE.getCode();
				buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
				buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
				buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
			} else {
				BuildTool p = SerflingsGame.getInstance().camera;
				if (p.buildingPath) {
					buttonStates[0] = ButtonState.BUTTON1_BUILD_PATH_ACTIVE.getCode();
					buttonStates[1] = ButtonState.BUTTON1_BUILD_NONE.getCode();
					buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
				} else {
					// Outside path mode, buttons 2 to 4 return to their normal states, and the
					// tile type decides buttons 0 and 1.
					buttonStates[2] = ButtonState.BUTTON3_MAP.getCode();
					buttonStates[3] = ButtonState.BUTTON4_STATISTICS.getCode();
					buttonStates[4] = ButtonState.BUTTON5_SETTINGS.getCode();
	
					CityState cs = SerflingsGame.getInstance().localPlayer;
					BuildType bt = cs.getBuildType();
					switch (cs.getTileType()) {
						case NONE:
							buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
							
							ig2 = SerflingsGame.getInstance();
							localView = ig2.localView;
							// Ground analysis is offered in the second slot unless the state
							// disables it.
							if (localView.state.isAnalysisDisabled()) {
								buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
							} else {
								buttonStates[1] = ButtonState.BUTTON2_GROUND_ANALYSIS.getCode();
							}
							
							break;
						case EMPTY:
							// getLabel turns what can be built on this tile into button 0's code.
							buttonStates[0] = bt.getLabel().getCode();
							
							ig2 = SerflingsGame.getInstance();
							localView = ig2.localView;
							if (localView.state.isAnalysisDisabled()) {
								buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
							} else {
								buttonStates[1] = ButtonState.BUTTON2_GROUND_ANALYSIS.getCode();
							}
							
							break;
						case EMPTY_WITH_PATH:
							buttonStates[0] = bt.getLabel().getCode();
							buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
							break;
						case EMPTY_WITH_FLAG:
							// A flag tile where nothing more than a flag can be built offers
							// ground analysis; otherwise button 0 offers the building.
							if (bt == BuildType.NONE || bt == BuildType.FLAG) {
								buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
								
								ig2 = SerflingsGame.getInstance();
								localView = ig2.localView;
								if (localView.state.isAnalysisDisabled()) {
									buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
								} else {
									buttonStates[1] = ButtonState.BUTTON2_GROUND_ANALYSIS.getCode();
								}
							} else {
								buttonStates[0] = bt.getLabel().getCode();
								buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
							}
							
							break;
						case PATH:
							buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
							// A path can be demolished, and if anything is buildable, button 0
							// offers a flag on it.
							buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_PATH.getCode();
							if (bt != BuildType.NONE) {
								buttonStates[0] = ButtonState.BUTTON1_BUILD_FLAG.getCode();
							}
							
							break;
						case FLAG_DEMOLISH:
							buttonStates[0] = ButtonState.BUTTON1_BUILD_PATH.getCode();
							buttonStates[1] = ButtonState.BUTTON2_DEMOLISH.getCode();
							break;
						case FLAG_NO_DEMOLISH:
							buttonStates[0] = ButtonState.BUTTON1_BUILD_PATH.getCode();
							buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
							break;
						case BUILDING:
							buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
							buttonStates[1] = ButtonState.BUTTON2_DEMOLISH.getCode();
							break;
						default:
							// Buttons 0 and 1 keep their previous states in this case.
							net.syretra.game.serflings.debug.Assert.fail("Unexpected tile type", false);
							break;
					}
				}
			}
		} else {
			buttonStates[0] = ButtonState.BUTTON1_BUILD_NONE.getCode();
			buttonStates[1] = ButtonState.BUTTON2_DEMOLISH_NONE.getCode();
			buttonStates[2] = ButtonState.BUTTON3_MAP_DISABLED.getCode();
			buttonStates[3] = ButtonState.BUTTON4_STATISTICS_DISABLED.getCode();
			buttonStates[4] = ButtonState.BUTTON5_SETTINGS_DISABLED.getCode();
		}
		
		// Recomputed every tick, so the toggle disappears as soon as the pointer leaves button 0
		// and the toggle.
		mapToggle.setEnabled(atButton);
	}
	
	// =========================================================================
	// Process commands arriving from city state
	// =========================================================================
	
	public final void processCommand(CityState cs, boolean fresh) {
		// messageCodes is a queue of up to 64 entries ended by a 0, with a matching messageData
		// entry for each. An empty queue returns at once.
		if (cs.messageCodes[0] == 0) {
			// No pending message
			return;
		}
		
		// When fresh is false, the head message is dropped without any notification.
		if (fresh) {
			// Notify user
			if (cooldown == 0) {
				savedFocus = SerflingsGame.getInstance().camera.getPosition();
			}
			
			// The low 5 bits give the message type and bits 5 to 7 give q. For example, code 0x43
			// gives type code 3 and q = 2.
			MessageType mt = MessageType.fromCode(cs.messageCodes[0] & 31);
			MessageType cam = MessageType.CALL_TO_MENU;
			
			int q = (cs.messageCodes[0] & 0xE0) >> 5;
			SerflingsGame.getInstance().getSoundManager().push(new NotificationPanel(mt, q));
			
			// For types whose ordinal bit is set in this mask, messageData[0] goes through
			// positionOf; any path in progress is stopped, then the camera moves to that position
			// and it is selected.
			if (BitMask.testBit(586750, mt.ordinal()) > 0) {
				int v = cs.messageData[0];
				int view = GameAccess.getController().map.positionOf(v);
				BuildTool cp = SerflingsGame.getInstance().camera;
				BuildTool iv = cp;
				BuildTool frv = cp;
				if (cp.buildingPath) {
					iv.stopPath();
				}
				
				iv.moveTo(view);
				BuildTool.selectPosition(view);
			}
			
			// Restarts on every fresh message, which also stops savedFocus from being overwritten
			// during a burst.
			cooldown = SerflingsGame.getInstance().toTicks(20);
		}
		
		// Shift the remaining messages down
		int c = 1; 
		// Shifts the rest of the queue down one place. For example, [A, B, C, 0] becomes [B, C,
		// 0]. When all 64 entries are set, c ends at 64 and slot 63 is cleared.
		for (; c < 64 && cs.messageCodes[c] != 0; c++) {
			cs.messageCodes[c - 1] = cs.messageCodes[c];
			cs.messageData[c - 1] = cs.messageData[c];
		}
		
		cs.messageCodes[c - 1] = 0;
	}

	/** Same as processCommand. */
	public final void showPlayerStatus(CityState cs, boolean fresh) { processCommand(cs, fresh); }
	
	// =========================================================================
	// Painting
	// =========================================================================
	
	@Override protected final void drawContent(OffsetBitmap g) {
		// Saved for findTarget, which runs between paints.
		viewWidth = g.width;
		viewHeight = g.height;
		
		// Soldiers
		g.draw(Sprites.soldierImage, 0, 0);
		// The full soldier image sits at the top, then its bottom 120-pixel strip repeats down the
		// left edge.
		for (int y = Sprites.soldierImage.height; y < g.height; y += 120) {
			g.drawSubImage(Sprites.soldierImage, 0, y, 0, Sprites.soldierImage.height - 120, Sprites.soldierImage.width, 120);
		}
		
		// Flags
		g.draw(Sprites.flagImage, Sprites.soldierImage.width, 0);
		for (int x = Sprites.soldierImage.width + Sprites.flagImage.width; x < g.width; x += 288) {
			// The last 288 pixels of the flag image repeat along the top.
			g.drawSubImage(Sprites.flagImage, x, 0, Sprites.flagImage.width - 288, 0, 288, Sprites.flagImage.height);
		}
		
		// Knights
		int xKnight = g.width - Sprites.knightImage.width;
		g.draw(Sprites.knightImage, xKnight, 0);
		for (int y = Sprites.knightImage.height; y < g.height; y += 120) {
			g.drawSubImage(Sprites.knightImage, xKnight, y, 0, Sprites.knightImage.height - 120, Sprites.knightImage.width, 120);
		}
		
		// The toolbar is centred horizontally and placed on the bottom edge. These values feed the
		// next frame's hit tests.
		panelX = (g.width - panelWidth) / 2;
		panelY = g.height - panelHeight;
		
		if (panelImage == null) panelImage = new Bitmap(panelWidth, panelHeight);
		else panelImage.fill(0);
		
		// Catapult and shield
		g.draw(Sprites.catapultImage, 0, g.height - Sprites.catapultImage.height);
		// Archers are tiled along the bottom, behind where the toolbar and the flanking pieces are
		// drawn later.
		for (int x = Sprites.catapultImage.width; x < g.width; x += Sprites.archerImage.width) {
			g.draw(Sprites.archerImage, x, g.height - Sprites.archerImage.height);
		}
		g.draw(Sprites.shieldImage, g.width - Sprites.shieldImage.width, g.height - Sprites.shieldImage.height);
		
		// Sprite id, x, y triples
		int[] draw = new int[] {
			// Background
			SpriteId.PANEL_BOUNDARY.getFirstId(), 0, 0,
			
			// Left part of widget
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId(), 40, 0,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 20, 48, 0,
			
			// Left button
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 7, 64, 0,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 8, 64, 36,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 21, 96, 0,
			
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 9, 112, 0,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 10, 112, 36,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 22, 144, 0,
			
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 11, 160, 0,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 12, 160, 36,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 23, 192, 0,
			
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 13, 208, 0,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 14, 208, 36,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 24, 240, 0,
			
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 15, 256, 0,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 16, 256, 36,
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 25, 288, 0,
			
			// Right part of widget
			SpriteId.PANEL_BUTTONS_TIMER.getFirstId() + 1, 304, 0,
			SpriteId.PANEL_BOUNDARY.getFirstId(), 312, 0
		};
		
		// Main panel
		for (int i = 0; i < draw.length; i += 3) {
			// Reads the array three entries at a time: sprite id, x, y.
			panelImage.draw(SpriteLoader.getSprite(draw[i]), draw[i + 1], draw[i + 2]);
		}
		
		ToolbarPanel rt = this;
		Bitmap pi = panelImage;
		if (showMessages && SerflingsGame.getInstance().localPlayer.messageCodes[0] != 0) {
			// Shows the message sprite for frames 16 to 63 of each 64-frame cycle.
			if ((animationFrame & 48) > 0) {
				Bitmap dbt = pi;
				SpriteDrawer.drawSprite(dbt, 4 + 36, 2 + 2, SpriteId.PANEL_BUTTON_MESSAGE.getFirstId());
			}
		}

		if (rt.cooldown > 0) {
			Bitmap dbt = pi;
			SpriteDrawer.drawSprite(dbt, 4 + 36, 2 + 26, SpriteId.PANEL_BUTTON_MESSAGE_BACK.getFirstId());
		}
		
		for (int i = 0; i < BUTTON_COUNT; i++) {
			ToolbarPanel rtz = rt;
			Bitmap pil = pi;
			int p = rtz.buttonStates[i];
			// Gives x = 64, 112, 160, 208 and 256, the same 64 start and 48-pixel pitch that
			// onPointerInput uses for hit tests.
			int pos = 4 + 60 + i * 48;
			int id = SpriteId.PANEL_BUTTON_BUILD_DISABLED.getFirstId() + p;
			
			// buttonArea comes from button 0's sprite in its current state, offset by the sprite's
			// clip size, in screen coordinates.
			if (i == 0) {
				Sprite sp = SpriteLoader.getSprite(id);
				rt.buttonArea.x = rt.panelX + pos + sp.getClipWidth();
				rt.buttonArea.y = rt.panelY + 4 + sp.getClipHeight();
				rt.buttonArea.width = sp.width;
				rt.buttonArea.height = sp.height;
			}
			
			SpriteDrawer.drawSprite(pil, pos, 2 + 2, id);
		}

		if (overlay != null && ConfigManager.getConfig().displayWinConditions) {
			// The overlay sits below the flag border and left of the knight border, with a 2-pixel
			// gap.
			overlay.setPosY(Sprites.flagImage.height);
			overlay.setPosX(g.width - Sprites.knightImage.width - overlay.getWidth() - 2);
			overlay.layout(0, 0, true);
			overlay.paint(g);
		}
		
		// The toolbar is drawn over the bottom row, then the shield and catapult are drawn against
		// its left and right edges.
		g.draw(panelImage, panelX, panelY);
		
		g.draw(Sprites.shieldImage, panelX - Sprites.shieldImage.width, g.height - Sprites.shieldImage.height);
		g.draw(Sprites.catapultImage, panelX + panelImage.width, g.height - Sprites.catapultImage.height);
	}
	
	// =========================================================================
	// Other overrides
	// =========================================================================
	
	@Override public final LayoutBox findTarget(Point pt) {
		// A hovered overlay wins. A point strictly inside the borders and above the toolbar's top
		// returns null, meaning the map. Everything else goes to inputHandler. This reads
		// panelImage, so it needs at least one drawContent first.
		if (overlay != null && overlay.isHovered())
			return overlay;
		
		if (pt.x > Sprites.soldierImage.width && pt.x < viewWidth - Sprites.knightImage.width
				&& pt.y > Sprites.flagImage.height && pt.y < viewHeight - panelImage.height)
			return null;
		
		return inputHandler;
	}
	
	@Override public final void onClick(Button button) {
		if (button == mapToggle) {
			// The only button this handler reacts to is mapToggle.
			SerflingsGame.getInstance().camera.toggleLayer(ViewportLayer.VIEWPORT_LAYER_BUILDS);
		}
	}
	
	@Override public final void onPressed(int keyCode) {
		// super.onPressed runs exactly once: here when ScreenSystem is active, otherwise below,
		// but only when the map shortcut did not apply.
		if (ScreenSystem.isActive())
			super.onPressed(keyCode);
		
		Window cur = WindowManager.getTop();
		// Key code 3 opens the map through button 2's action when fastMapClick is set and the
		// minimap is not already on top; holding input slot 1 suppresses it.
		if (keyCode == 3 && !(cur instanceof MinimapScreen) && ConfigManager.getConfig().fastMapClick == Boolean.TRUE) {
			net.syretra.engine.core.input.Button butt = InputSystem.getInputMapper().getSlot(1);
			if (butt == null || !butt.isDown()) {
				performButtonAction(2, true);
			}
		} else if (!ScreenSystem.isActive()) {
			super.onPressed(keyCode);
		}
	}
	
	// =========================================================================
	// Fields
	// =========================================================================
	
	static final int BUTTON_COUNT = 5;
}
