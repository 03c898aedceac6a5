/*
 * Match setup sent as a packet: readFrom and writeTo move the fields in one fixed order. That
 * order is seven 16-bit values, the title as modified UTF-8, one option byte, then an int count
 * followed by each PlayerSlot's own encoding. fromBytes builds an instance from a byte array, and
 * the hasOption methods test single bits of optionBits.
 */
package net.syretra.game.serflings.setup;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;
import net.syretra.game.serflings.Launcher;
import net.syretra.network.packet.SerializablePacket;
import net.syretra.util.BitOps;

public final class GameSetup extends SerializablePacket {

	public GameType mode;
	public int mapId;
	public int maxPlayers;
	public int[] startPositions;
	public int difficulty;
	public String title;
	public int optionBits;
	/**
	 * Raw list; readFrom and writeTo treat every element as a PlayerSlot.
	 */
	public ArrayList players;

	public GameSetup() {
		title = "";
		players = new ArrayList<PlayerSlot>();
	}

	public static GameSetup fromBytes(byte[] buffer) {
		var result = new GameSetup();
		// Any IOException, including an EOFException from a buffer that ends early, is rethrown as
		// a RuntimeException.
		try (var in = new DataInputStream(new ByteArrayInputStream(buffer))) {
			result.readFrom(in);
		} catch (IOException e) {
			throw new RuntimeException("Error reading object", e);
		}
		return result;
	}

	@SneakyThrows
	@Override
	public final void readFrom(DataInputStream in) {
		// An unknown mode code leaves mode null; fields must be read in exactly the order writeTo
		// writes them.
		mode = GameType.fromCode(in.readUnsignedShort());
		mapId = in.readUnsignedShort();
		maxPlayers = in.readUnsignedShort();
		// Exactly three start positions are stored; writeTo reads indexes 0 to 2, so the array
		// needs at least three entries.
		startPositions = new int[3];
		startPositions[0] = in.readUnsignedShort();
		startPositions[1] = in.readUnsignedShort();
		startPositions[2] = in.readUnsignedShort();
		difficulty = in.readUnsignedShort();
		title = in.readUTF();
		// Only the low 8 bits of optionBits survive a round trip, since writeByte drops the rest.
		optionBits = in.readUnsignedByte();

		players = new ArrayList<PlayerSlot>();
		int playerCount = in.readInt();
		for (int i = 0; i < playerCount; i++) {
			var playerItem = new PlayerSlot();
			playerItem.readFrom(in);
			players.add(playerItem);
		}
	}

	@SneakyThrows
	@Override
	public final void writeTo(DataOutputStream out) {
		// writeShort keeps the low 16 bits, so a mapId of 70000 reads back as 4464.
		out.writeShort(mode.getCode());
		out.writeShort(mapId);
		out.writeShort(maxPlayers);
		out.writeShort(startPositions[0]);
		out.writeShort(startPositions[1]);
		out.writeShort(startPositions[2]);
		out.writeShort(difficulty);
		out.writeUTF(title);
		out.writeByte(optionBits);

		// An empty list writes a count of 0; with an empty title the whole message is then 14 + 2
		// + 1 + 4 = 21 bytes.
		out.writeInt(players.size());
		for (Object playerItemObj : players) {
			var playerItem = (PlayerSlot) playerItemObj;
			playerItem.writeTo(out);
		}
	}

	public final boolean hasOptionBit0() {
		return BitOps.isBitSet(optionBits, 0);
	}

	public final boolean hasOptionBit2OrDebug() {
		// Also true whenever Launcher.amigaCheat is set, regardless of the stored bits.
		return BitOps.isBitSet(optionBits, 2) || Launcher.amigaCheat;
	}

	public final boolean hasOptionBit3() {
		return BitOps.isBitSet(optionBits, 3);
	}

	public final boolean hasOptionBit4() {
		return BitOps.isBitSet(optionBits, 4);
	}
}
