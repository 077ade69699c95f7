package app.textio;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader that reports the current line and column.
 */
public abstract class PositionReader extends Reader {
    public abstract int getLine();

    public abstract int getColumn();

    /**
     * Reads up to len chars by repeatedly calling read(),
     * so that the position information stays correct.
     */
    public int read(char[] c, int off, int len) throws IOException {
        // A zero-length request returns 0 without reading, as the Reader contract requires.
        if (len == 0)
            return 0;
        int d = read();
        // Returns -1 only when nothing could be read; a partial read returns the count and leaves
        // -1 to the next call.
        if (d == -1)
            return -1;
        int count = 0;

        do {
            c[count + off] = (char) d;
            count++;
            // The next character is read only while count is below len.
        } while (count < len && (d = read()) != -1);

        return count;
    }
}
