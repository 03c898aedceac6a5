/*
 * Division that rounds up when the remainder is positive: 7 over 2 gives 4.
 */
package net.syretra.util;

/**
 * Generic mathematical functions.
 */
public final class MathUtil
{
    public static int divideCeil(int a, int b)
    {
        int result = a / b;
        if ((a % b) > 0) result++;
        return result;
    }
}
