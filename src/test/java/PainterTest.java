/*
 * Checks Painter's draw queue and its box overlap test. The queue test fills a 3 by 1 image
 * through MainCanvas's private flushSprites, called by reflection, and reads the pixels back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PainterTest {
    @Test
    public void queueIsPaintedByLayerAndInOrderWithinALayer() throws Exception {
        GameHarness.launch();
        final int[] pixels = new int[3];
        GameHarness.run(() -> {
            Image image = Image.createImage(3, 1);
            Graphics g = image.getGraphics();
            // Resetting the count leaves only the three items below in the queue.
            Painter.itemCount = 0;
            Painter.draw((byte) 1, 0, 0, 2, 1, true, 20, 0xff0000, 9);
            // The green item differs only in its last argument, 8 against 9, and ends up under red
            // at pixel 0.
            Painter.draw((byte) 1, 0, 0, 1, 1, true, 20, 0x00ff00, 8);
            Painter.draw((byte) 1, 1, 1, 2, 1, true, 36, 0x0000ff, 9);
            try {
                Method flush = MainCanvas.class.getDeclaredMethod("flushSprites", Graphics.class);
                flush.setAccessible(true);
                flush.invoke(MainCanvas.instance, g);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            image.getRGB(pixels, 0, 3, 0, 0, 3, 1);
        });
        // The mask drops the alpha byte.
        assertEquals(0xff0000, pixels[0] & 0xffffff);
        assertEquals(0x0000ff, pixels[1] & 0xffffff);
        assertEquals(0x0000ff, pixels[2] & 0xffffff);
        assertEquals(0, Painter.itemCount);
    }

    @Test
    public void boxesMeetOnlyWhenTheyOverlap() {
        // boxes are (left, bottom, width, height)
        assertTrue(Painter.checkHit(0, 30, 20, 30, 19, 30, 10, 10));
        // A left edge at 20 only touches the first box's right edge at 0 + 20, which is no hit.
        assertFalse(Painter.checkHit(0, 30, 20, 30, 20, 30, 10, 10));
        assertTrue(Painter.checkHit(0, 30, 20, 30, 5, 1, 10, 10));
        // Bottom 0 with height 10 touches the first box's top at 0 without overlapping it.
        assertFalse(Painter.checkHit(0, 30, 20, 30, 5, 0, 10, 10));
        assertFalse(Painter.checkHit(0, 30, 20, 30, 5, 50, 10, 10));
    }
}
