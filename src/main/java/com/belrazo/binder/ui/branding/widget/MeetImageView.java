/*
 * Image view whose normal colour filter is the BrandingManager's null colour filter. It applies
 * that filter at construction, and the base class switches between it and the disabled colour on
 * state changes.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import app.branding.BrandingManager;

import com.belrazo.binder.ui.branding.widget.base.BrandableImageView;

public class MeetImageView extends BrandableImageView
{
    public MeetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets the normal filter right away rather than waiting for the first drawable state
        // change to do it.
        applyNormalColorFilter();
    }

    private void applyNormalColorFilter() {
        setColorFilter(getNormalColorFilter());
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return BrandingManager.getInstance().getNullColorFilter();
    }
}
