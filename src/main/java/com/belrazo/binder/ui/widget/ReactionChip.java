package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.chip.Chip;

/**
 * One reaction in a message's reaction row: a checkable chip ("👍 3", checked when I reacted)
 * in a frame, so the row can tell reaction chips from its other chips.
 */
public class ReactionChip extends FrameLayout {

    private final Chip chip;

    public ReactionChip(Context context) {
        super(context);
        chip = new Chip(context);
        chip.setCheckable(true);
        chip.setCheckedIconVisible(false);
        chip.setEnsureMinTouchTargetSize(false);
        addView(chip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Chip getChip() {
        return chip;
    }
}
