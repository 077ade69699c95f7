/*
 * Shared, stateless encoder that writes a Boolean into a ValueEncoderContext. getInstance returns
 * the single instance, and encode casts both arguments, so values of other types fail with
 * ClassCastException.
 */
package app.encoding;

import java.io.IOException;

import app.encoders.ValueEncoder;
import app.encoders.ValueEncoderContext;

final class BooleanEncoder implements ValueEncoder {

    private static final BooleanEncoder INSTANCE = new BooleanEncoder();

    private BooleanEncoder() {
    }

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object object, Object context) throws IOException {
        ((ValueEncoderContext) context).add((Boolean) object);
    }

}
