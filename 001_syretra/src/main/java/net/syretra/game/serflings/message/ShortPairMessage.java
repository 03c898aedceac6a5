/*
 * Carries two ints as 16-bit shorts, written and read in the same order; the first value is
 * returned by getFirst and the second by getSecond.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

@NoArgsConstructor @AllArgsConstructor
public class ShortPairMessage extends CommandPacket {

  private int x, y;

  @Override
  @SneakyThrows
  public final void readFrom(DataInputStream in) {
    // readShort sign-extends and writeShort keeps only the low 16 bits, so only values from -32768
    // to 32767 survive; 40000 comes back as -25536.
    x = in.readShort();
    y = in.readShort();
  }

  @Override
  @SneakyThrows
  public final void writeTo(DataOutputStream out) {
    out.writeShort(x);
    out.writeShort(y);
  }

  public final int getFirst() {
    return x;
  }

  public final int getSecond() {
    return y;
  }

}
