package app.call2;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.model.AccountEntity;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.model.UserRelation;
import app.task.DeviceHelper;

/**
 * The full-screen ring of an incoming meet or call: the caller's name and avatar, a looping
 * ringtone, Accept, Decline and "decline with message" (quick replies sent to the caller's chat).
 * It closes by itself when the ring times out or the meet ends (the presenter tells it). The
 * meet-specific parts are the subclass's (MeetRingActivity).
 */
public abstract class AbstractRingingActivity extends AppCompatActivity implements CallView, View.OnClickListener {
    private static final String TAG = "AbstractRingingActivity";

    protected CallPresenter presenter;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer ringtone;
    private TextView nameView;
    private TextView statusView;
    private MXAvatarImageView avatarView;
    private View quickReplies;
    private View declineWithMessage;

    /** Whether the ring is a one-to-one call whose caller may be messaged (told to the callback). */
    protected abstract void checkOneOneChat(ResultCallback2<Boolean> callback);

    /** Whether the meet already started (then Accept joins instead of answering). */
    protected abstract boolean isMeetStarted();

    /** Whether this is a meet invitation (true) rather than a one-to-one call. */
    protected abstract boolean isIncomingCall();

    /** Declines, telling the caller this text (or a voice memo). */
    protected abstract void sendQuickReply(String text, boolean isVoiceMemo);

    protected abstract boolean canLeaveMessage();

    protected abstract void acceptCall(View view);

    protected abstract void declineCall(View view);

    protected abstract String getMeetId();

    protected abstract String getCallerName();

    protected abstract BoardUserGroup getRingCaller();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_meet_ring);

        nameView = findViewById(R.id.tv_caller_name);
        statusView = findViewById(R.id.tv_status);
        avatarView = findViewById(R.id.iv_avatar);
        quickReplies = findViewById(R.id.layout_quick_replies);
        declineWithMessage = findViewById(R.id.tv_decline);
        findViewById(R.id.btn_accept).setOnClickListener(this);
        findViewById(R.id.btn_decline).setOnClickListener(this);
        declineWithMessage.setOnClickListener(this);
        findViewById(R.id.btn_reply_1).setOnClickListener(this);
        findViewById(R.id.btn_reply_2).setOnClickListener(this);
        findViewById(R.id.btn_reply_3).setOnClickListener(this);

        ringtone = MediaPlayer.create(this, R.raw.meetcalling);
        if (ringtone != null) {
            ringtone.setLooping(true);
        }
        showCaller();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showCaller();
    }

    /** Shows who rings and whether a message may be left. */
    protected void showCaller() {
        if (nameView == null) {
            return;
        }
        String name = getCallerName();
        nameView.setText(TextUtils.isEmpty(name) ? getString(R.string.Unknown) : name);
        statusView.setText(isIncomingCall() ? R.string.Incoming_meet : R.string.Calling_);
        BoardUserGroup caller = getRingCaller();
        if (caller != null) {
            avatarView.setAvatar(caller.getPicture(), caller.getDisplayName());
        }
        declineWithMessage.setVisibility(canLeaveMessage() ? View.VISIBLE : View.GONE);
        quickReplies.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.pause();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (ringtone != null) {
            ringtone.release();
            ringtone = null;
        }
        if (presenter != null) {
            // destroy first: detachView drops the presenter's handler, which destroy then uses.
            presenter.destroy();
            presenter.detachView();
            presenter = null;
        }
        RingCallManager.getInstance().setLastRingCall(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_accept) {
            stopRingtone();
            acceptCall(v);
        } else if (id == R.id.btn_decline) {
            stopRingtone();
            declineCall(v);
        } else if (id == R.id.tv_decline) {
            quickReplies.setVisibility(quickReplies.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.btn_reply_1 || id == R.id.btn_reply_2 || id == R.id.btn_reply_3) {
            stopRingtone();
            sendQuickReply(((TextView) v).getText().toString(), false);
        }
    }

    private void stopRingtone() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.pause();
        }
    }

    /** The session of the account the ring came for expired: the user is asked to sign in again. */
    protected void showSessionExpiredDialog(Context context, String loginId) {
        AccountEntity account = AccountManager.getInstance().findAccountById(loginId);
        if (account == null) {
            Log.w(TAG, "showSessionExpiredDialog: no account {}", loginId);
            finish();
            return;
        }
        DeviceHelper.showSessionExpiredDialog(this, account, (dialog, which) -> finish());
    }

    // CallView

    @Override
    public void showChannelCall(UserRelation relation) {
        finish();
    }

    @Override
    public void setCurrentUserId(String userId) {
    }

    @Override
    public void showMeet(UserBinder meet) {
        finish();
    }

    @Override
    public void showInviteSent() {
        finish();
    }

    @Override
    public void dismiss() {
        finish();
    }

    @Override
    public void onUserJoined() {
        finish();
    }

    @Override
    public void onMeetEnded() {
        finish();
    }

    @Override
    public void showToast(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void ensureFloatView() {
    }

    @Override
    public void hideFloatingView() {
    }
}
