/*
 * Single-method callback taking only a successful result, usable as a lambda.
 */
package app.binder;

@FunctionalInterface
public interface SuccessCallback<T> {
    void onSuccess(T t);
}
