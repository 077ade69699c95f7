package com.belrazo.mepsdk.overview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.mvp.MxActivity;
import actions.ActionsOverviewFragment;
import app.overview.FileListFragment;

import com.belrazo.mepsdk.R;

/**
 * The overview's "View all" screen, opened from the home overview's files section: every file of
 * the user's workspaces, with its filter (app.overview.FileListFragment, which titles the bar); from
 * its actions section, the user's actions across his workspaces (actions.ActionsOverviewFragment).
 */
public class OverviewActivity extends MxActivity {
    private static final String TAG = "OverviewActivity";

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, OverviewActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** The screen of the overview's actions ("arg_is_from_overview", handed on to the page) or of its files. */
    public static Intent createIntent(Context context, boolean actions) {
        return createIntent(context).putExtra("arg_is_from_overview", actions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_overview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        FragmentManager fm = getSupportFragmentManager();
        // A restored activity gets its fragment back from the fragment manager.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Fragment page = new FileListFragment();
            if (getIntent().getBooleanExtra("arg_is_from_overview", false)) {
                page = new ActionsOverviewFragment();
                page.setArguments(getIntent().getExtras());
            }
            fm.beginTransaction()
                    .add(R.id.fragment_container, page, TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
