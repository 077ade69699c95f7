package app.task;

import app.common.SiteNameHelper;

/**
 * Onboarding switches of the build.
 */
public final class AccountEvent {

    private AccountEvent() {
    }

    /**
     * The build shows the site-name page ("show site name", bool enable_site_name): the
     * onboarding then offers no self sign-up and no default site-name state.
     */
    public static boolean isShowSiteName() {
        return SiteNameHelper.isSiteNameEnabled();
    }
}
