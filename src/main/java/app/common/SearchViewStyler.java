package app.common;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * The outlined search box style (FeatureConfig.isSearchViewStyleEnabled): the search field or
 * its layout gets a rounded background with a thin outline in the theme's outline colour. The
 * background stays a GradientDrawable, so the page can still set its fill colour.
 */
public class SearchViewStyler {

    private static final float CORNER_DP = 20f;
    private static final float STROKE_DP = 1f;

    public void apply(View view) {
        if (view == null) {
            return;
        }
        Drawable current = view.getBackground();
        GradientDrawable background = current instanceof GradientDrawable
                ? (GradientDrawable) current.mutate() : new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(UIDeviceHelper.dpToPx(view.getContext(), CORNER_DP));
        int outline = ThemeColors.getThemeColor(view, R.attr.colorOutline);
        background.setStroke(UIDeviceHelper.dpToPx(view.getContext(), STROKE_DP), outline);
        view.setBackground(background);
    }
}
