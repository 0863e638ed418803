/*
 * Adapts a plain output stream to a servlet response stream, forwarding every byte unchanged.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * The stream of a response whose body the cache keeps; writeThrough sends bytes that are already
 * cached.
 */
public class CachedBufferedOutputStream extends ServletOutputStream {

    private final OutputStream out;

    public CachedBufferedOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * The array writes inherited from OutputStream loop over this method one byte at a time.
     */
    public void write(int b) throws IOException {
        out.write(b);
    }

    /**
     * Hands the whole array to the wrapped stream in one call instead of byte by byte.
     */
    public void writeThrough(byte[] bytes) throws IOException {
        out.write(bytes);
    }
}
