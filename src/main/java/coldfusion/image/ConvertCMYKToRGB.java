/*
 * Converts a four-band JPEG to RGB by reading its raw raster, which bypasses the reader's colour
 * conversion. Each pixel is mapped with a plain formula that ignores any embedded colour profile.
 * The File overload closes the stream it opens. The stream overload leaves the stream to its
 * caller but always disposes the reader.
 */
package coldfusion.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads a CMYK JPEG as its raw four-band raster and converts it to an RGB image.
 */
public class ConvertCMYKToRGB {

    public static BufferedImage returnRGBImage(File file) throws IOException {
        ImageInputStream input = ImageIO.createImageInputStream(file);
        try {
            return returnRGBImage(input);
        } finally {
            input.close();
        }
    }

    public static BufferedImage returnRGBImage(ImageInputStream input) throws IOException {
        // The first registered JPEG reader is used. A reader that does not support readRaster
        // throws UnsupportedOperationException.
        Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new IOException("No JPEG reader");
        }
        javax.imageio.ImageReader reader = readers.next();
        try {
            reader.setInput(input);
            Raster raster = reader.readRaster(0, null);
            // Three-band and grey JPEGs are refused with an IOException rather than converted.
            if (raster.getNumBands() != 4) {
                throw new IOException("Not a CMYK image");
            }
            int w = raster.getWidth();
            int h = raster.getHeight();
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] cmyk = new int[4];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The raster can start at a non-zero origin, so its minimums are added; the
                    // output always starts at 0,0.
                    raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, cmyk);
                    // A sample of 0 means no ink. Example: C=0 and K=0 give k=255 and
                    // r=255*255/255=255. C=128 and K=128 give k=127 and r=127*127/255=63,
                    // truncated by integer division.
                    int k = 255 - cmyk[3];
                    int r = (255 - cmyk[0]) * k / 255;
                    int g = (255 - cmyk[1]) * k / 255;
                    int b = (255 - cmyk[2]) * k / 255;
                    // Packs the channels as 0xRRGGBB. For 8-bit samples each channel stays within
                    // 0..255, so no masking is needed.
                    rgb.setRGB(x, y, (r << 16) | (g << 8) | b);
                }
            }
            return rgb;
        } finally {
            // Disposed whether reading succeeded or failed; the input stream is not closed here.
            reader.dispose();
        }
    }
}
