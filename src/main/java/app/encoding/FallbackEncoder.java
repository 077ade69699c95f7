/*
 * Encoder for any type that has no registered encoder: encode always throws an EncodingException
 * naming the value's class, so unsupported input stops encoding instead of writing output.
 */
package app.encoding;

import java.io.IOException;

import app.encoders.EncodingException;
import app.encoders.ObjectEncoder;

final class FallbackEncoder implements ObjectEncoder {
    private static final FallbackEncoder INSTANCE = new FallbackEncoder();

    private FallbackEncoder() {
        // singleton plz
    }

    public static ObjectEncoder getInstance() {
        return INSTANCE;
    }


    @Override
    public void encode(Object object, Object context) throws IOException {
        throw new EncodingException("Couldn't find encoder for type " +
                object.getClass().getCanonicalName());
    }
}
