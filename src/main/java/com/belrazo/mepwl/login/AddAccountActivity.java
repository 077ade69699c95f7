package com.belrazo.mepwl.login;

import android.net.Uri;
import android.os.Bundle;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * The login pages opened to add another org account while the app is already signed in
 * (multi-org "M0" mode). It takes the same extras as OnBoardingActivity's login intents; while it
 * is in front, WLApplication does not replace it with the login page.
 */
public class AddAccountActivity extends OnBoardingActivity {

    private static int visibleCount;

    public static boolean isVisible() {
        return visibleCount > 0;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A login link handed to the add-account flow (RoleItemData.openLoginUri) comes with no page, and a
        // linked client gets no unlocking page: the login page, once its view is made, takes the link over.
        Uri uri = getIntent().getData();
        if (savedInstanceState == null && uri != null && getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            showAccountLogin(getIntent().getExtras(), null);
            getSupportFragmentManager().executePendingTransactions();
            ((LoginUriListener) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).handleLoginUri(uri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visibleCount++;
    }

    @Override
    protected void onPause() {
        visibleCount--;
        super.onPause();
    }
}
