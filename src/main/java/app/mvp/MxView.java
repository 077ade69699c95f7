/*
 * What presenters call on their screen: show a toast, and show or hide progress.
 */
package app.mvp;

public interface MxView {
    void showToast(String message);

    void ensureFloatView();

    void hideFloatingView();
}
