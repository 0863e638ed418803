/*
 * Encodes images to a VFS destination or to a caller-supplied stream, choosing the encoder by the
 * requested format name. JPEG and TIFF output goes through writeJpegOrTiff, which picks a specific
 * ImageIO writer and sets the quality for JPEG. It also attaches metadata that getImageMetadata
 * reads back from the image's source. GIF output, and PNG output in the four-argument
 * writeImagetoStream, first has its non-opaque pixels painted white; other formats go directly to
 * ImageIO.write. writeImage opens the destination, fetches metadata only for JPEG or TIFF sources,
 * and hands off to the six-argument writeImagetoStream.
 */
package coldfusion.image;

import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

public class ImageWriter {

    private static final String TIFF_FORMAT = "tiff";
    private static final String JPG_FORMAT = "jpg";

    /**
     * The finally block closes both the ImageOutputStream and the caller's outputStream, so
     * nothing can be written to outputStream after this returns.
     */
    private static void writeJpegOrTiff(RenderedImage im, float quality, OutputStream outputStream,
	    IIOMetadata imageMetadata, String format) {
	javax.imageio.ImageWriter writer = null;
	ImageOutputStream ios = null;
	try {
	    ImageWriteParam iwparam;
	    if (format.equalsIgnoreCase(JPG_FORMAT)) {
		// Keeps the first JPEG writer whose class name starts with com.sun.imageio; if none
		// matches, the last one iterated stays in writer.
		Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		while (writers.hasNext()) {
		    writer = writers.next();
		    if (writer.getClass().getName().startsWith("com.sun.imageio"))
			break;
		}
		iwparam = new JPEGImageWriteParam(Locale.getDefault());
		iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// ImageWriteParam accepts qualities from 0.0 to 1.0 and throws IllegalArgumentException
		// for other values, which the outer catch rewraps.
		iwparam.setCompressionQuality(quality);
		((JPEGImageWriteParam) iwparam).setOptimizeHuffmanTables(true);
	    } else if (format.equalsIgnoreCase(TIFF_FORMAT)) {
		Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName(TIFF_FORMAT);
		while (writers.hasNext()) {
		    writer = writers.next();
		    if (writer.getClass().getName().startsWith("com.sun.media.imageioimpl"))
			break;
		}
		// TIFF is written with the writer's default parameters, so quality has no effect for it.
		iwparam = writer.getDefaultWriteParam();
	    } else {
		// This exception, and the one for a null stream or writer, is caught by the outer catch
		// and rewrapped, so callers see the CheckDestinationFile message with this exception as
		// the cause.
		throw new ImageWriter.ImageWritingException(new Exception(), RB.getString(new ImageWriter(),
			"FormatNotSupportedForMetadata"));
	    }
	    ios = ImageIO.createImageOutputStream(outputStream);
	    if ((ios == null) || (writer == null))
		throw new ImageWriter.ImageWritingException(null, RB.getString(new ImageWriter(),
			"ErrorCreatingDestinationFile"));
	    writer.setOutput(ios);
	    try {
		// metadata may be null when getImageMetadata failed; the image is then written without it.
		writer.write(null, new IIOImage(im, null, imageMetadata), iwparam);
	    } catch (IIOException e) {
		// Fall back to ImageIO's default writer
		try {
		    // This fallback writes over what the failed writer left in ios, from its start, and
		    // drops both the metadata and the quality settings.
		    ios.seek(0);
		    ImageIO.write(im, format, ios);

		} catch (IOException x) {
		    throw new ImageWriter.ImageWritingException(e, RB.getString(new ImageWriter(),
			    "ErrorCreatingDestinationFile"));
		}
	    }
	    ios.flush();
	} catch (Exception e) {
	    throw new ImageWriter.ImageWritingException(e, RB.getString(new ImageWriter(), "CheckDestinationFile"));
	} finally {
	    if (writer != null)
		writer.dispose();
	    try {
		if (ios != null)
		    ios.close();
	    } catch (Exception e) {
	    }
	    try {
		if (outputStream != null)
		    outputStream.close();
	    } catch (Exception e) {
	    }
	}
    }

    public static void writeImage(Image img, String formatName, String destination, float quality, String srcFormat)
	    throws ImageWritingException {
	// The current rendering supplies the pixels, while img is still passed on so that metadata can
	// be read from its source.
	RenderedImage im = img.getCurrentImage();

	writeImage(im, img, formatName, destination, quality, srcFormat);
    }

    private static IIOMetadata getImageMetadata(Image img, String extFormat) throws IOException {
	javax.imageio.ImageReader reader = null;
	ImageInputStream fin = null;
	IIOMetadata imageMetadata = null;
	InputStream is = null;

	try {
	    Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReadersByFormatName(extFormat);
	    while (readers.hasNext()) {
		reader = readers.next();
		// For jpg, prefer the com.sun.imageio reader; otherwise the last
		// reader found is used.
		if (extFormat.equalsIgnoreCase(JPG_FORMAT) && reader.getClass().getName().startsWith("com.sun.imageio"))
		    break;
	    }
	    if (reader == null)
		return null;

	    // The source is opened as a URL only for http and https; anything else is resolved as a
	    // file path through Utils.getFileFullPath and opened through VFS.
	    if (img.getSource().startsWith("http://") || img.getSource().startsWith("https://"))
		is = new URL(img.getSource()).openStream();
	    else
		is = VFSFileFactory.getInputStream(Utils.getFileFullPath(img.getSource(), null, true));

	    fin = ImageIO.createImageInputStream(is);

	    if (fin == null)
		return null;

	    reader.setInput(fin);
	    // Only image 0's metadata is read.
	    imageMetadata = reader.getImageMetadata(0);

	    // Round-trip the metadata through the standard metadata format tree.
	    Node n = imageMetadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
	    // getAsTree returns the DOM representation of metadata as DOM
	    // Node object.
	    imageMetadata.setFromTree(IIOMetadataFormatImpl.standardMetadataFormatName, n);

	} catch (Exception e) {
	    // Any failure, such as a missing source or unreadable metadata, yields null, so the write
	    // goes on without metadata instead of failing.
	    imageMetadata = null;
	} finally {
	    try {
		if (reader != null)
		    reader.dispose();
	    } catch (Exception e) {
	    }
	    try {
		if (is != null)
		    is.close();
	    } catch (Exception e) {
	    }
	    try {
		if (fin != null)
		    fin.close();
	    } catch (Exception e) {
	    }
	}
	return imageMetadata;
    }

    public static void writeImage(RenderedImage im, Image img, String formatName, String destination, float quality,
	    String srcFormat) throws ImageWritingException {
	// Checked before the destination is opened, so an unknown format fails before any output
	// stream exists.
	if (!(ImageIO.getImageWritersByFormatName(formatName).hasNext()))
	    throw new ImageReader.UnsupportedImageFormatException(formatName);

	File out = VFSFileFactory.getFileObject(destination);
	OutputStream os = null;

	try {
	    os = VFSFileFactory.getOutputStream(out);
	    IIOMetadata imageMetadata = null;
	    // The choice follows the source format, not the target: a JPEG source written as PNG still
	    // has its metadata fetched, and the six-argument writeImagetoStream uses metadata only for
	    // JPEG or TIFF output.
	    if (srcFormat.equalsIgnoreCase("jpeg") || srcFormat.equalsIgnoreCase(JPG_FORMAT)) {
		imageMetadata = getImageMetadata(img, JPG_FORMAT);
	    } else if (srcFormat.equalsIgnoreCase(TIFF_FORMAT) || srcFormat.equalsIgnoreCase("tif")) {
		imageMetadata = getImageMetadata(img, TIFF_FORMAT);
	    }

	    writeImagetoStream(formatName, im, img, quality, os, imageMetadata);
	} catch (Exception e) {
	    throw new ImageWriter.ImageWritingException(e, RB.getString(new ImageWriter(), "CheckDestinationFile"));
	} finally {
	    // For JPEG and TIFF, writeJpegOrTiff has already closed os; any exception from this
	    // further close is swallowed.
	    try {
		if (os != null)
		    os.close();
	    } catch (Exception e) {
	    }
	}
    }

    public static void writeImagetoStream(String formatName, Image img, float quality, OutputStream os)
	    throws IOException {
	if (img == null)
	    throw new ImageWriter.ImageWritingException(new NullPointerException(), RB.getString(new ImageWriter(),
		    "NullSourceWhileWriting"));

	RenderedImage im = img.getCurrentImage();

	if (im == null)
	    throw new ImageWriter.ImageWritingException(new NullPointerException(), RB.getString(new ImageWriter(),
		    "NullSourceWhileWriting"));

	// Unlike the six-argument overload, this one looks up metadata by the target format, and it
	// flattens non-opaque pixels for PNG as well as GIF.
	if (!(formatName.equalsIgnoreCase("jpeg")) && !(formatName.equalsIgnoreCase(JPG_FORMAT))) {
	    if (!(formatName.equalsIgnoreCase(TIFF_FORMAT) || formatName.equalsIgnoreCase("tif"))) {
		if ((formatName.equalsIgnoreCase("gif") || formatName.equalsIgnoreCase("png"))) {
		    // The cast requires getCurrentImage to return a BufferedImage for GIF and PNG; any
		    // other RenderedImage throws ClassCastException.
		    BufferedImage bim = (BufferedImage) im;

		    if (bim.getTransparency() != Transparency.OPAQUE)
			setTransparencyInImage(bim);

		    ImageIO.write(bim, formatName, os);
		} else {
		    ImageIO.write(im, formatName, os);
		}
	    } else {
		IIOMetadata imageMetadata = getImageMetadata(img, TIFF_FORMAT);

		writeJpegOrTiff(im, quality, os, imageMetadata, TIFF_FORMAT);
	    }
	} else {
	    IIOMetadata imageMetadata = getImageMetadata(img, JPG_FORMAT);

	    writeJpegOrTiff(im, quality, os, imageMetadata, JPG_FORMAT);
	}
    }

    public static void writeImagetoStream(String formatName, RenderedImage im, Image img, float quality,
	    OutputStream os, IIOMetadata imageMetadata) throws IOException {

	if (im == null)
	    throw new ImageWriter.ImageWritingException(new NullPointerException(), RB.getString(new ImageWriter(),
		    "NullSourceWhileWriting"));

	if (!(formatName.equalsIgnoreCase("jpeg")) && !(formatName.equalsIgnoreCase(JPG_FORMAT))) {
	    if (!(formatName.equalsIgnoreCase(TIFF_FORMAT) || formatName.equalsIgnoreCase("tif"))) {
		// Only GIF is flattened here; PNG goes through the generic branch and keeps its alpha
		// channel.
		if (formatName.equalsIgnoreCase("gif")) {
		    BufferedImage bim = (BufferedImage) im;

		    if (bim.getTransparency() != Transparency.OPAQUE)
			setTransparencyInImage(bim);

		    ImageIO.write(bim, formatName, os);
		} else {
		    ImageIO.write(im, formatName, os);
		}
	    } else {
		writeJpegOrTiff(im, quality, os, imageMetadata, TIFF_FORMAT);
	    }
	} else {
	    writeJpegOrTiff(im, quality, os, imageMetadata, JPG_FORMAT);
	}
    }

    /**
     * Alters the passed image in place, so the caller's image loses its transparency as well.
     */
    private static void setTransparencyInImage(BufferedImage scaledBI) {
	// Set every pixel that is not fully opaque to opaque white.
	for (int x = 0; x < scaledBI.getWidth(); x++) {
	    for (int y = 0; y < scaledBI.getHeight(); y++) {
		int rgb = scaledBI.getRGB(x, y);
		// Alpha is the top byte of the ARGB int. For 0x80FF0000 it is 0x80 (128), so the pixel is
		// replaced by 0xFFFFFFFF; a fully transparent pixel is replaced the same way.
		int alpha = ((rgb >> 24) & 0xFF);
		// if the pixel is not fully opaque
		if (alpha != 255)
		    scaledBI.setRGB(x, y, Color.WHITE.getRGB());
	    }
	}
    }

    public static String getWritableFormats() {
	String[] writeFormats = ImageIO.getWriterFormatNames();

	Arrays.sort(writeFormats);
	String temp = "";
	for (int i = 0; i < writeFormats.length; i++) {
	    // Same deduplication as ImageReader.getReadableFormats: a name is added only if its
	    // upper-case form is not already a substring of the text built so far.
	    if (temp.indexOf(writeFormats[i].toUpperCase()) == -1)
		temp = temp + writeFormats[i].toUpperCase() + ",";
	}

	return temp.substring(0, temp.length() - 1);
    }

    public static String getWritableFormatsForOSX() {
	return "BMP,JPEG,PNG,PNM";
    }

    public static class ImageWritingException extends ImageException {

	/**
	 * Message text supplied by the caller; the wrapped throwable goes to the ImageException
	 * constructor.
	 */
	public String mesg;

	public ImageWritingException(Throwable e, String message) {
	    super(e);
	    mesg = message;
	}
    }

}
