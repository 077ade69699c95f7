/*
 * A material text input field that has a DistributionEntry applied to itself when
 * FeatureConfig.isRenameFlagM() is true at construction; otherwise it is a plain field.
 */
package com.belrazo.binder.ui.widget;

import common.DistributionEntry;

import app.meet.client.FeatureConfig;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class CPEditText extends TextInputEditText {
    public CPEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        if (FeatureConfig.isRenameFlagM()) {
            new DistributionEntry().apply(this);
        }
    }
}
