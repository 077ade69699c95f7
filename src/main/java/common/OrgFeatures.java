package common;

import app.config.FeatureFlags;

import com.belrazo.mepsdk.R;

/**
 * Build-level switches of org features (resource flags, as FeatureFlags reads them).
 */
public final class OrgFeatures {

    private OrgFeatures() {
    }

    /** Whether this build hides "Delete account" from the client's profile. */
    public static boolean isAccountDeletionHidden() {
        return FeatureFlags.getInstance().isEnabled(R.bool.hide_account_deletion);
    }
}
