/*
 * Shows a 320 by 200 window at scale 2 and checks that the 160 by 100 buffer is presented with
 * each pixel doubled.
 */
package net.syretra.engine.platform.display.backend.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import net.syretra.image.OffsetBitmap;

/** Opens a real window (needs an X server) and presents one frame at scale 2. */
class WindowDisplayTest {

    @Test
    void presentsTheBufferScaledIntoTheWindow() {
        WindowDisplay display = new WindowDisplay();
        display.init();
        try {
            display.setSize(new Dimension(320, 200));
            display.setScale(2);
            display.show();
            display.syncState();
            OffsetBitmap buffer = display.getBuffer();
            // The buffer is the window size divided by the scale: 320 / 2 = 160 and 200 / 2 = 100.
            assertEquals(160, buffer.width);
            assertEquals(100, buffer.height);

            buffer.fill(0xffff0000);
            buffer.fillRect(10, 20, 1, 1, 0xff0000ff);
            display.beginFrame(true);
            display.drawFrame();
            display.endFrame();
            BufferedImage frame = display.getSnapshot();
            assertEquals(320, frame.getWidth());
            assertEquals(0xffff0000, frame.getRGB(0, 0));
            // Pixel (10, 20) doubles to the 2 by 2 block covering x 20 to 21 and y 40 to 41, so
            // (21, 41) is blue and (22, 41), just past it, is red.
            assertEquals(0xff0000ff, frame.getRGB(21, 41));
            assertEquals(0xffff0000, frame.getRGB(22, 41));
        } finally {
            display.dispose();
        }
    }
}
