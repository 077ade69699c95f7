package app.image;

/**
 * The text checks (blank, e-mail address) under the name some callers use: every
 * {@link InputValidator} static is callable as ByteStrings.x.
 */
public class ByteStrings extends InputValidator {
}
