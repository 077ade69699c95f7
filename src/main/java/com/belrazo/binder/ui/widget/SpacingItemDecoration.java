/*
 * Gives every item of a RecyclerView the same left, top and right offsets, with no offset below
 * it.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space around each item of a list: left, top and right margins given as dimension resources
 * (no bottom space).
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int top;
    private final int right;

    public SpacingItemDecoration(Context context, @DimenRes int left, @DimenRes int top, @DimenRes int right) {
        // Dimension resources are turned into whole pixels once, here. Later getItemOffsets calls
        // reuse these numbers.
        this.left = context.getResources().getDimensionPixelSize(left);
        this.top = context.getResources().getDimensionPixelSize(top);
        this.right = context.getResources().getDimensionPixelSize(right);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Every item gets identical offsets. With a bottom of 0, rows in a vertical list are
        // separated only by the next row's top space, and the last row has nothing under it.
        outRect.set(left, top, right, 0);
    }
}
