/*
 * Defines the exception thrown when one file operation fails; its message names the operation, the
 * path and the cause.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/**
 * The file tag; here only its error for a failed operation on one file.
 */
public class FileTag {

    public static class SingleFileOperationException extends ApplicationException {

        public SingleFileOperationException(String operation, Throwable cause, String path) {
            super("The " + operation + " operation on " + path + " failed: " + cause);
            // The message holds only the cause's text, so initCause also chains the cause itself
            // for its stack trace.
            initCause(cause);
        }
    }
}
