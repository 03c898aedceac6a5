/*
 * Carries one int as four big-endian bytes; getPosition returns it as read or as passed to the
 * all-args constructor.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

@NoArgsConstructor @AllArgsConstructor
public class RemoveBuildingMessage extends CommandPacket {

  private int value;

  @Override
  @SneakyThrows
  public final void readFrom(DataInputStream in) {
    // Truncated input throws EOFException, which escapes unchecked through SneakyThrows.
    value = in.readInt();
  }

  @Override
  @SneakyThrows
  public final void writeTo(DataOutputStream out) {
    out.writeInt(value);
  }

  public final int getPosition() {
    return value;
  }

}
