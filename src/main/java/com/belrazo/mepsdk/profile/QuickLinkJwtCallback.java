/*
 * Receives the token for a quick link started by ProfileDetailFragment.onQuickLinkClicked and
 * opens the link. When the group prefers an external browser, the token is appended as a "jwt"
 * query parameter to the entry's URL. Otherwise QuickLinkBrowser gets the entry with the token as
 * an intent extra. Errors are only logged.
 */
package com.belrazo.mepsdk.profile;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;
import com.belrazo.util.Log;

import app.actionitem.AppEntry;
import app.collab.MepCoreManager;
import app.events3.Callback;

class QuickLinkJwtCallback implements Callback<String> {
    final ProfileDetailFragment fragment;
    final AppEntry entry;

    QuickLinkJwtCallback(ProfileDetailFragment fragment, AppEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public void onSuccess(String jwt) {
        // requireContext and requireActivity throw if the fragment is detached when the token
        // arrives.
        if (MepCoreManager.getInstance().getGroupManager().getGroup().isOpenQuickLinkInBrowser()) {
            // open the link with the token outside the app
            Uri.Builder uriBuilder = Uri.parse(entry.getUrl()).buildUpon();
            // Uri.Builder encodes the token value when it adds the parameter.
            uriBuilder.appendQueryParameter("jwt", jwt);
            UIDeviceHelper.openUri(fragment.requireContext(), uriBuilder.build());
        } else {
            Intent i = QuickLinkBrowser.createIntent(fragment.requireActivity(), entry);
            i.putExtra("jwt", jwt);
            fragment.startActivity(i);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ProfileDetailFragment.TAG36, "createJwtToken errorCode={}, message={}", errorCode, errorMessage);
    }
}
