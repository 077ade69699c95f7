/*
 * Shows a ringing screen for the call passed in the intent under "call_item", plays a looping
 * ringtone while in the foreground, and lets the user answer or decline. onCreate reads the call,
 * registers it with CallHolder, cancels its notification, fills in the caller name and avatar, and
 * attaches a CallPresenter that reports state changes back through the CallView methods. Answering
 * goes straight to MeetManager and stores the new session in CallHolder before opening the call
 * screen, while declining goes through the presenter. The screen closes itself on several call
 * states, or in onStart if the call has already finished.
 */
package com.belrazo.binder.ui.call.uc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import app.call.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, CallView {
    private static final String TAG = IncomingCallActivity.class.getSimpleName();
    private TextView callerNameView;
    private RoundedImageView avatarView;
    private TextView statusView;
    private FancyButton declineButton;
    private FancyButton answerButton;
    private TextView declineLabelView;
    /**
     * Created in onCreate, started in onResume, paused in onPause, and released and set to null in
     * onDestroy.
     */
    private MediaPlayer ringtonePlayer;

    private Call call;
    private CallPresenter presenter;

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void cancelNotification() {
        if (call != null) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // The long call id is cast to int, so this cancels only a notification posted under
            // that same truncated value.
            notificationManager.cancel((int) call.getId());
        }
    }

    public static Intent createIntent(Context context, Call call) {
        // The target class comes from Navigator by index 17; with a null call no extra is added,
        // so onCreate reads a null call.
        Intent intent = new Intent(context, Navigator.getActivityClass(17));
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void answerCall() {
        // If any session is already active, answering does nothing and the ringing screen stays
        // open.
        if (MeetManager.getInstance().findActiveSession(null) != null) {
            return;
        }

        MeetManager.getInstance().acceptCall(call, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession session) {
                // The session goes into CallHolder before the call screen opens; on error the
                // screen just closes without showing a message.
                CallHolder.getInstance().setSession(session);
                Navigator.openCall(IncomingCallActivity.this, call, null);
                IncomingCallActivity.super.finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                IncomingCallActivity.super.finish();
            }
        });
    }

    private void declineCall() {
        if (presenter != null) {
            presenter.decline();
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void showProgress() {
        // no op
    }

    @Override
    public void hideProgress() {
        // no op
    }

    @Override
    public void showError(String errorMessage) {
        // no op
    }

    @Override
    public void dismiss() {
        super.finish();
    }

    @Override
    public void onCallStateChanged(CallState state) {
        Log.i(TAG, "onCallStateChanged: status={}", state);
        // Any of these states closes the ringing screen, including CONNECTING and CONNECTED, so it
        // does not stay up once the call starts connecting; all other states leave it open.
        if (state == CallState.ENDED || state == CallState.FAILED ||
                state == CallState.CONNECTED || state == CallState.CONNECTING ||
                state == CallState.DECLINED || state == CallState.NO_ANSWER ||
                state == CallState.CANCELED) {
            super.finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The second button answers and the first declines; these ids must match the layout set in
        // onCreate.
        if (id == R.id.dialpad_floating_action_button2) {
            answerCall();
        } else if (id == R.id.dialpad_floating_action_button) {
            declineCall();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the window appear over the lock screen and turn the display on for the
        // call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_call_ringing);

        // The call may be null when the extra is missing; later steps check for null before using
        // it.
        call = getIntent().getParcelableExtra("call_item");
        // onDestroy clears this registration again.
        CallHolder.getInstance().setIncomingCall(call);

        cancelNotification();

        // The player is set to loop here, but playback only starts in onResume.
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        ringtonePlayer.setLooping(true);

        callerNameView = (TextView) findViewById(R.id.tv_caller_name);
        statusView = (TextView) findViewById(R.id.tv_status);
        declineButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button);
        declineButton.setOnClickListener(this);
        answerButton = (FancyButton) super.findViewById(R.id.dialpad_floating_action_button2);
        answerButton.setOnClickListener(this);
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        declineLabelView = (TextView) findViewById(R.id.tv_decline);

        if (call != null) {
            String callerName = call.getPeerName();
            if (!TextUtils.isEmpty(callerName)) {
                callerNameView.setText(callerName);
            } else {
                callerNameView.setText(R.string.Unknown);
            }
            // The default avatar stays in place until the fetch completes, and it remains if the
            // fetch fails.
            avatarView.setImageResource(R.drawable.user_default_avatar);

            call.fetchPeerAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String resource) {
                    Log.i(TAG, "fetchPeerAvatar: completed");
                    ImageLoader.displayImage(avatarView, resource);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }

        // The presenter is given the call before the view is attached, and from then on it calls
        // back into onCallStateChanged and dismiss.
        presenter = new CallPresenterImpl();
        presenter.initialize(call);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        CallHolder.getInstance().setIncomingCall(null);

        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }

        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearKeepScreenOn();
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (call != null) {
            CallState state = call.getState();
            Log.i(TAG, "onStart: state={}", state);
            // This closes the screen right away when the call finished before the activity became
            // visible.
            if (state != null && state.isFinished()) {
                super.finish();
            }
        }
    }
}
