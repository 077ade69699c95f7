/*
 * Sets up the application at startup. It installs an account session handler and a tracker whose
 * factory builds EmojiCompat configs, then registers the Umeng push helper. After that it
 * initializes the push SDK on a background thread, but only when the privacy conditions allow it.
 */
package com.belrazo.mepwl.umeng;

import emoji.BuildWorkspaceTemplatePreviewFragment;

import app.WLApplication;
import app.meet.client.MEPClientInternal;
import app.privacy.PrivacyPolicyDialog;

import hooks.Tracker;

import push.AccountService;
import push.UmengPushHelper;

import android.content.Context;
import android.os.AsyncTask;

import androidx.emoji2.text.EmojiCompat;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

public class UmWLApp extends WLApplication {

    /**
     * Each create call builds a new config, passing the network IO executor for its background
     * work.
     */
    private Tracker emojiConfigFactory = new Tracker() {
        @Override
        public EmojiCompat.Config create(Context context) {
            return new BuildWorkspaceTemplatePreviewFragment(context, AppExecutors.networkIO());
        }
    };

    private void initPushSdk() {
        if (PrivacyPolicyDialog.isPolicyAgreed(this) || !PrivacyPolicyDialog.hasPolicyLinks(this)) {
            // the push SDK is initialized only after the policy is agreed
            // OR when no policy link is provided
            if (UmengPushHelper.isAvailable(this)) {
                Log.d("UmWLApp", "initPushSDK: ");
                // Initialization runs through an AsyncTask so that onCreate does not block on it.
                // It uses the application context rather than this object.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        UmengPushHelper.initialize(getApplicationContext());
                        return null;
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MEPClientInternal.setSessionHandler(new AccountService());
        MEPClientInternal.setTracker(emojiConfigFactory);
        // register runs before initPushSdk, so it happens even when the policy check skips
        // initialization.
        UmengPushHelper.register(this);
        initPushSdk();
    }
}
