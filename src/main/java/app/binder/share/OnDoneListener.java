/*
 * Called when a share task finishes, with that task's annotated or overlay flag.
 */
package app.binder.share;

public interface OnDoneListener {
    void onDone(boolean overlays);
}
