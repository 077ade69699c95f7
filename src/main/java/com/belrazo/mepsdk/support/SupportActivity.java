/*
 * Opens a support screen that hosts a single contact-support fragment, carrying one boolean
 * tip-off flag from the caller to it. launch stores the flag as an intent extra. onCreate reads it
 * back, defaulting to false, and passes it to Comment.newInstance only when no fragment with that
 * tag is attached yet.
 */
package com.belrazo.mepsdk.support;

import app.mvp.MxActivity;

import contact.Comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.mepsdk.R;

public class SupportActivity extends MxActivity {

    private static final String KEY_TIP_OFF_ENABLED = "tip_off_enabled";

    public static void launch(Context context, boolean isTipOffEnabled) {
        Intent intent = new Intent(context, SupportActivity.class);
        intent.putExtra(KEY_TIP_OFF_ENABLED, isTipOffEnabled);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the fragment manager restores the tagged fragment itself,
        // so looking it up first keeps a second copy from being added.
        Fragment contactSupportFragment =
                fragmentManager.findFragmentByTag("ContactSupportFragment");

        boolean tipOffEnabled = false;
        if (getIntent() != null) {
            tipOffEnabled = getIntent().getBooleanExtra(KEY_TIP_OFF_ENABLED, false);
        }
        if (null == contactSupportFragment) {
            contactSupportFragment = Comment.newInstance(tipOffEnabled);
            fragmentManager.beginTransaction().add(R.id.fragment_container,
                    contactSupportFragment, "ContactSupportFragment").commit();
        }
    }
}
