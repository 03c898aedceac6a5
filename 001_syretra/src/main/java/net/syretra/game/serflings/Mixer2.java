package net.syretra.game.serflings;

import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;

/**
 * @brief Перемешивание трёх 16-битных переменных состояния.
 */
public final class Mixer2 {
    /**
     * @brief Перемешивает состояние x[0..2] на месте. \return новое значение x[0] */
    public static int mix(final int[] x) {
        // & binds tighter than ^, so this is ((x[0] + x[1]) & 0xFFFF) ^ x[2]. For {1, 2, 3} it
        // gives 3 ^ 3 = 0. x needs at least three entries, each already within 16 bits.
        final int result = (x[0] + x[1]) & 0xFFFF ^ x[2];

        // x[2] changes first and x[1] uses the new value. For {1, 2, 3}, x[2] becomes 5 and x[1]
        // becomes 5 ^ 2 = 7 before rotation.
        x[2] = (x[2] + x[1]) & 0xFFFF;
        x[1] = x[2] ^ x[1];
        x[1] = BitOps.rotateRight(x[1], 1, BitWidth.WORD.getBits());
        x[2] = BitOps.rotateRight(x[2], 1, BitWidth.WORD.getBits());

        x[0] = result;
        return result;
    }
}
