/*
 * Subclasses parse SVG text through parse, which wraps the text (null as empty) in a reader whose
 * single-character read counts columns, then runs doParse. An IOException is handed to the error
 * handler as a ParseException. parse does not read the first character, so doParse must set
 * current before skipSpaces or skipCommaSpaces look at it.
 */
package app.svgpath;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Base of the SVG micro-syntax parsers: reads characters one at a time from a reader, keeps the
 * current one and reports errors to an ErrorHandler.
 */
public abstract class BaseParser {

    protected ErrorHandler errorHandler = new ThrowingErrorHandler();

    protected Reader reader;

    /**
     * The current character, or -1 at the end of the input.
     */
    protected int current;

    private int column;

    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    public void parse(String text) throws ParseException {
        final Reader source = new StringReader(text == null ? "" : text);
        column = 0;
        reader = new Reader() {
            @Override
            public int read() throws IOException {
                // Only single-character reads are counted, so column equals the number of
                // characters consumed. After the first read it is 1.
                column++;
                return source.read();
            }

            @Override
            public int read(char[] buf, int off, int len) throws IOException {
                return source.read(buf, off, len);
            }

            @Override
            public void close() throws IOException {
                source.close();
            }
        };
        try {
            doParse();
        } catch (IOException e) {
            errorHandler.handle(new ParseException(e.getMessage(), e));
        }
    }

    protected abstract void doParse() throws ParseException, IOException;

    protected void reportError(String message) throws ParseException {
        // The line is always 1. The column is that of the last character read, e.g. 4 when the x
        // of "1 2x" is current.
        errorHandler.handle(new ParseException(message, 1, column));
    }

    protected void reportUnexpectedCharacter(int character) throws ParseException {
        reportError("unexpected character: " + (character == -1 ? "end of input" : String.valueOf((char) character)));
    }

    protected void skipSpaces() throws IOException {
        for (;;) {
            // Only space, tab, CR and LF count as white space.
            switch (current) {
                case 0x20:
                case 0x09:
                case 0x0D:
                case 0x0A:
                    current = reader.read();
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * At most one comma is skipped: in "1 , ,2" it stops at the second comma.
     */
    protected void skipCommaSpaces() throws IOException {
        skipSpaces();
        if (current == ',') {
            current = reader.read();
            skipSpaces();
        }
    }
}
