package app.textio;

import java.io.IOException;

/**
 * StringReader with an extended API that allows us to determine
 * our position based on the number of line-terminators passed.
 */
public class StringPositionReader extends PositionReader {
    protected String text;
    /**
     * Lines count from 1; the column resets to 0 after each terminator.
     */
    protected int line = 1;
    protected int column;
    protected int pos;
    protected int length;

    public StringPositionReader(String text) {
        this.text = text;
        length = text.length();
    }

    public int getColumn() {
        return column;
    }

    public int getLine() {
        return line;
    }

    public void close() throws IOException {
        text = null;
    }

    public int read() throws IOException {
        int d;
        // Returns -1 at the end of the text; pos never passes length.
        d = (length == pos) ? -1 : (int) text.charAt(pos++);
        // Both \n and \r, and \r\n as a pair, come back as a single \n, so callers see one
        // terminator style.
        if (d == '\n' || d == '\r') {
            // The column is reset to 0 at each terminator.
            column = 0;
            line++;
            // treat \r\n as a single line terminator
            if (d == '\r' && length != pos && text.charAt(pos) == '\n')
                pos++;
            d = '\n';
        } else if (d != -1) {
            column++;
        }
        return d;
    }
}
