/*
 * Unchecked wrapper for an IOException; getIoException casts the cause back, which the constructor
 * guarantees is an IOException.
 */
package app.html;

import java.io.IOException;

public class IoRuntimeException extends RuntimeException {
    public IoRuntimeException(IOException cause) {
        super(cause);
    }

    public IOException getIoException() {
        return ((IOException) this.getCause());
    }
}
