package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * Binds the pending-client row of a conversation (the chat's header and the conversation settings
 * share it): whether the client has joined, when the last invitation went out, and the button that
 * resends it. The state lives in the shared BinderChatViewModel (its type data: 0 idle, 100 sending,
 * 200 sent), so both screens show the same resend state.
 */
public class ChatStatusBinder {
    private static final String TAG = "ChatStatusBinder";

    /** Progress values kept in the view model's type data. */
    static final int PROGRESS_IDLE = 0;
    static final int PROGRESS_SENDING = 100;
    static final int PROGRESS_SENT = 200;

    /** Chat types of BinderChatViewModel.getChatType(). */
    private static final int TYPE_JOINED = 0;
    private static final int TYPE_PENDING = 10;
    private static final int TYPE_DISABLED = 20;

    /**
     * What the screen does when the user acts on the row.
     */
    public interface ResendListener {
        /**
         * The resend button was tapped. socialType is the channel's social type (30 = WhatsApp,
         * which asks for a reason to connect first).
         */
        void onFollowResend(View anchor, int socialType);

        /**
         * The row itself was tapped: offer the ways to invite the client.
         */
        void onInvite(View view);
    }

    /** The resend button (also the anchor of the reason-to-connect result). */
    public Button resendButton;
    public Button connectButton;

    private BinderChatViewModel viewModel;
    private View rowView;
    private TextView titleView;
    private TextView timeView;
    private int socialType;
    private ResendListener listener;

    /**
     * Inflates the row into container and starts following the view model's state.
     */
    public void bind(Activity activity, BinderChatViewModel viewModel, View container, int socialType,
                     ResendListener listener) {
        this.viewModel = viewModel;
        this.socialType = socialType;
        this.listener = listener;
        if (activity == null || !(container instanceof ViewGroup)) {
            Log.w(TAG, "bind: no activity or container");
            return;
        }
        ViewGroup parent = (ViewGroup) container;
        parent.removeAllViews();
        rowView = LayoutInflater.from(activity).inflate(R.layout.layout_chat_pending_status, parent, false);
        parent.addView(rowView);
        titleView = rowView.findViewById(R.id.pending_status_title);
        timeView = rowView.findViewById(R.id.pending_status_time);
        resendButton = rowView.findViewById(R.id.pending_status_resend);
        connectButton = resendButton;

        resendButton.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onFollowResend(v, this.socialType);
            }
        });
        rowView.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onInvite(v);
            }
        });

        if (viewModel != null && activity instanceof FragmentActivity) {
            FragmentActivity owner = (FragmentActivity) activity;
            Observer<Integer> observer = progress -> updateStatusViews();
            rowView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    viewModel.getTypeData().observe(owner, observer);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    viewModel.getTypeData().removeObserver(observer);
                }
            });
            if (rowView.isAttachedToWindow()) {
                viewModel.getTypeData().observe(owner, observer);
            }
        }
        updateStatusViews();
    }

    /**
     * A resend is under way: the button is disabled until setProgress reports the outcome.
     */
    public void markSending() {
        setProgress(PROGRESS_SENDING);
        updateStatusViews();
    }

    /**
     * 200 = the invitation was sent, 0 = back to idle.
     */
    public void setProgress(int progress) {
        if (viewModel != null) {
            viewModel.getTypeData().setValue(progress);
        }
    }

    public void setStatus(int progress) {
        setProgress(progress);
    }

    public void refresh() {
        updateStatusViews();
    }

    /**
     * Shows the client's state and the last invitation time, and enables the resend button only
     * while the client is still pending and no resend is running.
     */
    public void updateStatusViews() {
        if (rowView == null || viewModel == null) {
            return;
        }
        int type = viewModel.getChatType();
        Integer value = viewModel.getTypeData().getValue();
        int progress = value == null ? PROGRESS_IDLE : value;

        switch (type) {
            case TYPE_PENDING:
                titleView.setText(progress == PROGRESS_SENT ? R.string.Invitation_sent : R.string.Pending);
                break;
            case TYPE_DISABLED:
                titleView.setText(R.string.Deactivated);
                break;
            case TYPE_JOINED:
                titleView.setText(R.string.Client_accepted_invitation);
                break;
            default:
                titleView.setText(R.string.Not_Joined);
                break;
        }

        long sentTime = viewModel.getBinderTimestamp();
        if (sentTime > 0) {
            CharSequence when = DateUtils.getRelativeTimeSpanString(sentTime, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS);
            timeView.setText(rowView.getContext().getString(R.string.Last_invitation_sent, when));
            timeView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
        }

        boolean pending = type == TYPE_PENDING;
        resendButton.setVisibility(pending ? View.VISIBLE : View.GONE);
        resendButton.setEnabled(pending && progress == PROGRESS_IDLE);
    }
}
