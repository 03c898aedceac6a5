/*
 * Command packet with no payload: readFrom and writeTo leave the stream untouched, so the message
 * carries no fields.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import net.syretra.network.packet.CommandPacket;

public class ResetToolPrioritiesMessage extends CommandPacket {

  @Override
  public final void readFrom(DataInputStream in) {
  }

  @Override
  public final void writeTo(DataOutputStream out) {
  }

}
