package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.chip.Chip;

/**
 * The last chip of a message's reaction row: its button opens the emoji picker to add a
 * reaction.
 */
public class AddReactionChip extends FrameLayout {

    private final Chip button;

    public AddReactionChip(Context context) {
        super(context);
        button = new Chip(context);
        button.setText("+");
        button.setCheckable(false);
        button.setEnsureMinTouchTargetSize(false);
        addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Chip getButton() {
        return button;
    }
}
