/*
 * Base of the image errors, built either bare or around a cause that is passed to NeoException.
 */
package coldfusion.image;

import coldfusion.runtime.NeoException;

/**
 * The base of the image errors.
 */
public class ImageException extends NeoException {

    public ImageException() {
    }

    public ImageException(Throwable cause) {
        super(cause);
    }
}
