/*
 * Carries two booleans, written and read in the same order as one byte each, so both sides must
 * agree on that order; the first value is returned by isPause and the second by isForced.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

@NoArgsConstructor @AllArgsConstructor
public class BooleanPairMessage extends CommandPacket {

  private boolean x, y;

  @Override
  @SneakyThrows
  public final void readFrom(DataInputStream in) {
    // The read order must mirror writeTo, or the two values come back swapped.
    x = in.readBoolean();
    y = in.readBoolean();
  }

  @Override
  @SneakyThrows
  public final void writeTo(DataOutputStream out) {
    out.writeBoolean(x);
    out.writeBoolean(y);
  }

  public final boolean isPause() {
    return x;
  }

  public final boolean isForced() {
    return y;
  }

}
