/*
 * Builds, once when the class loads, two public arrays of SetupBuffer: six campaign rows and
 * thirty skirmish rows. Each row is made by createScenario from its number (index plus one) and
 * four arrays that are all empty here. Empty arrays make createScenario fall back to its default
 * values, map codes and positions. Each finished buffer holds exactly four PlayerData entries,
 * with empty slots filled by a default PlayerData.
 */
package net.syretra.game.serflings.scenario;

import java.awt.Point;
import java.util.ArrayList;

import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.SetupBuffer;

/**
 * The game's scenario table; encodes the campaign mode and the beginning setup
 * of the skirmish-mode maps.
 */
public final class ScenarioTable {
	/**
	 * Index i holds the row built with number i + 1; the same holds for skirmishScenarios.
	 */
	public static SetupBuffer[] campaignScenarios;
	public static SetupBuffer[] skirmishScenarios;
	
	static {
		campaignScenarios = new SetupBuffer[6];
		skirmishScenarios = new SetupBuffer[30];

		{
			// h goes to SetupBuffer.bytes and v to values; l holds player settings and p holds
			// start coordinates. An empty array makes createScenario use its default.
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			campaignScenarios[0] = createScenario(1, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			campaignScenarios[1] = createScenario(2, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			campaignScenarios[2] = createScenario(3, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			campaignScenarios[3] = createScenario(4, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			campaignScenarios[4] = createScenario(5, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			campaignScenarios[5] = createScenario(6, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[0] = createScenario(1, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[1] = createScenario(2, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[2] = createScenario(3, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[3] = createScenario(4, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[4] = createScenario(5, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[5] = createScenario(6, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[6] = createScenario(7, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[7] = createScenario(8, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[8] = createScenario(9, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[9] = createScenario(10, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[10] = createScenario(11, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[11] = createScenario(12, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[12] = createScenario(13, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[13] = createScenario(14, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[14] = createScenario(15, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[15] = createScenario(16, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[16] = createScenario(17, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[17] = createScenario(18, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[18] = createScenario(19, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[19] = createScenario(20, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[20] = createScenario(21, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[21] = createScenario(22, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[22] = createScenario(23, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[23] = createScenario(24, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[24] = createScenario(25, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[25] = createScenario(26, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[26] = createScenario(27, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[27] = createScenario(28, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[28] = createScenario(29, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {};
			int[] l = {};
			int[] p = {};
			skirmishScenarios[29] = createScenario(30, h, v, l, p);
		}
	}

	/**
	 * Reads l in groups: l[0..1] are the human's two values after a fixed 40, then three groups of
	 * four (l[2..5], l[6..9], l[10..13]) of image code and three values for players 2 to 4. p
	 * holds x,y pairs in the same player order. A non-empty l shorter than 14 or p shorter than 8
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static SetupBuffer createScenario(int num, byte[] h, int[] v, int[] l, int[] p) {
		// The rows are blank in this copy: blank numbers get neutral placeholders (a map code made
		// from the row's number, mixed so that the map has land and water; one computer opponent;
		// no fixed positions) so that missions start. The password bytes stay blank. Row 4 (tutorial
		// level 4 and mission 4) starts where the metal tutorial's goals can be met: its castle's
		// ores and coal are taken (WorldUpdater.createStock), so the code is one near it (+16)
		// whose castle land has mine sites for gold, iron and coal, and the player starts at level 25
		// (three picks, GameContext.thresholdsC..D) for the three mines.
		if (v.length == 0) v = new int[] {num, num * 0x2F1D + (num == 4 ? 16 : 0) & 0xFFFF, num * 0x5A3B + 0x1234 & 0xFFFF};
		// The default gives player 2 image code 1 and values 20, 20, 20; codes 0 for players 3 and
		// 4 leave those slots empty.
		if (l.length == 0) l = new int[] {num == 4 ? 25 : 20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
		// All -1 means no player gets a fixed position.
		if (p.length == 0) p = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};
		SetupBuffer s = new SetupBuffer();
		s.count = num;
		s.bytes = h;
		// In the default v the mask applies to the whole sum, because + binds tighter than &. For
		// num 1 this gives {1, 12061, 27759}. For num 4, 4*12061+16 = 48260 stays under 65536,
		// while 4*23099+4660 = 97056 wraps to 31520.
		s.values = v;
		
		ArrayList<PlayerData> players = new ArrayList<PlayerData>(4);
		PlayerData player1 = new PlayerData(PlayerKind.HUMAN, PlayerImage.PLAYER_A, 40, l[0], l[1]);
		// A position is set only when both coordinates differ from -1; otherwise position keeps
		// whatever PlayerData sets by default.
		if( p[0] != -1 && p[1] != -1 )
			player1.position = new Point(p[0], p[1]);
		players.add(player1);
		
		// An image code of 0 stands for no player, but the slot is still filled so that the list
		// always has four entries in player order.
		if( l[2] == 0 ) {
			players.add(new PlayerData());
		} else {
			PlayerData player2 = new PlayerData(PlayerKind.COMPUTER, PlayerImage.fromCode(l[2]), l[3], l[4], l[5]);
			if( p[2] != -1 && p[3] != -1 )
				player2.position = new Point(p[2], p[3]);
			players.add(player2);
		}
		
		if( l[6] == 0 ) {
			players.add(new PlayerData());
		} else {
			PlayerData player3 = new PlayerData(PlayerKind.COMPUTER, PlayerImage.fromCode(l[6]), l[7], l[8], l[9]);
			if( p[4] != -1 && p[5] != -1 )
				player3.position = new Point(p[4], p[5]);
			players.add(player3);
		}
		
		if( l[10] == 0 ) {
			players.add(new PlayerData());
		} else {
			PlayerData player4 = new PlayerData(PlayerKind.COMPUTER, PlayerImage.fromCode(l[10]), l[11], l[12], l[13]);
			if( p[6] != -1 && p[7] != -1 )
				player4.position = new Point(p[6], p[7]);
			players.add(player4);
		}

		// The list always holds exactly four entries, one per slot, added in player order.
		s.entries = players;
		return s;
	}
}
