/*
 * Operations on the low byte and the low 16-bit word of an int, built from BitOps and the BitWidth
 * masks. Where a part is replaced, the upper bits of the first operand stay in place.
 */
package net.syretra.util;

/**
 * Common word operations.
 */
public final class IntOps
{
    public static int maskWord(int a)
    {
        return a & BitWidth.WORD.getMask();
    }

    public static int maskByte(int a)
    {
        return a & BitWidth.BYTE.getMask();
    }

    public static int swapHalves(int a, int undefined)
    {
        // Rotating a 32-bit value right by 16 swaps its halves, so 0x12345678 gives 0x56781234;
        // the second parameter is not read.
        return BitOps.rotateRight(a, 16, BitWidth.DWORD.getBits());
    }

    public static int replaceLowByte(int a, int b)
    {
        return BitOps.mergeMasked(a, b, BitWidth.BYTE.getMask());
    }

    public static int replaceLowWord(int a, int b)
    {
        return BitOps.mergeMasked(a, b, BitWidth.WORD.getMask());
    }

    public static int negateLowByte(int a)
    {
        // Negates only the low byte modulo 256 and keeps the other bits: 0x1201 gives 0x12FF.
        return replaceLowByte(a, -maskByte(a));
    }

    public static int negateLowWord(int a)
    {
        // The same for the low 16 bits: 0x00010002 gives 0x0001FFFE.
        return replaceLowWord(a, -maskWord(a));
    }

    public static int negate(int a)
    {
        return -a;
    }

    public static boolean isByteNegative(int a)
    {
        // The cast makes bit 7 the sign, so 0x80 counts as negative and 0x7F does not.
        if ((byte)a < 0) return true;
        return false;
    }

    public static boolean isWordNegative(int a)
    {
        if ((short)a < 0) return true;
        return false;
    }

    // Quotient in low word, remainder in high word.
    public static int packQuotientRemainder(int dividend, int divisor)
    {
        // Both parts are cut to 16 bits, so a larger or negative quotient loses its high bits; 17
        // and 5 give 0x00020003. A zero divisor throws ArithmeticException.
        return maskWord(dividend / divisor)
             | (maskWord(dividend % divisor) << BitWidth.WORD.getBits());
   }

    public static int lowWord(int a)
    {
        return maskWord(a);
    }

    public static int lowByte(int a)
    {
        return maskByte(a);
    }

    /** Same as replaceLowWord. */
    public static int setWord(int a, int b)
    {
        return replaceLowWord(a, b);
    }

    public static int withLowWord(int a, int b)
    {
        return replaceLowWord(a, b);
    }

    public static int withLowByte(int a, int b)
    {
        return replaceLowByte(a, b);
    }

    /** Bit 7 is the sign: 0xFF gives -1, 0x7F gives 127. */
    public static int signExtendByte(int a)
    {
        return (byte) a;
    }

    /** True when any bit is set. */
    public static boolean test(int a)
    {
        return a != 0;
    }
}
