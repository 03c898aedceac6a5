/*
 * Sends two ints, x then y, as eight big-endian bytes; getBuilding yields x and getMode yields y.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

@NoArgsConstructor @AllArgsConstructor
public class InventorySerfModeMessage extends CommandPacket {

  private int x, y;

  @Override
  @SneakyThrows
  public final void readFrom(DataInputStream in) {
    x = in.readInt();
    // If the input ends after four bytes, x is updated but y is not, and the EOFException escapes
    // unchecked.
    y = in.readInt();
  }

  @Override
  @SneakyThrows
  public final void writeTo(DataOutputStream out) {
    out.writeInt(x);
    out.writeInt(y);
  }

  public final int getBuilding() {
    return x;
  }

  public final int getMode() {
    return y;
  }

}
