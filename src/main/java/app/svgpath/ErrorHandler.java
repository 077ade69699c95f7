package app.svgpath;

/**
 * Handles the ParseExceptions raised while parsing an SVG Path.
 */
public interface ErrorHandler {
    /**
     * Handles the given ParseException.
     *
     * @param ex the ParseException which has been detected.
     */
    void handle(ParseException ex) throws ParseException;
}
