package com.belrazo.mepwl.login;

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
