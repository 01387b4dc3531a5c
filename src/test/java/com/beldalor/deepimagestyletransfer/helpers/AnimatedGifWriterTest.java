/*
 * Writes one 400x300 frame with far more than 256 colours through AnimatedGifWriter and reads it
 * back with ImageIO. It checks that each decoded pixel equals the palette entry chosen by
 * quantize, and that the mean error per channel against the source stays under 12.
 */
package com.beldalor.deepimagestyletransfer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AnimatedGifWriterTest {

    @Test
    public void manyColoursAreReducedAndRoundTrip() throws Exception {
        // Noise over a gradient: far more than 256 colours and long enough to refill LZW's table
        int width = 400, height = 300;
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Every third pixel is a random opaque colour. The others are a gradient, with red
            // from x, green from y and blue fixed at 80. For example, i = 401 is x 1, y 1, giving
            // red 1*255/400 = 0 and green 1*255/300 = 0.
            pixels[i] = i % 3 == 0 ? 0xFF000000 | random.nextInt(0x1000000)
                    : 0xFF000000 | (i % width) * 255 / width << 16 | (i / width) * 255 / height << 8 | 80;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifWriter writer = new AnimatedGifWriter(true);
        writer.prepareForWrite(out, -1, -1);
        writer.writeFrame(out, Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        writer.finishWrite(out);

        byte[] indices = new byte[pixels.length];
        // quantize runs again on the same pixels to get the expected palette and indices, so this
        // test relies on it being deterministic.
        int[] palette = AnimatedGifWriter.quantize(pixels, indices);
        assertEquals(256, palette.length);
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        long error = 0;
        for (int i = 0; i < pixels.length; i++) {
            int decoded = frame.getRGB(i % width, i / width);
            // The index byte is masked to 0..255, and alpha is masked from the decoded pixel, so
            // only RGB must match the palette entry.
            assertEquals(palette[indices[i] & 0xFF], decoded & 0xFFFFFF);
            for (int shift = 0; shift < 24; shift += 8) {
                error += Math.abs((pixels[i] >> shift & 0xFF) - (decoded >> shift & 0xFF));
            }
        }
        // The error is summed over three channels per pixel, so dividing by pixels times 3 gives
        // the mean per channel.
        assertTrue(error / (pixels.length * 3.0) < 12);
    }
}
