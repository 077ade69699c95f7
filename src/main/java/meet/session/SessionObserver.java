/*
 * Declares the callbacks onReady, onError3 and onStopped for a session observer.
 */
package meet.session;

public interface SessionObserver {
    public  void onReady();
    public void onError3();
    public void onStopped();
}
