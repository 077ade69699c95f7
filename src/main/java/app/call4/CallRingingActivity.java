/*
 * Shows an incoming call over the lock screen. It reads the Call from the "call_item" extra,
 * records it as CallManager's ring call, cancels its notification, loops a ringtone while resumed
 * and shows the caller's name and avatar. Answering joins the call through LiveMeetManager, hands
 * the controller to CallManager and opens the live meet screen; rejecting goes through the
 * presenter, which also dismisses the screen when the call reaches a terminal state. onStart
 * closes a call that has already ended, and onDestroy clears the ring call, the presenter and the
 * player.
 */
package app.call4;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.call3.Call;
import app.call3.CallState;
import app.events3.Callback;
import app.image.ImageLoader;
import app.controller.CallController;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

public class CallRingingActivity extends AppCompatActivity implements View.OnClickListener, CallRingingView {
    private static final String TAG = "a";

    private RoundedImageView avatar;
    private TextView name;
    private MediaPlayer ringtoneMediaPlayer = null;
    private CallRingingPresenter presenter = null;
    private Call call;
    private FancyButton reject_button;
    private FancyButton answer_button;

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void cancelNotification() {
        if (call != null) {
            // calculate the unique notification id
            long timeVal = call.getStartTime();
            // The id is the start time narrowed to int, so a start time above int range keeps only
            // its low 32 bits, e.g. 4294967297L becomes 1.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel((int) timeVal);
        }
    }

    /**
     * NEW_TASK lets the intent start from a non-activity context; the target class is whatever
     * Navigator returns for 17, and a null call leaves out the extra, which onCreate then reads as
     * null.
     */
    public static Intent createIntent(Context context, Call call) {
        Intent intent = new Intent(context, Navigator.getActivityClass(17));
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void acceptCall() {
        // Any non-null result from the precondition check stops the answer with no further action.
        if (LiveMeetManager.getInstance().checkMeetPreconditions(null) != null) {
            return;
        }
        // On success the controller becomes CallManager's session before the live meet screen
        // opens, so CallFragment can pick it up in onCreate; on error the ring screen just closes.
        LiveMeetManager.getInstance().joinPbxCall(call, new Callback<CallController>() {
            @Override
            public void onSuccess(CallController controller) {
                CallManager.getInstance().setSession(controller);
                Navigator.navigateToLiveMeetWithCall(CallRingingActivity.this, call, null);
                CallRingingActivity.super.finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                CallRingingActivity.super.finish();
            }
        });
    }

    private void rejectCall() {
        if (presenter != null) {
            presenter.rejectCall();
        }
    }

    @Override
    public void ensureFloatView() {
    }

    @Override
    public void hideFloatingView() {

    }

    @Override
    public void dismiss() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The second dial pad button answers and the first rejects.
        if (id == R.id.dialpad_floating_action_button2) {
            acceptCall();

        } else if (id == R.id.dialpad_floating_action_button) {
            rejectCall();
        }
    }

    @Override
    public void showToast(String toast) {
        Log.e(TAG, "showError={}", toast);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Window window = getWindow();
        // Lets the ring screen show over the keyguard and wake the display.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Touches outside the window do not close it.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_call_ringing);

        Intent intent = getIntent();
        Parcelable item = intent.getParcelableExtra("call_item");
        call = (Call) item;

        // CallManager holds this call as the ringing one until onDestroy sets it back to null.
        CallManager.getInstance().setLastRingCall(call);

        cancelNotification();

        // Created here but started only in onResume and paused in onPause, looping until released.
        ringtoneMediaPlayer = MediaPlayer.create(this, R.raw.meetcalling);
        ringtoneMediaPlayer.setLooping(true);

        name = (TextView) findViewById(R.id.tv_caller_name);

        reject_button = (FancyButton) findViewById(R.id.dialpad_floating_action_button);
        reject_button.setOnClickListener(this);

        answer_button = (FancyButton) findViewById(R.id.dialpad_floating_action_button2);
        answer_button.setOnClickListener(this);

        avatar = (RoundedImageView) findViewById(R.id.iv_avatar);

        // A null call keeps the blank views and skips the avatar fetch; an empty display name
        // shows the Unknown string.
        if (call != null) {
            String displayName = call.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                name.setText(displayName);
            } else {
                name.setText(R.string.Unknown);
            }

            // The default avatar stays when the fetch fails, since the error path only logs.
            avatar.setImageResource(R.drawable.user_default_avatar);
            call.fetchPeerAvatar(new Callback<String>() {
                @Override
                public void onSuccess(String uri) {
                    Log.i(TAG, "fetchPeerAvatar: completed");
                    ImageLoader.loadUserAvatar(avatar, uri);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }
        // setData also registers the presenter on the EventBus, so from here on a terminal status
        // event for this call can dismiss the screen.
        presenter = new CallRingingPresenterImpl();
        presenter.setData(call);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // The presenter is destroyed first, dropping its view, then detached, which unregisters it
        // from the EventBus.
        CallManager.getInstance().setLastRingCall(null);
        if (presenter != null) {
            presenter.destroy();
            presenter.detachView();
        }
        if (ringtoneMediaPlayer != null) {
            ringtoneMediaPlayer.release();
            ringtoneMediaPlayer = null;
        }
        super.onDestroy();
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Screen-on flag and ringtone follow the resumed state: dropped here, restored in
        // onResume.
        clearKeepScreenOn();
        if (ringtoneMediaPlayer != null && ringtoneMediaPlayer.isPlaying()) {
            ringtoneMediaPlayer.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
        if (ringtoneMediaPlayer != null && !ringtoneMediaPlayer.isPlaying()) {
            ringtoneMediaPlayer.start();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (call != null) {
            CallState state = call.getStatus();
            Log.i(TAG, "onStart: state={}", state);
            // A call already in a terminal state when the screen starts, for example one that
            // ended while the activity was hidden, closes the screen at once.
            if (state != null && state.isTerminal()) {
                super.finish();
            }
        }

    }
}
