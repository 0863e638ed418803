package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/**
 * The file tag; here only its error for a failed operation on one file.
 */
public class FileTag {

    public static class SingleFileOperationException extends ApplicationException {

        public final String operation;
        public final String path;

        public SingleFileOperationException(String operation, Throwable cause, String path) {
            super("The " + operation + " operation on " + path + " failed: " + cause);
            this.operation = operation;
            this.path = path;
            initCause(cause);
        }
    }
}
