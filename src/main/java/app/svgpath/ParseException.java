package app.svgpath;

/**
 * This class represents an Exception which gets thrown when the parsed
 * SVG Path is in an invalid format.
 */
public class ParseException extends RuntimeException {
    
    /**
     * Constructs a ParseException with given information.
     * 
     * @param msg the error message.
     * @param line the line number in the SVG Path.
     * @param column the column number in the SVG Path.
     */
    public ParseException(String msg,
                          int line,
                          int column) {
        // Only this constructor sets line and column.
        super(msg);
        cause = null;
        this.line = line;
        this.column = column;
    }

    /**
     * Constructs a ParseException with given information.
     * 
     * @param msg the error message.
     * @param e the causing exception.
     */
    public ParseException(String msg,
                          Exception e) {
        // No position is known here, so line and column stay 0.
        super(msg);
        // The cause is kept in this class's own field and not passed to the superclass, so
        // Throwable.getCause() does not return it.
        this.cause = e;
    }
    
    @Override
	public String getMessage() {
        String msg = super.getMessage();
        // A null message falls back to the cause's message.
        if (msg == null && cause != null)
            msg = cause.getMessage();
        return msg;
    }

    /**
     * Holds the causing exception, if any, or null.
     */
    protected Exception cause;

    /**
     * Holds the line number in the SVG Path.
     */
    protected int line;

    /**
     * Holds the column number in the SVG Path.
     */
    protected int column;
}
