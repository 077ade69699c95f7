/*
 * Detects the soft keyboard opening and closing by watching the decor view's visible display frame
 * on every global layout pass. A drop of more than 200 px in visible height from the last recorded
 * height counts as showing. A rise of more than 200 px while shown counts as hiding, and each
 * change fires the callback once. Use attach to register and detach to remove the layout listener.
 */
package app.image;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belrazo.util.Log;

public class SoftKeyboardListener {
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    // Callback interface for keyboard events
    public interface KeyboardCallback {
        void onKeyboardShow2(int height);
        void onKeyboardHide2(int height);
    }

    private boolean keyboardVisible = false;
    private int lastHeight;
    private View rootView;
    private KeyboardCallback listener;

    private SoftKeyboardListener(Activity activity) {
        this.rootView = activity.getWindow().getDecorView();

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);

                int height = rect.height();

                // The first layout pass only records a baseline height, so no event can fire
                // before it.
                if (lastHeight == 0) {
                    lastHeight = height;
                    return;
                }

                // 如果高度未改变，直接返回不触发事件
                if (lastHeight == height) {
                    return;
                }

                // Example: with 1800 px before and 1000 after, the difference of 800 fires show
                // with the old height 1800, not the keyboard height. Changes of 200 px or less
                // leave lastHeight untouched, so they accumulate against the old value.
                if (lastHeight - height > 200 && !keyboardVisible) {
                    if (listener != null) {
                        Log.d("SoftKeyboardListener", "onKeyboardShow()");
                        keyboardVisible = true;
                        listener.onKeyboardShow2(lastHeight);
                    }
                    // Updating here makes the hide check below see a zero difference, so one pass
                    // never fires both events.
                    lastHeight = height;
                }

                if (height - lastHeight > 200 && keyboardVisible) {
                    if (listener != null) {
                        Log.d("SoftKeyboardListener", "onKeyboardHide()");
                        keyboardVisible = false;
                        listener.onKeyboardHide2(height);
                    }
                    lastHeight = height;
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public static SoftKeyboardListener attach(Activity activity, KeyboardCallback listener) {
        Log.d("SoftKeyboardListener","setListener()");
        SoftKeyboardListener softKeyboardListener = new SoftKeyboardListener(activity);
        softKeyboardListener.setCallback(listener);
        return softKeyboardListener;
    }

    private void setCallback(KeyboardCallback callback) {
        listener = callback;
    }

    // Remove the global layout listener
    public void detach() {
        Log.d("SoftKeyboardListener","removeGlobalLayoutListener()");
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }
}
