/*
 * Pairs a decoded image with the path or URL it came from. Both are fixed at construction, and the
 * constructor checks neither for null.
 */
package coldfusion.image;

import java.awt.image.BufferedImage;

/**
 * An image of a page together with the path or URL it was read from.
 */
public class Image {

    private final BufferedImage currentImage;
    private final String source;

    public Image(BufferedImage currentImage, String source) {
        this.currentImage = currentImage;
        this.source = source;
    }

    public BufferedImage getCurrentImage() {
        return currentImage;
    }

    public String getSource() {
        return source;
    }
}
