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
	public static SetupBuffer[] campaignScenarios;
	public static SetupBuffer[] skirmishScenarios;
	
	// The rows are blank in this copy: each carries neutral placeholder numbers (map code: its
	// number; one computer opponent; no fixed positions) so that missions start. The password
	// bytes stay blank.
	static {
		campaignScenarios = new SetupBuffer[6];
		skirmishScenarios = new SetupBuffer[30];

		{
			byte[] h = {};
			int[] v = {1, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			campaignScenarios[0] = createScenario(1, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {2, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			campaignScenarios[1] = createScenario(2, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {3, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			campaignScenarios[2] = createScenario(3, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {4, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			campaignScenarios[3] = createScenario(4, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {5, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			campaignScenarios[4] = createScenario(5, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {6, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			campaignScenarios[5] = createScenario(6, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {1, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[0] = createScenario(1, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {2, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[1] = createScenario(2, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {3, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[2] = createScenario(3, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {4, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[3] = createScenario(4, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {5, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[4] = createScenario(5, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {6, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[5] = createScenario(6, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {7, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[6] = createScenario(7, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {8, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[7] = createScenario(8, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {9, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[8] = createScenario(9, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {10, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[9] = createScenario(10, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {11, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[10] = createScenario(11, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {12, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[11] = createScenario(12, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {13, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[12] = createScenario(13, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {14, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[13] = createScenario(14, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {15, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[14] = createScenario(15, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {16, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[15] = createScenario(16, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {17, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[16] = createScenario(17, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {18, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[17] = createScenario(18, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {19, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[18] = createScenario(19, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {20, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[19] = createScenario(20, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {21, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[20] = createScenario(21, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {22, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[21] = createScenario(22, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {23, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[22] = createScenario(23, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {24, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[23] = createScenario(24, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {25, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[24] = createScenario(25, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {26, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[25] = createScenario(26, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {27, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[26] = createScenario(27, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {28, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[27] = createScenario(28, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {29, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[28] = createScenario(29, h, v, l, p);
		}

		{
			byte[] h = {};
			int[] v = {30, 0, 0};
			int[] l = {20, 20, 1, 20, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0};
			int[] p = {-1, -1, -1, -1, -1, -1, -1, -1};
			skirmishScenarios[29] = createScenario(30, h, v, l, p);
		}
	}

	private static SetupBuffer createScenario(int num, byte[] h, int[] v, int[] l, int[] p) {
		SetupBuffer s = new SetupBuffer();
		s.count = num;
		s.bytes = h;
		s.values = v;
		
		ArrayList<PlayerData> players = new ArrayList<PlayerData>(4);
		PlayerData player1 = new PlayerData(PlayerKind.HUMAN, PlayerImage.PLAYER_A, 40, l[0], l[1]);
		if( p[0] != -1 && p[1] != -1 )
			player1.position = new Point(p[0], p[1]);
		players.add(player1);
		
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

		s.entries = players;
		return s;
	}
}
