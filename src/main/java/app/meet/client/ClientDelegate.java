/*
 * Groups empty nested marker interfaces with a single-method completion callback; an
 * implementation only has to accept that Callback through setCallback.
 */
package app.meet.client;

public interface ClientDelegate {
    public interface Handler {}
    public interface Listener {}
    public interface Provider {}
    public interface Observer {}
    public interface Interceptor
    {
     }

    public interface Callback {
        void onComplete();
    }

    public interface Resolver {}
    public interface Filter
    {

    }

    public interface Customizer {}

    void setCallback(Callback callback);
}
