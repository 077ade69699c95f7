package com.belrazo.binder.core.branding;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;

import app.branding.BrandingManager;

/**
 * The branding widgets' view of the org branding: the colours (and SRC_IN colour filters of them)
 * that buttons, switches, check boxes, icons and bars take, read from BrandingManager, which holds
 * the org's branding tags. Colours the org does not brand come from the app's colour resources.
 */
public final class ThemeManager {

    private static final ThemeManager INSTANCE = new ThemeManager();

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    /** The same instance (callers that read the theme's colours). */
    public static ThemeManager getTheme() {
        return INSTANCE;
    }

    private ThemeManager() {
    }

    private static BrandingManager branding() {
        return BrandingManager.getInstance();
    }

    private static ColorFilter filterOf(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // Colours.

    /** The org's brand colour (the app primary colour when the org sets none). */
    public int getBrandingColor() {
        return branding().getBrandingColor2();
    }

    public int getPrimaryColor() {
        return getBrandingColor();
    }

    public int getAccentColor() {
        return getBrandingColor();
    }

    public int getSecondaryColor() {
        return getBrandingColor();
    }

    /** Text and icons drawn on the brand colour. */
    public int getBrandingForegroundColor() {
        return branding().getCustomOnPrimaryColor();
    }

    public int getForegroundColor() {
        return getBrandingForegroundColor();
    }

    /** The org set its own navigation-bar foreground colour. */
    public boolean hasNavBarForegroundColor() {
        return branding().hasNewBrandingFgColor();
    }

    public int getNavBarForegroundColor() {
        return branding().getNewBrandingForegroundColor();
    }

    public int getNavBarBackgroundColor() {
        return branding().getNewBrandingBackgroundColor();
    }

    public int getTitleBarColor() {
        return getNavBarBackgroundColor();
    }

    public int getTitleBarTextColor() {
        return hasNavBarForegroundColor() ? getNavBarForegroundColor() : getBrandingForegroundColor();
    }

    public int getButtonBackgroundColor() {
        return getBrandingColor();
    }

    public int getButtonTextColor() {
        return getBrandingForegroundColor();
    }

    public int getDefaultColor() {
        return branding().getDefaultColor();
    }

    public int getDisabledColor() {
        return AppResources.getColor(R.color.colorDisabled);
    }

    public int getNormalTextColor() {
        return AppResources.getColor(R.color.mxGrey90);
    }

    public int getSwitchThumbOffColor() {
        return AppResources.getColor(R.color.mxGrey60);
    }

    public int getSwitchTrackOnColor() {
        return getBrandingColor();
    }

    public int getSwitchTrackOffColor() {
        return AppResources.getColor(R.color.mxGrey20);
    }

    // Colour filters (SRC_IN of the matching colour).

    public ColorFilter getBrandingColorFilter() {
        return filterOf(getBrandingColor());
    }

    public ColorFilter getTintColorFilter() {
        return getBrandingColorFilter();
    }

    public ColorFilter getBrandingForegroundColorFilter() {
        return filterOf(getBrandingForegroundColor());
    }

    public ColorFilter getForegroundColorFilter() {
        return getBrandingForegroundColorFilter();
    }

    public ColorFilter getNavBarForegroundColorFilter() {
        return filterOf(getNavBarForegroundColor());
    }

    public ColorFilter getNormalColorFilter() {
        return filterOf(getNormalTextColor());
    }

    public ColorFilter getNormalIconColorFilter() {
        return filterOf(AppResources.getColor(R.color.mxGrey60));
    }

    public ColorFilter getDisabledColorFilter() {
        return filterOf(getDisabledColor());
    }

    public ColorFilter getOffColorFilter() {
        return filterOf(getSwitchThumbOffColor());
    }

    public ColorFilter getUnselectedColorFilter() {
        return filterOf(AppResources.getColor(R.color.mxGrey40));
    }

    // The org's terms.

    public String getClientTerm() {
        return branding().getClientTerm2();
    }

    public String getInternalTerm() {
        return branding().getInternalTerm2();
    }

    /** A label with the default terms ("Client", "Internal") replaced by the org's terms. */
    public String formatBrandingText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        String client = getClientTerm();
        String internal = getInternalTerm();
        String result = text;
        if (!TextUtils.isEmpty(client)) {
            result = result.replace("Client", client);
        }
        if (!TextUtils.isEmpty(internal)) {
            result = result.replace("Internal", internal);
        }
        return result;
    }
}
