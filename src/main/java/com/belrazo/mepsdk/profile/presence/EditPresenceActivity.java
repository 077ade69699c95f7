/*
 * Hosts a PresenceEditContainerFragment in an edge-to-edge window. Extras passed to start become
 * the fragment's arguments. Back presses are delegated to the fragment, which is found by its tag.
 */
package com.belrazo.mepsdk.profile.presence;

import app.mvp.MxActivity;

import app.conversations.PresenceEditContainerFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.R;

public class EditPresenceActivity extends MxActivity {
    public static void start(Context context, int fragmentIndex) {
        Intent intent = new Intent(context, EditPresenceActivity.class);
        // The extras, including this index, are copied whole into the fragment's arguments in
        // onCreate.
        intent.putExtra("fragment_index", fragmentIndex);
        context.startActivity(intent);
    }

    @Override
    public void handleBackPressed() {
        // The tag must match the one used when the fragment is added in onCreate.
        Fragment f = getSupportFragmentManager().findFragmentByTag("EditPresenceActivity");
        if (f instanceof PresenceEditContainerFragment) {
            ((PresenceEditContainerFragment) f).navigateBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Content draws behind the system bars, so the layout must handle insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        setContentView(R.layout.mep_activity_edit_presence);
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // added only on first creation. This avoids duplicates.
        if (savedInstanceState == null) {
            Fragment f = new PresenceEditContainerFragment();
            if (getIntent() != null) {
                f.setArguments(getIntent().getExtras());
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.layout_activity, f, "EditPresenceActivity")
                    .commit();
        }
    }
}
