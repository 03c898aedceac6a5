package net.syretra.game.serflings.appeal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.GameProcess;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.image.OffsetBitmap;
import net.syretra.screens.Screen;
import net.syretra.screens.ScreenSystem;

/**
 * A free game of a human against a computer player, run by the program itself (needs an X
 * server): the computer player places a building and lays its road through the game's commands.
 */
class ComputerPlayerTest {
	@TempDir
	Path dir;

	@Test
	void computerPlayerBuildsAndConnectsASite() throws Exception {
		GameProcess.writeData(dir);
		GameProcess.Result result = GameProcess.runMain(dir, 120, ComputerPlayerTest.class);
		assertEquals(0, result.exit(), result.output());
	}

	/** Starts the program, then a free game from the menu's thread, and waits for the building. */
	public static void main(String[] args) throws Exception {
		net.syretra.Main.main(args);
		while (!(Frame.getFrames().length > 0 && ScreenSystem.getCurrent() instanceof MainMenuScreen)) {
			Thread.sleep(50);
			// a key leads from the intro to the menu
			new Robot().keyPress(KeyEvent.VK_SPACE);
			new Robot().keyRelease(KeyEvent.VK_SPACE);
		}
		ScreenSystem.dispatchEvent(new Screen() {
			@Override
			protected void drawContent(OffsetBitmap image) {
			}

			@Override
			protected void onPointerInput(CursorView cursor) {
				SerflingsGame.getInstance().startNewGame(setup());
				SerflingsGame.getInstance().game.speed = 32;
			}
		});
		for (int wait = 0; wait < 1200; wait++) {
			Thread.sleep(50);
			GameState state = SerflingsGame.getInstance().game == null ? null : SerflingsGame.getInstance().game.state;
			int site = state == null ? 0 : siteOf(state, 1);
			if (site > 0 && (state.map.getTileAt((state.roads[site].owner + state.map.counterFor(Direction.DOWN_RIGHT))
					& state.map.getCounterA()).getFlags() & 0x3f) != 0) {
				System.out.println("computer site " + state.roads[site].getType() + " with road at tick " + state.tick);
				System.exit(0);
			}
		}
		System.out.println("no connected computer site");
		System.exit(1);
	}

	private static GameSetup setup() {
		GameSetup setup = new GameSetup();
		setup.mode = GameType.SINGLEPLAYER;
		setup.maxPlayers = 2;
		setup.startPositions = new int[] { 11, 22, 33 };
		setup.players.add(new PlayerSlot(new PlayerData(PlayerKind.HUMAN, PlayerImage.NONE, 20, 20, 20), PlayerColor.BLUE, null));
		setup.players.add(new PlayerSlot(new PlayerData(PlayerKind.COMPUTER, PlayerImage.AMALIE, 20, 20, 20), PlayerColor.RED, null));
		return setup;
	}

	/** A building other than the castle that the player placed, or 0. */
	private static int siteOf(GameState state, int player) {
		for (int index = 1; index < state.cityCount; index++) {
			if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) != 0 && (state.roads[index].flags & 3) == player
					&& state.roads[index].getType() != BuildingType.CASTLE) {
				return index;
			}
		}
		return 0;
	}
}
