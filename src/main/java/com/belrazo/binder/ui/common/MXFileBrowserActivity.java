/*
 * Handles Back in a stacked file browser: a top BrowserFragment first goes back within itself,
 * otherwise the top fragment is popped, and with one entry left the activity finishes.
 */
package com.belrazo.binder.ui.common;

import androidx.fragment.app.Fragment;
import com.belrazo.binder.ui.util.ViewUtils;

public class MXFileBrowserActivity extends MXStackActivity {

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            Fragment fragment = getTopFragment();
            if (fragment instanceof BrowserFragment) {
                if (((BrowserFragment) fragment).canGoBack()) {
                    ((BrowserFragment) fragment).goBack();
                    return;
                }
            }
            pop();
        } else {
            finish();
            // Passing 0,0 after finish suppresses the exit animation when transitions are turned
            // off.
            if (ViewUtils.isTransitionDisabled(this)) {
                super.overridePendingTransition(0, 0);
            }
        }
    }
}
