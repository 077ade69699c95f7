/*
 * Shared, stateless encoder that writes a String into a ValueEncoderContext. getInstance returns
 * the single instance, and encode casts both arguments, so values of other types fail with
 * ClassCastException.
 */
package app.encoding;

import java.io.IOException;

import app.encoders.ValueEncoder;
import app.encoders.ValueEncoderContext;

final class StringEncoder implements ValueEncoder {

    private static final StringEncoder INSTANCE = new StringEncoder();

    private StringEncoder() {
    }

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object object, Object context) throws IOException {
        ((ValueEncoderContext) context).add((String) object);
    }
}
