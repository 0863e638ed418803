/*
 * Decodes images from a URL, from a file opened through VFSFileFactory, or from a byte array into
 * BufferedImage objects, and lists the formats ImageIO can read. The URL and file entry points
 * choose a decoder from the path extension. jpg or jpeg goes through readJPEGImage, which tries a
 * selected JPEG ImageReader, then plain ImageIO.read on a fresh stream, then CMYK conversion on
 * Mac; any other extension goes straight to ImageIO.read. The byte-array entry lets ImageIO choose
 * by content. A null decode result from any path becomes UnableToCreateImageException.
 */
package coldfusion.image;

import coldfusion.server.SystemInfo;
import coldfusion.vfs.VFSFileFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class ImageReader {

    /**
     * The format is the text after the last dot of the URL path, so "/pics/photo.JPG" gives "JPG".
     * With no dot, lastIndexOf returns -1 and the whole path is taken, so only an empty path or
     * one ending in a dot raises NoImageFormatException.
     */
    public static BufferedImage readImage(URL sourceUrl) throws ImageReadingException {
        BufferedImage image = null;
        String format = "";
        String path = sourceUrl.getPath();
        if (path != null)
            format = path.substring(path.lastIndexOf('.') + 1);
        if (format.length() == 0)
            throw new NoImageFormatException();
        format = format.toLowerCase();
        // Any exception from either decoder, checked or not, is rewrapped using its toString text.
        try {
            if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) {
                image = readJPEGImage(sourceUrl);
            } else {
                image = ImageIO.read(sourceUrl);
            }
        } catch (Exception e) {
            throw new ImageReadingException(e.toString());
        }
        // readJPEGImage returns null for failures it does not recover from, and ImageIO.read
        // returns null when no reader accepts the data; both cases end here.
        if (image == null)
            throw new UnableToCreateImageException();

        return image;
    }

    /**
     * Same extension rule as the URL variant. Here the stream comes from VFSFileFactory, and this
     * method closes it in the finally block whether or not decoding succeeds.
     */
    public static BufferedImage readImage(File sourceFile) throws ImageReadingException {
        BufferedImage image = null;
        String format = "";
        String path = sourceFile.getPath();
        if (path != null)
            format = path.substring(path.lastIndexOf('.') + 1);
        if (format.length() == 0)
            throw new NoImageFormatException();
        // Use FileFactory to open the source image
        InputStream inputStream = null;
        try {
            inputStream = VFSFileFactory.getInputStream(sourceFile);
            if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) {
                image = readJPEGImage(inputStream, sourceFile);
            } else {
                image = ImageIO.read(inputStream);
            }
        } catch (IOException e) {
            throw new ImageReadingException(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        if (image == null)
            throw new UnableToCreateImageException();

        return image;
    }

    /**
     * There is no name to take an extension from, so the content decides the reader.
     * MemoryCacheImageInputStream buffers the bytes in memory so that readers can seek back while
     * probing.
     */
    public static BufferedImage readImage(byte[] data) throws ImageReadingException {
        BufferedImage image;
        try{
            ImageInputStream iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
            image = ImageIO.read(iis);
        }catch(IOException e){
            throw new ImageReadingException(e.getMessage());
        }
        if(image == null){
            throw new UnableToCreateImageException();
        }
        return image;
    }

    /**
     * Reads a JPEG image from the URL, falling back to ImageIO and,
     * on Mac, to CMYK conversion for unsupported image types.
     * @param url
     */
    public static BufferedImage readJPEGImage(URL url) throws IOException {
        BufferedImage image;

        InputStream istream = null;
        // IIOException is caught before IOException because it is a subclass. Only the exact
        // message "Unsupported Image Type" leads to a retry; any other decoder error gives null.
        try {
            istream = url.openStream();
            image = readJPEGImage(ImageIO.createImageInputStream(istream));
        } catch (IIOException e) {
            if (!e.getMessage().equals("Unsupported Image Type"))
                return null;
            // The retry opens a new stream because the failed attempt has already read from the
            // first one.
            try {
                istream.close();
                istream = url.openStream();
                image = ImageIO.read(istream);
            } catch (IOException x) {
                // The CMYK path is taken only when the retry fails with the same exact message and
                // the host is Mac; otherwise null is returned.
                if (!x.getMessage().equals("Unsupported Image Type"))
                    return null;

                // This code handles a CMYK JPEG image.
                // Currently only implemented on MAC.
                if (SystemInfo.isMac()) {
                    try {
                        // ImageIO.read consumed the stream, so the conversion reads the URL afresh.
                        istream.close();
                        istream = url.openStream();
                        image = ConvertCMYKToRGB.returnRGBImage(ImageIO.createImageInputStream(istream));
                    } catch (IOException e1) {
                        throw new ImageReadingException(e1.getMessage());
                    }
                } else
                    return null;
            }
        } catch (IOException x) {
            throw new ImageReadingException(x.getMessage());
        } finally {
            try {
                if (istream != null)
                    istream.close();
            } catch (IOException e) {
            }
        }

        return image;
    }

    /**
     * Reads a JPEG image from the stream, falling back to reopening the
     * source file and, on Mac, to CMYK conversion for unsupported image types.
     * @param inputStream
     * @param sourceFile
     */
    public static BufferedImage readJPEGImage(InputStream inputStream, File sourceFile) throws IOException {
        BufferedImage image;

        try {
            // inputStream is not closed here; readImage(File) opened it and closes it.
            image = readJPEGImage(ImageIO.createImageInputStream(inputStream));

        } catch (IIOException e) {
            if (e.getMessage().equals("Unsupported Image Type")) {
                // The file is opened again because inputStream was consumed by the failed attempt;
                // try-with-resources closes this second stream.
                try (InputStream fis = VFSFileFactory.getInputStream(sourceFile)) {
                    image = ImageIO.read(fis);
                } catch (IOException x) {
                    if (!x.getMessage().equals("Unsupported Image Type"))
                        return null;
                    // This code handles a CMYK JPEG image.
                    // Currently only implemented on MAC.
                    if (SystemInfo.isMac()) {
                        try {
                            // Unlike the URL variant, the CMYK converter receives the file itself.
                            image = ConvertCMYKToRGB.returnRGBImage(sourceFile);
                        } catch (IOException e1) {
                            throw new ImageReadingException(e1.getMessage());
                        }
                    } else
                        return null;
                }
            } else
                return null;
        } catch (IOException x) {
            throw new ImageReadingException(x.getMessage());
        }

        return image;
    }

    public static BufferedImage readJPEGImage(ImageInputStream input) throws IOException {
        BufferedImage image;
        javax.imageio.ImageReader reader = getJpegImageReader();
        try {
            // seekForwardOnly and ignoreMetadata are both true, so only image 0 is decoded in a
            // single forward pass.
            reader.setInput(input, true, true);
            image = reader.read(0);
        } finally {
            // The input is closed and the reader disposed even on failure, so a caller that wants
            // to retry must open a new stream.
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
            }
            if (reader != null)
                reader.dispose();
        }
        return image;
    }

    private static javax.imageio.ImageReader getJpegImageReader() {
        // Stops at the first JPEG reader whose class is not the named CLib one. If every reader
        // has that class, the last one is still returned; with no JPEG reader at all the result is
        // null.
        Iterator<javax.imageio.ImageReader> iter = ImageIO.getImageReadersByFormatName("jpeg");
        javax.imageio.ImageReader reader = null;
        while (iter.hasNext()) {
            reader = iter.next();
            if (!reader.getClass().getName().equals("com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader"))
                break;
        }
        return reader;
    }

    public static String getReadableFormats() {
        // Names are sorted, upper-cased and joined with commas. A name is skipped when its
        // upper-case form already appears anywhere in the text built so far, so "jpeg" and "JPEG"
        // yield one "JPEG". The final substring drops the trailing comma.
        String[] readFormats = ImageIO.getReaderFormatNames();
        Arrays.sort(readFormats);
        String temp = "";
        for (int i = 0; i < readFormats.length; i++) {
            if (temp.indexOf(readFormats[i].toUpperCase()) == -1)
                temp = temp + readFormats[i].toUpperCase() + ",";
        }
        return temp.substring(0, temp.length() - 1);
    }

    public static String getReadableFormatsForOSX() {
        return "BMP,FPX,GIF,JPEG,PNG,PNM";
    }

    public static final class ImageReadingException extends ImageException {
        /**
         * Detail text taken from the wrapped exception's message or toString.
         */
        public String msg;
        public ImageReadingException(String msg) {
            this.msg = msg;
        }
    }

    public static final class UnableToCreateImageException extends ImageException {
    }

    public static final class UnsupportedImageFormatException extends ImageException {
        /**
         * The format name for which no ImageIO writer was found, as given by the caller.
         */
        public String format;
        public UnsupportedImageFormatException(String format) {
            this.format = format;
        }
    }

    public static final class NoImageFormatException extends ImageException {
    }
}
