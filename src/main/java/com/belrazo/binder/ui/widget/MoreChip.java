package com.belrazo.binder.ui.widget;

import android.content.Context;

import com.google.android.material.chip.Chip;

/**
 * The "+N" chip of a message's reaction row that stands for the reactions that do not fit; a
 * tap shows them all.
 */
public class MoreChip extends Chip {

    public MoreChip(Context context) {
        super(context);
        setCheckable(false);
        setEnsureMinTouchTargetSize(false);
    }
}
