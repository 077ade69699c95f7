package com.belrazo.mepsdk.subscription;

import app.mvp.MxActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.R;

public class SubscriptionsActivity extends MxActivity {

    private Toolbar toolbar;

    /**
     * Create an intent to launch this activity.
     * 
     * @param context The current context to create this intent.
     * @return The intent to launch this activity.
     */
    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, SubscriptionsActivity.class);
        if (context instanceof Application) {
            // Calling startActivity() from outside of an Activity context requires the
            // FLAG_ACTIVITY_NEW_TASK flag.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscriptions);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.Your_Feed);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
    }
}
