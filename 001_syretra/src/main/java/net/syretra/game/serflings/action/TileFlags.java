package net.syretra.game.serflings.action;

import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.logic.task.SerflingProfession;

public final class TileFlags {

    // Reads the in-use bit of a serf from the packed serf bitmap, most significant bit first.
    public static int getMapBit(int index) {
        // Index 10 reads byte 1, bit 5, which is the third bit from the top.
        return BitMask.bitAt(SerflingsGame.getInstance().game.state.mapData[index >> 3], 7 - (index & 7));
    }

    // Lowest two bits of the packed flags.
    public static int getTileType(ControllerWrapper wrapper) {
        return wrapper.host.flags & 3;
    }

    // Bits 2 to 6 of the packed flags.
    public static SerflingProfession getTileKind(ControllerWrapper wrapper) {
        // The kind takes 5 bits, so 0 to 31; flags 93 give type 1 and kind 23.
        return SerflingProfession.findByTypeId((wrapper.host.flags >> 2) & 31);
    }
}
