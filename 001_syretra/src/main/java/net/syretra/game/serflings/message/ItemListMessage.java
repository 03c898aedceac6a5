/*
 * Serializes three int header values, then a marker-prefixed array of direction codes, then an int
 * limit and a boolean, and reads them back in that same order. On write, only the first itemLimit
 * directions are sent, each as its integer value. On read, each code is turned back into a
 * Direction with fromValue.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.IntStream;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import net.syretra.game.serflings.map.Direction;
import net.syretra.network.packet.CommandPacket;

@AllArgsConstructor
@NoArgsConstructor
public class ItemListMessage extends CommandPacket {

  private int typeId, count, slot;
  private Direction[] items;
  private int itemLimit;
  private boolean flag;

  /**
   * Leaves the trailing flag false.
   */
  public ItemListMessage(int typeId, int count, int slot, Direction[] items, int itemLimit) {
    this(typeId, count, slot, items, itemLimit, false);
  }

  @Override
  @SneakyThrows
  public final void readFrom(DataInputStream in) {
    typeId = in.readInt();
    count = in.readInt();
    slot = in.readInt();

    int[] temp;
    // a non-zero marker byte stands for a null array
    if (in.read() != 0) {
      temp = null;
    } else {
      // A negative length is rejected as an IOException before any values are read, and a length
      // of zero gives an empty array.
      int length = in.readInt();
      if (length < 0) {
        throw new IOException("Invalid array length: " + length);
      }
      IntStream.Builder builder = IntStream.builder();
      for (int i = 0; i < length; i++) {
        builder.add(in.readInt());
      }
      temp = builder.build().toArray();
    }
    // Each int read maps to a Direction through fromValue, keeping the wire order.
    items = Arrays.stream(temp)
        .mapToObj(p -> Direction.fromValue(p))
        .toArray(Direction[]::new);

    itemLimit = in.readInt();
    flag = in.readBoolean();
  }

  @Override
  @SneakyThrows
  public final void writeTo(DataOutputStream out) {
    out.writeInt(typeId);
    out.writeInt(count);
    out.writeInt(slot);

    // Truncation happens here: with five directions and itemLimit 3, only three values are sent.
    // itemLimit itself is still written afterwards, so the reader gets length 3 and limit 3.
    int[] temp = Arrays.stream(items).limit(itemLimit).mapToInt(p -> p.getValue()).toArray();
    // marker byte 255 for a null array, 0 followed by length and values otherwise
    if (temp == null) {
      out.write(255);
    } else {
      out.write(0);
      out.writeInt(temp.length);
      for (int value : temp) {
        out.writeInt(value);
      }
    }

    out.writeInt(itemLimit);
    out.writeBoolean(flag);
  }

  public final int getStart() {
    return typeId;
  }

  public final int getCount() {
    return count;
  }

  public final Direction[] getDirections() {
    return items;
  }

  public final int getLength() {
    return itemLimit;
  }

  public final boolean hasFlag() {
    return flag;
  }

  public final int getFlagPosition() {
    return slot;
  }

}
