/*
 * Extends PlayerData with a colour and an optional control type, appending them to the parent's
 * byte layout. A slot reads and writes as the player fields, then the colour, then a presence flag
 * and, when the flag is 0, the control code.
 */
package net.syretra.game.serflings.setup;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

public final class PlayerSlot extends PlayerData {

	public PlayerColor color;
	public ControlType control; // Nullable

	public PlayerSlot() {
	}

	public PlayerSlot(PlayerData src, PlayerColor color, ControlType control) {
		super(src);
		this.color = color;
		this.control = control;
	}

	@SneakyThrows
	@Override
	public final void readFrom(DataInputStream in) {
		// The parent fields come first, so the order here must stay in step with writeTo.
		super.readFrom(in);
		color = PlayerColor.fromCode(in.readUnsignedByte());
		// 0 marks a stored control type, anything else means none
		int hasControlType = in.readUnsignedByte();
		if (hasControlType != 0) {
			control = null;
			return;
		}
		control = ControlType.fromCode(in.readUnsignedByte());
	}

	@SneakyThrows
	@Override
	public final void writeTo(DataOutputStream out) {
		super.writeTo(out);
		out.writeByte(color.getCode());
		// As with position, 0xFF marks no control type and the reader treats any non-zero flag as
		// none; color must be non-null above.
		if (control == null) {
			out.writeByte(0xFF);
			return;
		}
		out.writeByte(0);
		out.writeByte(control.getCode());
	}
}
