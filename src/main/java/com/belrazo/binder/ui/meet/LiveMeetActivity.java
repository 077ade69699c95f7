package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.call4.CallFragment;
import app.mvp.MxActivity;
import meet.brief.MeetFloatingIndicator;
import meet.call.MeetCallFragment;

/**
 * The full-screen live meeting (Navigator code 4). Its screen depends on how it was opened:
 * <ul>
 * <li>{@link #MODE_CALL}: a one-to-one call over a meeting (meet.call.MeetCallFragment; the call is
 * the one CallStateManager holds, "call_peer_user" names the peer rung);</li>
 * <li>{@link #MODE_PBX_CALL}: a phone (PBX) call (app.call4.CallFragment; "call_item" is the
 * app.call3.Call);</li>
 * <li>{@link #MODE_MEET}: a meeting (AbsMeetFragment).</li>
 * </ul>
 * Back leaves the meeting running: the screen turns into the floating window
 * (MeetFloatingIndicator) when the user allows drawing over other apps, otherwise it just closes
 * (the meeting service keeps the meeting; Navigator.bringLiveMeetToFront comes back to it).
 */
public class LiveMeetActivity extends MxActivity {
    private static final String TAG = "LiveMeetActivity";

    public static final int MODE_CALL = 0;
    public static final int MODE_PBX_CALL = 1;
    public static final int MODE_MEET = 2;

    static final String EXTRA_MODE = "live_meet_mode";
    /** Where the floating window stood (MeetFloatingIndicator's corner, 0-7), -1: not from it. */
    static final String EXTRA_FLOAT_ORIENTATION = "live_meet_float_orientation";
    private static final String FRAGMENT_TAG = "live_meet";

    public static Intent createIntent(Context context, Bundle args, int mode) {
        Intent intent = new Intent(context, LiveMeetActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.putExtra(EXTRA_MODE, mode);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /** Back from the floating window: orientation is the window's corner (for the transition). */
    public static Intent createIntentWithOrientation(Context context, Bundle args, int orientation, int mode) {
        Intent intent = createIntent(context, args, mode);
        intent.putExtra(EXTRA_FLOAT_ORIENTATION, orientation);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().hasActiveCall()
                && getIntent().getParcelableExtra("call_item") == null) {
            Log.w(TAG, "onCreate: no meet in progress");
        }
        if (savedInstanceState == null) {
            Fragment fragment = createFragment(getIntent().getIntExtra(EXTRA_MODE, MODE_MEET));
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, FRAGMENT_TAG)
                    .commit();
        }
        // Back from the floating window: the screen grows from the window's side (north: its
        // top corners 0/1, south: its bottom corners 3/4).
        int orientation = getIntent().getIntExtra(EXTRA_FLOAT_ORIENTATION, -1);
        if (orientation == 0 || orientation == 1) {
            overridePendingTransition(R.anim.zoom_in_from_north, 0);
        } else if (orientation == 3 || orientation == 4) {
            overridePendingTransition(R.anim.zoom_in_from_south, 0);
        }
    }

    private static Fragment createFragment(int mode) {
        switch (mode) {
            case MODE_CALL:
                return new MeetCallFragment();
            case MODE_PBX_CALL:
                return new CallFragment();
            default:
                return new AbsMeetFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opened again for the same meeting (e.g. from the floating window): this screen stays.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LiveMeetManager.getInstance().setSessionActive(true);
    }

    @Override
    protected void onStop() {
        LiveMeetManager.getInstance().setSessionActive(false);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (LiveMeetManager.isMeetInProgress()) {
            // The meeting goes on: the floating window takes over (when allowed).
            LiveMeetManager.getInstance().setSessionActive(false);
            finish();
            MeetFloatingIndicator.getInstance().switchToFloating(getIntent().getExtras(), this);
            return;
        }
        super.onBackPressed();
    }
}
