/*
 * Image view that recolors its image with a color filter chosen from its activated and enabled
 * state on every drawable-state change. Per-view colors come from XML attributes or the setters.
 * Each unset color falls back to a ThemeManager filter, or, in dark mode on Android 10 and later,
 * to fixed resource-based filters for the normal and disabled states. setEnableColorFilter can
 * switch the filtering off. Forced dark is turned off unless the layout sets forceDarkAllowed to
 * true.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Build;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.mepsdk.R;

public class BrandingStateImageView extends AppCompatImageView {
    /**
     * Multiplying by black and adding a color discards the image's own RGB and paints every pixel
     * that color while keeping its alpha. This filter and the next are the dark-mode fallbacks for
     * the enabled and disabled states.
     */
    private ColorFilter normalFilter = new LightingColorFilter(Color.BLACK, ContextCompat.getColor(AppResources.getAppContext(), R.color.mxGrey04));
    private ColorFilter disabledFilter = new LightingColorFilter(Color.BLACK, ContextCompat.getColor(AppResources.getAppContext(), R.color.mxGrey60));
    /**
     * null means no per-view color was set, so drawableStateChanged uses a fallback filter.
     */
    private ColorFilter defaultColorFilter = null;
    private ColorFilter activateColorFilter = null;
    private ColorFilter disableColorFilter = null;
    private boolean enableColorFilter = true;
    private boolean forceDarkAllowed = false;

    public BrandingStateImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        // Only attributes actually present are visited. A color of 0 is treated as unset, so it
        // never creates a filter.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingStateImageView, defStyle, 0);
        final int indexCount = a.getIndexCount();

        int defaultColor = 0;
        int activateColor = 0;
        int disableColor = 0;
        for (int i = 0; i < indexCount; i++) {
            final int index = a.getIndex(i);
            if (index == R.styleable.BrandingStateImageView_defaultColor) {
                defaultColor = a.getColor(index, 0);
            } else if (index == R.styleable.BrandingStateImageView_activateColor) {
                activateColor = a.getColor(index, 0);
            } else if (index == R.styleable.BrandingStateImageView_disableColor) {
                disableColor = a.getColor(index, 0);
            }
        }

        // get forceDarkAllowed
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            final int attResId = attrs.getAttributeNameResource(i);
            if (attResId == android.R.attr.forceDarkAllowed) {
                forceDarkAllowed = attrs.getAttributeBooleanValue(i, false);
            }
        }

        a.recycle();

        if (defaultColor != 0) defaultColorFilter = new LightingColorFilter(Color.BLACK, defaultColor);
        if (activateColor != 0) activateColorFilter = new LightingColorFilter(Color.BLACK, activateColor);
        if (disableColor != 0) disableColorFilter = new LightingColorFilter(Color.BLACK, disableColor);
        // On Android 10 and later, forced dark stays disabled unless the layout explicitly set the
        // attribute to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!forceDarkAllowed) {
                setForceDarkAllowed(false);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Both branches use the same precedence: activated beats enabled, and enabled beats
        // disabled. For example, an activated but disabled view gets the activate filter. The
        // branches differ only in the fallbacks for the enabled and disabled states.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewUtils.isDarkMode(getContext())) {
            if (enableColorFilter) {
                if (super.isActivated()) {
                    super.setColorFilter(activateColorFilter != null ? activateColorFilter : ThemeManager.getInstance().getBrandingColorFilter());
                } else if (super.isEnabled()) {
                    super.setColorFilter(defaultColorFilter != null ? defaultColorFilter : normalFilter);
                } else {
                    super.setColorFilter(disableColorFilter != null ? disableColorFilter : disabledFilter);
                }
            }
        } else{
            if (enableColorFilter) {
                if (super.isActivated()) {
                    super.setColorFilter(activateColorFilter != null ? activateColorFilter : ThemeManager.getInstance().getBrandingColorFilter());
                } else if (super.isEnabled()) {
                    super.setColorFilter(defaultColorFilter != null ? defaultColorFilter : ThemeManager.getInstance().getNormalIconColorFilter());
                } else {
                    super.setColorFilter(disableColorFilter != null ? disableColorFilter : ThemeManager.getInstance().getDisabledColorFilter());
                }
            }
        }
    }

    /**
     * Each setter only replaces the stored filter. The new color shows at the next drawable-state
     * change.
     */
    public void setActivateDefaultColor(int color) {
        activateColorFilter = new LightingColorFilter(Color.BLACK, color);
    }

    public void setDefaultColor(int color) {
        defaultColorFilter = new LightingColorFilter(Color.BLACK, color);
    }

    public void setDisableDefaultColor(int color) {
        disableColorFilter = new LightingColorFilter(Color.BLACK, color);
    }

    public void setEnableColorFilter(boolean enable) {
        enableColorFilter = enable;
    }
}
