/*
 * Hosts one feed's detail screen: a toolbar titled with the feed's name, above a container that
 * holds a GeneralFeedDetailFragment built from the same ActionItem. The item travels in the
 * launching intent under the "data" key, which createIntent writes and onCreate reads back. System
 * bars are made transparent, and the reported top and bottom values become toolbar and content
 * margins.
 */
package com.belrazo.mepsdk.subscription;

import app.actionitem.ActionItem;
import app.common.ActivityWindowKt;
import app.common.ViewMarginUtils;
import app.mvp.MxActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.mepsdk.R;

public class GeneralFeedDetailActivity extends MxActivity {

    private MaterialToolbar toolbar;

    /**
     * Create an intent to launch this activity.
     * 
     * @param context The current context to create this intent.
     * @param feed The action item instance to get the detail information.
     * @return The intent to launch this activity.
     */
    public static Intent createIntent(Context context, ActionItem feed) {
        Intent i = new Intent(context, GeneralFeedDetailActivity.class);
        if (context instanceof Application) {
            // Calling startActivity() from outside of an Activity context requires the
            // FLAG_ACTIVITY_NEW_TASK flag.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The item is stored as a parcelable extra, and onCreate reads it back with
        // getParcelableExtra under this same key, so both sides must keep the key in step.
        i.putExtra("data", feed);
        return i;
    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    /**
     * The top value becomes the toolbar's top margin and the bottom value becomes the content's
     * bottom margin; every other margin is read back and reapplied unchanged.
     */
    private void applyInsets(View contentView, int top, int bottom) {
        ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), top,
                ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMarginUtils.setMargins(contentView,
                ViewKt.getMarginLeft(contentView), ViewKt.getMarginTop(contentView),
                ViewKt.getMarginRight(contentView), bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general_feed_detail);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        View contentView = findViewById(R.id.detail_fragment);
        ActivityWindowKt.setTransparentSystemBars(this,
                (top, bottom) -> this.applyInsets(contentView, top, bottom));

        if (getIntent() != null) {
            ActionItem feed = getIntent().getParcelableExtra("data");
            if (feed != null) {
                toolbar.setTitle(feed.getName());
            }
            // After a configuration change the fragment manager restores the existing fragment
            // into the container, so a new one is added only when the container is empty; a null
            // feed is still passed on.
            if (getSupportFragmentManager().findFragmentById(R.id.detail_fragment) == null) {
                Fragment fragment = GeneralFeedDetailFragment.newInstance(feed);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.detail_fragment, fragment);
                transaction.commit();
            }
        }
    }
}
