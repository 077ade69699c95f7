/*
 * Collects encoders per class and builds DataEncoder instances that write objects to a Writer.
 * Each registration goes into one of two maps, object encoders or value encoders, and registering
 * a class in one map removes it from the other. Each class therefore has one kind of encoder, and
 * the latest registration wins. Every call to a produced encoder's encode builds a new
 * StreamEncoderContext from this builder's maps, unknown-type encoder and indent flag, then adds
 * the root object and closes the context.
 */
package app.encoding;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.encoderconfig.Configurator;
import app.encoderconfig.EncoderConfig;
import app.encoders.DataEncoder;
import app.encoders.ObjectEncoder;
import app.encoders.ValueEncoder;
import app.encoders.ValueEncoderContext;

public final class ObjectEncoderBuilder implements EncoderConfig<ObjectEncoderBuilder> {
    private static final ObjectEncoder<Object> defaultObjectEncoder = FallbackEncoder.getInstance();
    private static final ValueEncoder<String> stringEncoder = StringEncoder.getInstance();
    private static final ValueEncoder<Boolean> booleanEncoder = BooleanEncoder.getInstance();
    private static final DateEncoder dateEncoder = new DateEncoder();

    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
    private final Map<Class<?>, ValueEncoder<?>> primitiveEncoders = new HashMap<>();
    private ObjectEncoder<Object> unknownTypeEncoder = defaultObjectEncoder;
    private boolean indent = false;

    /**
     * String, Boolean and Date start out as value encoders; a later registerObjectEncoder for one
     * of these classes replaces that default.
     */
    public ObjectEncoderBuilder() {
        registerPrimitiveEncoder(String.class, stringEncoder);
        registerPrimitiveEncoder(Boolean.class, booleanEncoder);
        registerPrimitiveEncoder(Date.class, dateEncoder);
    }

    public DataEncoder newSerializer() {
        return new DataEncoder() {
            @Override
            public void encode(Object obj, Writer w) throws IOException {
                // The builder's fields are read when encode runs, not when newSerializer was
                // called, so a later setIndent still changes the output of serializers created
                // earlier.
                StreamEncoderContext e = new StreamEncoderContext(w, objectEncoders, primitiveEncoders, unknownTypeEncoder, indent);
                e.add(obj, false);
                e.close();
            }
        };
    }

    public ObjectEncoderBuilder configure(Configurator config) {
        config.configure(this);
        return this;
    }

    public ObjectEncoderBuilder setIndent(boolean indent) {
        this.indent = indent;
        return this;
    }

    @Override
    public <T> ObjectEncoderBuilder registerObjectEncoder(
            Class<T> type, ObjectEncoder<? super T> objEncoder) {
        objectEncoders.put(type, objEncoder);
        primitiveEncoders.remove(type);
        return this;
    }

    public <T> ObjectEncoderBuilder registerPrimitiveEncoder(
            Class<T> type, ValueEncoder<? super T> primitiveEncoder) {
        primitiveEncoders.put(type, primitiveEncoder);
        objectEncoders.remove(type);
        return this;
    }

    private static final class DateEncoder implements ValueEncoder<Date> {
        /**
         * The pattern has a literal Z and the zone is set to UTC, so epoch 0 becomes
         * 1970-01-01T00:00:00.000Z. One format object is shared by all DateEncoder instances.
         */
        private static final DateFormat isoFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Date date, ValueEncoderContext context) throws IOException {
            context.add(isoFormat.format(date));
        }
    }
}
