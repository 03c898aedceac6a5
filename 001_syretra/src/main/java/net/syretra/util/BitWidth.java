/*
 * Lists the bit widths 4, 8, 16 and 32, each with a mask of that many low bits computed once in
 * the constructor.
 */
package net.syretra.util;

/**
 * Values for common bit sizes and masks.
 */
public enum BitWidth
{
    HBYTE(4),
    BYTE(8),
    WORD(16),
    DWORD(32);

    private int bits;
    private double byteWidth;
    private int mask;

    BitWidth(int bits)
    {
        this.bits = bits;
        this.byteWidth = ((double)bits) / 8;

        // For 32 bits the loop sets every bit, so DWORD's mask is -1.
        for (int i=0; i<bits; i++) mask |= (1 << i);
    }

    public final int getBits()
    {
        return bits;
    }

    public final int getMask()
    {
        return mask;
    }
}
