/*
 * FrameLayout that gives each child the same full window insets, instead of stopping once one
 * child consumes them. It asks for a fresh inset pass whenever a child is added, so children added
 * later get insets too.
 */
package com.belrazo.mepwl.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * 处理WindowInsets的帮助类
 */
public class WindowInsetsFrameLayout extends FrameLayout {

    public WindowInsetsFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(21)
    public WindowInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewRemoved(View parent, View child) {
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                // Without this, a newly added child would miss insets that were already
                // dispatched.
                requestApplyInsets();
            }
        });
    }

    @TargetApi(20)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View view = getChildAt(i);
            view.dispatchApplyWindowInsets(insets);
        }
        // Returns the insets exactly as received, so whatever the children consume does not change
        // what this view reports to its parent.
        return insets;
    }
}
