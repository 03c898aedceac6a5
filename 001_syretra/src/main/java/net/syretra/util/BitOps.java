/*
 * Bit helpers on int values treated as unsigned fields of a given width. They cover masking and
 * merging, rotation within a width, single-bit access, and packing up to four bytes into an int.
 * Width masks come from BitWidth for 4, 8, 16 and 32 bits and are built bit by bit for other
 * widths.
 */
package net.syretra.util;

/**
 * Common bit operations.
 */
public final class BitOps
{
    static
    {
        // Forces initialization of the bit widths
        BitWidth.BYTE.getBits();
        BitWidth.WORD.getBits();
        BitWidth.DWORD.getBits();
        BitWidth.BYTE.getMask();
        BitWidth.WORD.getMask();
        BitWidth.DWORD.getMask();
    }

    /**
     * Takes the bits of b where mask is 1 and the bits of a elsewhere: a=0x1234, b=0xABCD and
     * mask=0xFF give 0x12CD.
     */
    public static int mergeMasked(int a, int b, int mask)
    {
        return ((a & ~mask) | (b & mask));
    }

    public static int rotateRight(int word, int bits, int width)
    {
        // Rotates the low width bits right: word 0b0001, bits 1 and width 4 give 0b1000 after the
        // 0xF mask.
        return ((word >>> bits) | (word << (width - bits))) & widthMask(width);
    }

    public static int widthMask(int width)
    {
        switch (width)
        {
            case 4: return BitWidth.HBYTE.getMask();
            case 8: return BitWidth.BYTE.getMask();
            case 16: return BitWidth.WORD.getMask();
            case 32: return BitWidth.DWORD.getMask();
            // Any other width gets a mask of that many low bits, so 12 gives 0xFFF.
            default: return lowBitsMask(width);
        }
    }

    private static int lowBitsMask(int bits)
    {
        int mask = 0;

        // Since 1 << i wraps modulo 32, widths of 32 or more give all ones, and zero or negative
        // widths give 0.
        for (int i=0; i<bits; i++) mask |= (1 << i);

        return mask;
    }

    // -----------------------
    // Individual bits
    // -----------------------

    public static boolean isBitSet(int a, int position)
    {
        // The shift takes position modulo 32, so position 33 tests bit 1.
        if (((a >>> position) & 1) == 1) return true;
        return false;
    }

    public static int getBit(int a, int position)
    {
        return (a  >>> position) & 1;
    }

    public static int setBit(int a, int position)
    {
        return a | (1 << position);
    }

    public static int assignBit(int a, int position, boolean value)
    {
        if (value) return a | (1 << position);
        else return a & ~(1 << position);
    }

    public static int clearBit(int a, int position)
    {
        return a & ~(1 << position);
    }

    // -----------------------
    // Byte ops
    // -----------------------

    public static int fromBytesBigEndian(int... bytes)
    {
        int[] reversed = new int[bytes.length];
        // Reversing the arguments makes the first one the most significant byte: 0x12, 0x34 gives
        // 0x1234.
        for (int i=0; i<reversed.length; i++) reversed[i] = bytes[bytes.length - i - 1];
        return fromBytesLittleEndian(reversed);
    }

    public static int fromBytesLittleEndian(int... bytes)
    {
        // At most four bytes fit into an int, and an empty argument list yields 0.
        if (bytes.length > 4) throw new IllegalArgumentException("Too many bytes to concat: " + bytes.length);

        int word = 0;

        for (int i=0; i<bytes.length; i++)
            word |= (bytes[i] & BitWidth.BYTE.getMask()) << (i * BitWidth.BYTE.getBits());

        return word;
    }

    public static int[] splitBytes(int word)
    {
        int[] bytes = new int[4];

        for (int i=0; i<bytes.length; i++)
            bytes[i] = (word >>> (i* BitWidth.BYTE.getBits())) & BitWidth.BYTE.getMask();

        return bytes;
    }

    /**
     * rotate, fromBytes, toBytes and toBytesLittleEndian only delegate to the right rotation and
     * the little-endian forms above.
     */
    public static int rotate(int word, int bits, int width)
    {
        return rotateRight(word, bits, width);
    }

    public static int fromBytes(int... bytes)
    {
        return fromBytesLittleEndian(bytes);
    }

    public static int[] toBytes(int word)
    {
        return splitBytes(word);
    }

    public static int[] toBytesLittleEndian(int word)
    {
        return splitBytes(word);
    }
}
