/*
 * Asynchronous outcome: onResult with the value, or onError with code and description.
 */
package app.binder;

public interface ResultCallback2<T> {
    void onResult(T t);
    void onError(int errorCode, String errorDescription);
}
