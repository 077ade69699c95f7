/*
 * Callback that reports a new total count to a listener.
 */
package app.events;

public interface OnCountChangedListener {

    void onCountChanged(int total);
}
