package app.binder;

/**
 * A result callback under the name its callers give it: the same onResult/onError pair as
 * ResultCallback2, so a Callback is accepted wherever a ResultCallback2 is.
 */
public interface Callback<T> extends ResultCallback2<T> {
}
