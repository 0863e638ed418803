package coldfusion.image;

import static org.junit.Assert.*;

import coldfusion.TestRoot;
import coldfusion.vfs.VFSFileFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageIOTest {

    /**
     * Shared output folder for every test. It is created once in setUp, after the test root that
     * enables the in-memory file system.
     */
    static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        File root = TestRoot.create("inmemoryfilesystem.enabled=true\n");
        dir = new File(root, "img");
        dir.mkdirs();
    }

    /**
     * An 8 x 6 image with one red pixel at (1, 1). The width 8 and height 6 are the values the
     * assertions check after every round trip.
     */
    static BufferedImage sample(int type) {
        BufferedImage img = new BufferedImage(8, 6, type);
        img.setRGB(1, 1, 0xff0000);
        return img;
    }

    @Test
    public void readsEachFormatFromFileRamUrlAndBytes() throws Exception {
        // For each format, a file written by ImageIO must read back with the same size as a file,
        // a URL, raw bytes and a RAM file object.
        for (String format : new String[] {"png", "gif", "bmp", "jpg"}) {
            File file = new File(dir, "a." + format);
            ImageIO.write(sample(BufferedImage.TYPE_INT_RGB), format, file);
            assertEquals(8, ImageReader.readImage(file).getWidth());
            assertEquals(6, ImageReader.readImage(file.toURI().toURL()).getHeight());
            assertEquals(8, ImageReader.readImage(Files.readAllBytes(file.toPath())).getWidth());

            // The file's bytes are copied into the RAM file system, so the last read goes through
            // the VFS file object rather than the disk.
            String ram = "ram:///a." + format;
            try (OutputStream os = VFSFileFactory.getOutputStream(ram)) {
                os.write(Files.readAllBytes(file.toPath()));
            }
            assertEquals(8, ImageReader.readImage(VFSFileFactory.getFileObject(ram)).getWidth());
        }
        assertTrue(ImageReader.getReadableFormats().contains("PNG"));
    }

    @Test
    public void refusesNoExtensionAndUnreadableData() throws Exception {
        try {
            // "noext." has an empty extension, so no format can be chosen and
            // NoImageFormatException is raised before any decoding.
            ImageReader.readImage(new File(dir, "noext."));
            fail();
        } catch (ImageReader.NoImageFormatException expected) {
        }
        // The extension names a known format but the contents cannot be decoded, which gives
        // UnableToCreateImageException rather than the missing-format error.
        File junk = new File(dir, "junk.png");
        Files.write(junk.toPath(), "not an image".getBytes());
        try {
            ImageReader.readImage(junk);
            fail();
        } catch (ImageReader.UnableToCreateImageException expected) {
        }
        try {
            ImageReader.readImage("not an image".getBytes());
            fail();
        } catch (ImageReader.UnableToCreateImageException expected) {
        }
    }

    @Test
    public void writesJpegTiffPngAndGifToFileRamAndStream() throws Exception {
        File src = new File(dir, "src.jpg");
        ImageIO.write(sample(BufferedImage.TYPE_INT_RGB), "jpg", src);
        Image img = new Image(ImageReader.readImage(src), src.getPath());
        for (String format : new String[] {"jpg", "tiff", "png", "gif"}) {
            File out = new File(dir, "out." + format);
            // The same image is written to each format three ways: to a file at quality 0.8, to a
            // RAM path at 0.5 and to a stream at 0.8. Each result is read back to check its size.
            ImageWriter.writeImage(img, format, out.getPath(), 0.8f, "jpg");
            assertEquals(8, ImageIO.read(out).getWidth());

            String ram = "ram:///out." + format;
            ImageWriter.writeImage(img, format, ram, 0.5f, "png");
            assertEquals(6, ImageReader.readImage(VFSFileFactory.getFileObject(ram)).getHeight());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageWriter.writeImagetoStream(format, img, 0.8f, bytes);
            assertEquals(8, ImageIO.read(new java.io.ByteArrayInputStream(bytes.toByteArray())).getWidth());
        }
        assertTrue(ImageWriter.getWritableFormats().contains("JPEG"));
    }

    @Test
    public void aWriterThatFailsPartWayLeavesOnlyTheFallbackImage() throws Exception {
        // The TIFF writer fails after its header on JPEG metadata with an image that has alpha.
        File src = new File(dir, "alpha-src.jpg");
        ImageIO.write(sample(BufferedImage.TYPE_INT_RGB), "jpg", src);
        BufferedImage alpha = sample(BufferedImage.TYPE_INT_ARGB);
        File out = new File(dir, "alpha.tiff");
        ImageWriter.writeImage(new Image(alpha, src.getPath()), "tiff", out.getPath(), 1f, "jpg");
        ByteArrayOutputStream fallback = new ByteArrayOutputStream();
        // The reference is the plain ImageIO TIFF encoding of the alpha image. Matching it byte
        // for byte shows that nothing from the failed first attempt is left in front of or around
        // the fallback bytes.
        ImageIO.write(alpha, "tiff", fallback);
        assertArrayEquals(fallback.toByteArray(), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void refusesUnsupportedFormatAndNullSource() throws Exception {
        Image img = new Image(sample(BufferedImage.TYPE_INT_RGB), "x.png");
        try {
            ImageWriter.writeImage(img, "xyz", new File(dir, "o.xyz").getPath(), 1f, "png");
            fail();
        } catch (ImageReader.UnsupportedImageFormatException e) {
            // The exception carries the requested format string unchanged.
            assertEquals("xyz", e.format);
        }
        // No output file is created when the format is refused.
        assertFalse(new File(dir, "o.xyz").exists());
        try {
            // An Image whose buffer is null is refused before anything reaches the stream.
            ImageWriter.writeImagetoStream("png", new Image(null, "x.png"), 1f, new ByteArrayOutputStream());
            fail();
        } catch (ImageWriter.ImageWritingException e) {
            assertEquals("There is no image to write.", e.mesg);
        }
    }
}
