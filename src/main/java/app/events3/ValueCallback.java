package app.events3;

/**
 * A host hook that receives a value (the current chat, a timestamp, the categories...). The other
 * names it is invoked under are the same callback.
 */
public interface ValueCallback<T> {

    void onResult(T value);

    default void onInvoke(T value) {
        onResult(value);
    }

    default void onMembersChanged(T value) {
        onResult(value);
    }

    default void onDaysToEnable(T value) {
        onResult(value);
    }
}
