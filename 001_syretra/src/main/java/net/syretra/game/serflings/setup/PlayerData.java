/*
 * Serializable description of one player: kind, image, three byte-sized stats and an optional map
 * position. copyFrom and the copy constructor duplicate it, and readFrom and writeTo use a
 * matching byte layout that PlayerSlot extends.
 */
package net.syretra.game.serflings.setup;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;
import net.syretra.network.packet.SerializablePacket;

public class PlayerData extends SerializablePacket {

	public PlayerKind kind;
	public PlayerImage image;
	public int level;
	public int strength;
	public int luck;
	public Point position; // Nullable

	/**
	 * level, strength and luck stay 0 and position stays null.
	 */
	public PlayerData() {
		this.kind = PlayerKind.NONE;
		this.image = PlayerImage.NONE;
	}

	public PlayerData(PlayerKind kind, PlayerImage image, int level, int strength, int luck) {
		this.kind = kind;
		this.image = image;
		this.level = level;
		this.strength = strength;
		this.luck = luck;
	}

	public PlayerData(PlayerData src) {
		copyFrom(src);
	}

	public final void copyFrom(PlayerData src) {
		this.kind = src.kind;
		this.image = src.image;
		this.level = src.level;
		this.strength = src.strength;
		this.luck = src.luck;
		if (src.position == null) {
			this.position = null;
		} else {
			// Cloning keeps the copy from sharing a mutable Point with the source.
			this.position = (Point) src.position.clone();
		}
	}

	@SneakyThrows
	@Override
	public void readFrom(DataInputStream in) {
		kind = PlayerKind.fromCode(in.readUnsignedByte());
		image = PlayerImage.fromCode(in.readUnsignedByte());
		level = in.readUnsignedByte();
		strength = in.readUnsignedByte();
		luck = in.readUnsignedByte();
		// 0 marks a stored position, anything else means none
		int hasPosition = in.readUnsignedByte();
		// The writer uses 0xFF for no position, but the reader accepts any non-zero flag as none.
		if (hasPosition != 0) {
			position = null;
			return;
		}
		position = new Point();
		// Coordinates read back as 0..65535, so a written x of -1 comes back as 65535.
		position.x = in.readUnsignedShort();
		position.y = in.readUnsignedShort();
	}

	@SneakyThrows
	@Override
	public void writeTo(DataOutputStream out) {
		// Each stat is written as one byte and read back unsigned, so a level of 300 returns as
		// 44; kind and image must be non-null here.
		out.writeByte(kind.getCode());
		out.writeByte(image.getCode());
		out.writeByte(level);
		out.writeByte(strength);
		out.writeByte(luck);
		if (position == null) {
			out.writeByte(0xFF);
			return;
		}
		out.writeByte(0);
		out.writeShort(position.x);
		out.writeShort(position.y);
	}
}
