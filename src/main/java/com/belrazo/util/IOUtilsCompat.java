package com.belrazo.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

/**
 * Stream helpers the SDK needs on every Android version.
 */
public final class IOUtilsCompat {

    private IOUtilsCompat() {
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do: the stream is being dropped anyway
        }
    }

    /**
     * Reads the whole content at the URI (file:, http:...) as text in the given charset.
     */
    public static String toString(URI uri, Charset charset) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            return new String(in.readAllBytes(), charset);
        }
    }
}
