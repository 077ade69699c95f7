package app.html;

/**
 Unchecked wrapper for standard Exceptions.
 */
final public class WrappedException extends RuntimeException {
    /**
     Create a new WrappedException with the specified cause.
     @param cause the original Exception that is being wrapped
     */
    public WrappedException(Throwable cause) {
        // Lets a checked exception pass through code that cannot declare it. The original is kept
        // as the cause.
        super(cause);
    }


}
