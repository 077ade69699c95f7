package app.io;

import java.io.IOException;
import java.io.Reader;

/** Stream helpers. */
public final class Streams {

    private Streams() {
    }

    /** Reads the reader to its end; the caller closes it. */
    public static String readFully(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }
}
