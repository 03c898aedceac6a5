package net.syretra.game.serflings;

import java.nio.ByteBuffer;

import net.syretra.util.BitWidth;
import net.syretra.game.serflings.debug.Assert;

/**
 * getSize must return exactly the number of bytes that read and write cover from the given offset.
 */
public abstract class BinaryRecord {
    /** @brief Размер записи в байтах. */
    public abstract int getSize();
    /** @brief Читает запись из буфера с позиции offset. */
    public abstract void read(final ByteBuffer input, final int offset);
    /** @brief Пишет запись в буфер с позиции offset. */
    public abstract void write(final ByteBuffer output, final int offset);

    /** @brief Проверяет значение для заданной разрядности. */
    protected final void writeTo(final int value, final BitWidth length) {
        // Only checks that value fits the given width. Nothing is written to any buffer here.
        Assert.checkBits(value, length);
    }
}
