/*
 * A FrameLayout that reports clicks on itself to a single VideoFrameListener. The constructor
 * installs the click handler, which passes the frame on only while a listener is set.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {
    VideoFrameListener eventListener;

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener((v) -> onFrameClicked(v));
    }

    private void onFrameClicked(View v) {
        if (null != eventListener) {
            eventListener.onFrameClicked((MXVideoFrame) v);
        }
    }

    /**
     * Removes the click handler permanently, since only the constructor installs it.
     */
    public void clearClickListener() {
        setOnClickListener(null);
    }

    public interface VideoFrameListener {
        void onFrameClicked(MXVideoFrame frame);
    }

    public void setOnEventListener(VideoFrameListener listener) {
        eventListener = listener;
    }
}
