/*
 * Converts between strings and bytes in a named charset. Null passes through as null, and an
 * unknown charset name becomes an IllegalStateException.
 */
package util.codec;

import java.io.UnsupportedEncodingException;

public class StringCodec {

    public static byte[] getBytes(String string, String charset) {
        try {
            return (string != null) ? string.getBytes(charset) : null;
        } catch (UnsupportedEncodingException e) {
            throw newEncodingError(charset, e);
        }
    }

    /**
     * UTF-8 is a charset every Java platform must support, so this path does not throw.
     */
    public static byte[] getUtf8Bytes(String string) {
        return getBytes(string, "UTF-8");
    }

    private static IllegalStateException newEncodingError(String charset, UnsupportedEncodingException e) {
        // The message is the charset name, then a colon, then the original exception's toString.
        return new IllegalStateException(charset + ": " + e);
    }

    public static String decode(byte[] bytes, String charset) {
        try {
            return (bytes != null) ? new String(bytes, charset) : null;
        } catch (UnsupportedEncodingException e) {
            throw newEncodingError(charset, e);
        }
    }

    public static String decodeUtf8(byte[] bytes) {
        return decode(bytes, "UTF-8");
    }
}
