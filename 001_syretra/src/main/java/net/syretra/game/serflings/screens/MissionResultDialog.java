/*
 * Shows the end-of-game result as a short run of pages, with the game paused and input suspended
 * while the dialog is active. The constructor takes the winner's index from GameState, checks
 * whether the given city is that winner, and picks the opening picture; a win also calls
 * onNewGameRequested with the same setup. Each confirming key or first-button click calls
 * advanceOrExit. It moves phase from the picture to a text page with the result (and, after a
 * mission win, a password), then possibly to a follow-up picture chosen through SCENE_OFFSETS, and
 * then closes.
 */
package net.syretra.game.serflings.screens;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.menu.EndingScreen;
import net.syretra.game.serflings.action.BoxType;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.scenario.ScenarioTable;
import net.syretra.game.serflings.scenario.TextDecoder;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.cursor.CursorView;
import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.messages.Messages;
import net.syretra.screens.ScreenSystem;
import net.syretra.util.BitOps;

public final class MissionResultDialog extends BaseScreen {
    /**
     * Indexed by mission.mapId and holding 31 entries, so ids 0 to 30 are valid here; a value
     * other than 255 is added to the first SCENE_WIN sprite id to choose the picture shown after a
     * mission win, and 255 means there is none and the dialog closes instead.
     */
    private static final int[] SCENE_OFFSETS = {0, 3, 255, 255, 4, 255, 255, 5, 255, 255, 6, 255, 255, 7, 255, 255, 8, 255, 255, 9, 255, 255, 10, 255, 255, 11, 255, 255, 12, 255, 13};

    /**
     * 1 while the opening picture is up, 2 on the text page, 3 after a follow-up picture.
     */
    private int phase;

    private boolean victory;

    private GameSetup mission;

    /**
     * Stays PlayerImage.NONE unless state.deaths names a valid player, in which case that slot's
     * image replaces it.
     */
    private PlayerImage reward = PlayerImage.NONE;

    private PlayerColor winner;

    /**
     * While non-null, paintContent draws only this picture; advanceOrExit clears it to reveal the
     * text page.
     */
    private Sprite scene;

    public MissionResultDialog(GameState state, CityState city) {
        mission = state.config;
        CityState owner = null;
        // state.deaths is used as the winner's index into both units and mission.players; any
        // value outside units leaves owner null, the reward NONE and the winner null.
        if (state.deaths >= 0 && state.deaths < state.units.length) {
            owner = state.units[state.deaths];
            PlayerSlot slot = (PlayerSlot) mission.players.get(state.deaths);
            reward = slot.image;
            winner = slot.color;
        }
        // In a computer-only game no picture is chosen and victory stays false, so the text page
        // shows at once and the first step only clears an already null scene.
        if (mission.mode != GameType.COMPUTER_ONLY) {
            if (owner == city) {
                victory = true;
                scene = SpriteLoader.getSprite(SpriteId.SCENE_WIN.getFirstId());
            } else if (owner == null || BitOps.isBitSet(owner.flags, 7)) {
                victory = false;
                scene = SpriteLoader.getSprite(SpriteId.SCENE_LOST_AGAINST_COMPUTER.getFirstId());
            } else {
                victory = false;
                scene = SpriteLoader.getSprite(SpriteId.SCENE_LOST_AGAINST_HUMAN.getFirstId());
            }
        }
        if (victory) {
            SerflingsGame.getInstance().onNewGameRequested(mission);
        }
        phase = 1;
    }

    @Override
    protected final void drawContent(CursorView cursor) {
    }

    @Override
    protected final void paintContent(OffsetBitmap bitmap) {
        BitmapFont font = SerflingsGame.getInstance().getFont();
        drawLayout(bitmap, SpriteLoader.getSprite(SpriteId.STATS_BACKGROUNDS.getFirstId()));
        if (scene != null) {
            // The picture's x and y offsets come from the gate sprite's width and the tower
            // sprite's height.
            bitmap.draw(scene, Sprites.gateImage.width, Sprites.towerImage.height);
        } else {
            String title = null;
            String[] lines;
            if (mission.mode == GameType.MISSION) {
                if (victory) {
                    title = Messages.get("mission.victory.title");
                }
                if (victory) {
                    lines = Messages.split(Messages.get("mission.victory"));
                } else {
                    lines = Messages.split(Messages.get("mission.lost"));
                }
            } else if (mission.mode == GameType.TUTORIAL) {
                title = Messages.get("training.victory.title");
                lines = Messages.split(Messages.get("training.victory"));
            } else {
                String name;
                if (winner != null) {
                    name = Messages.get(winner.getResourceKey());
                } else {
                    name = "";
                }
                lines = Messages.split(Messages.get("player.victory", name));
            }
            // Starts at -1 so that without a title the first line lands at y 15; with a title,
            // drawn at y 13, it becomes 0 and lines start at y 25.
            int lineIndex = -1;
            if (title != null) {
                int pad = 0;
                // Centres text on a 16-character row of 8-pixel glyphs: a 10-character title gets
                // pad 3 and x = 8 + 24 = 32, while text of 16 or more characters starts at x 8.
                if (title.length() < 16) {
                    pad = (16 - title.length()) / 2;
                }
                font.draw(bitmap, title, 8 + (pad << 3), 13, ColorScheme.text);
                lineIndex++;
            }
            String[] textLines = lines;
            int length = lines.length;
            for (int i = 0; i < length; ++i) {
                String line = textLines[i];
                int pad = 0;
                if (line.length() < 16) {
                    pad = (16 - line.length()) / 2;
                }
                font.draw(bitmap, line, 8 + (pad << 3), 25 + lineIndex * 10, ColorScheme.text);
                lineIndex++;
            }
            if (reward != null) {
                bitmap.draw(reward.getSprite(), 56, 69);
            }
            // Only mission wins below map 30 show a password, taken from the skirmish scenario
            // entry at mapId; its lines start at y 24 + 110 = 134 and move down 10 pixels each.
            if (mission.mode == GameType.MISSION && victory && mission.mapId < 30) {
                int y = 11;
                String password = TextDecoder.decode(ScenarioTable.skirmishScenarios[mission.mapId + 1 - 1].bytes);
                String[] passwordLines = Messages.split(Messages.get("mission.victory.password", password));
                String[] linesA = passwordLines;
                String[] linesB = passwordLines;
                int length1 = passwordLines.length;
                for (int i = 0; i < length1; i++) {
                    String passwordLine = linesB[i];
                    int pad = 0;
                    if (passwordLine.length() < 16) {
                        pad = (16 - passwordLine.length()) / 2;
                    }
                    font.draw(bitmap, passwordLine, 8 + (pad << 3), 24 + y * 10, ColorScheme.text);
                    y++;
                }
            }
        }
    }

    private void advanceOrExit() {
        int exit = 0;
        if (phase == 1) {
            scene = null;
            phase++;
        } else if (phase == 2) {
            // Only a mission win can go on to a follow-up picture; every other result closes on
            // this second step.
            if (!victory || mission.mode != GameType.MISSION) {
                exit = 1;
            } else {
                int sceneIndex;
                if ((sceneIndex = SCENE_OFFSETS[mission.mapId]) != 255) {
                    scene = SpriteLoader.getSprite(SpriteId.SCENE_WIN.getFirstId() + sceneIndex);
                } else {
                    exit = 1;
                }
            }
            phase++;
        } else {
            exit = 1;
        }
        if (exit != 0) {
            requestClose();
            // A mission win on map 30 dispatches EndingScreen with a callback that opens the
            // quit-confirm view; every other close plays the quit-confirm box through the sound
            // manager right away.
            if (!victory || mission.mode != GameType.MISSION || mission.mapId != 30) {
                SerflingsGame.getInstance().getSoundManager().playSound(BoxType.BOX_QUIT_CONFIRM);
            } else {
                ScreenSystem.dispatchEvent(new EndingScreen(() -> SerflingsGame.getInstance().getSoundManager().openView(BoxType.BOX_QUIT_CONFIRM)));
            }
        }
    }

    @Override
    protected final void onActivate() {
        // onDeactivate undoes these two calls in reverse order, so the game stays frozen for as
        // long as the dialog is active.
        InputSystem.suspend();
        SerflingsGame.requestPause(true);
    }

    @Override
    protected final void onDeactivate() {
        SerflingsGame.requestResume(true);
        InputSystem.enableFullInput();
    }

    @Override
    public final void onScroll(int key) {
        // Any of these three key codes moves one step; other keys are ignored.
        if (key == 10 || key == 32 || key == 27) {
            advanceOrExit();
        }
    }

    /** A single click of the first button (WidgetStack hands it on as onDragged) moves one step. */
    @Override
    public final void onDragged(int input) {
        if (input == 1) {
            advanceOrExit();
        }
    }
}
