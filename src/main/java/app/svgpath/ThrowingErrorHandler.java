package app.svgpath;

/**
 * An ErrorHandler that rethrows every ParseException it receives.
 */
public class ThrowingErrorHandler implements ErrorHandler {
    @Override
    public void handle(ParseException ex) throws ParseException {
        // The exception leaves handle unchanged and reaches its caller.
        throw ex;
    }
}
