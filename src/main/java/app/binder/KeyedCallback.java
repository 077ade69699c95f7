/*
 * Result callback that can additionally receive a string key through onKey.
 */
package app.binder;

public interface KeyedCallback<T> extends ResultCallback2<T> {

    void onKey(String key);

}
