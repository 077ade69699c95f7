package app.events3;

/**
 * A one-method listener that is handed a value (e.g. the Activity a meeting link was detected in).
 * accept and onValue are the same call under the names some callers use.
 */
public interface EventHandler<T> {

    void onEvent(T value);

    default void accept(T value) {
        onEvent(value);
    }

    default void onValue(T value) {
        onEvent(value);
    }
}
