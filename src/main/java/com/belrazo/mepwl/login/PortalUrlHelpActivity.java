package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.mvp.MxActivity;

/**
 * The "find my portal URL" help of the portal URL page: hosts RetrievePortalUrlFragment, which
 * takes the user's email or phone number and requests their portal URLs.
 */
public class PortalUrlHelpActivity extends MxActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, PortalUrlHelpActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, RetrievePortalUrlFragment.newInstance())
                    .commit();
        }
    }
}
