/*
 * Runs a three-step lookup in the content container. The first page collects an email or phone
 * number. onPortalUrlRequested stores that contact and its isPhone flag and shows the code page.
 * onCodesSent then shows the portal list for the stored contact. The contact and flag are saved in
 * the instance state because the last step still needs them after the activity is recreated.
 * onCloseRequested ends the whole flow.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.mvp.MxActivity;

import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The "find my portal URL" help of the portal URL page: RetrievePortalUrlFragment takes the user's
 * email or phone number and requests a code; VerifyCodeFragment takes the code and gets the
 * portals of that account; YourPortalsFragment lists them to pick one.
 */
public class PortalUrlHelpActivity extends MxActivity implements PortalUrlHelpContract.IView,
        VerifyCodeFragment.VerificationCodeListener, PortalsCloseHandler {

    private static final String STATE_CONTACT = "contact";
    private static final String STATE_IS_PHONE = "isPhone";

    private String contact;
    private boolean isPhone;

    public static Intent createIntent(Context context) {
        return new Intent(context, PortalUrlHelpActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first page is added only on first creation. On recreation the fragment manager
        // restores its own fragments, so only the two fields are read back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, RetrievePortalUrlFragment.Companion.newInstance())
                    .commit();
        } else {
            contact = savedInstanceState.getString(STATE_CONTACT);
            isPhone = savedInstanceState.getBoolean(STATE_IS_PHONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CONTACT, contact);
        outState.putBoolean(STATE_IS_PHONE, isPhone);
    }

    @Override
    public void onPortalUrlRequested(String domain, String emailOrPhone, boolean isPhone) {
        this.contact = emailOrPhone;
        this.isPhone = isPhone;
        // The activity passes itself as the listener, and the code page reports its result through
        // onCodesSent.
        show(VerifyCodeFragment.newInstanceForContact(domain, emailOrPhone, isPhone, this));
    }

    @Override
    public void onCodesSent(List<String> portals) {
        // A null portal list becomes an empty one, and a non-null list is passed on as a new
        // ArrayList.
        show(YourPortalsFragment.newInstance(contact, isPhone,
                portals == null ? new ArrayList<>() : new ArrayList<>(portals)));
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    /**
     * Each page replaces the previous one in the same container and is put on the back stack, so
     * back returns to the previous step.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }
}
