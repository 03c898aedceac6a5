package net.syretra.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random number generation.
 */
public final class RandomUtil
{

    /**
     * Returns a value from {@code from} to upTo, both inclusive.
     */
    public static int randomUpTo(int from, int upTo)
    {
        return ThreadLocalRandom.current().nextInt(from, upTo + 1);
    }

}
