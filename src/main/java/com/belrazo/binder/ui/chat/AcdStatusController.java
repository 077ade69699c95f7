/*
 * Drives the status panel for a routed support chat. updateStatus maps a Board's routing status,
 * an error flag and the office-closed check onto one show method, and each show method sets the
 * icon, its tinted background, the message text and which buttons are visible. Button clicks go
 * back out through AcdActions, either as a new routing status via setStatus or as requestChat, and
 * the next updateStatus call repaints the panel. bind must run first: it finds every view, wires
 * the listeners, starts a 5-second polling loop on the main-thread handler and adds this object as
 * a group listener, and release later clears the handler. Group updates call refreshStatus, which
 * repaints from the stored session while its status is not terminal.
 */
package com.belrazo.binder.ui.chat;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.image.RoutingUtil;
import app.meet.client.MEPClientInternal;
import app.model.Board;
import app.model.BinderEntity;
import app.model.GroupObject;
import app.branevia.LeaveMessageFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class AcdStatusController implements GroupObject.GroupListener {
    /**
     * Package-visible so StartRequestCallback logs under the same tag.
     */
    static final String TAG = "i";

    private ImageView statusIcon;
    private TextView statusContent;
    private MaterialButton secondaryButton;
    private MaterialButton primaryButton;
    private MaterialButton startButton;
    private MaterialButton waitButton;
    private MaterialButton cancelButton;
    private MaterialButton officeHoursButton;
    private Board chatSession;
    private TextView statusMessage;
    /**
     * Set from outside through setRequestPending; while true, showCloseTimeout shows the neutral
     * send-a-message state instead of the no-agent error. showOpened, showConnected,
     * showOpenTimeout, showBotInProgress and the neutral branch of showCloseTimeout clear it.
     */
    private boolean requestPending;

    /**
     * Debounce flags for primaryClickListener and startAcdRequest: each is set on a click and
     * cleared 500 ms later by a handler post, so a second tap inside that window does nothing.
     */
    private boolean clickBusy;
    private boolean startBusy;
    /**
     * Set only by StartRequestCallback on success, and cleared on each primary-button status
     * change and by bind. While it is false, showOfficeClosed and showCloseTimeout fall back to
     * showBotAvailable when the routing channel's entity is closed.
     */
    boolean chatStarted;

    /**
     * Supplied by bind; package-visible so StartRequestCallback can send status 70 after a
     * successful request.
     */
    AcdActions actions;

    private Activity activity;
    /**
     * Main-looper handler, so its messages and the 500 ms debounce resets run on the UI thread.
     * Message 100 calls readOfficeHourStatus and writes the returned integer into the
     * application's unread counter. It then queues itself again 5000 ms later whether the read
     * succeeds or fails, so the loop ends only when release removes the handler's messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    MepCoreManager.getInstance().getUserManager().readOfficeHourStatus(new ResultCallback2<Integer>() {
                        @Override
                        public void onResult(Integer integer) {
                            ApplicationDelegate.getInstance().getUnreadCounter().set(integer);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "errorCode={},message={}", errorCode, errorMsg);
                        }
                    });
                    super.sendEmptyMessageDelayed(100, 5000);
                    break;

                default:
                    // Do nothing
            }
        }
    };


    /**
     * Routing status recorded at the end of the previous updateStatus; it is only logged at the
     * start of the next one.
     */
    private long lastStatus = 0;
    /**
     * Construction time; showCloseTimeout holds back the no-agent error until at least 1000 ms
     * after it.
     */
    private long createdTime = System.currentTimeMillis();

    /**
     * Shared by primaryButton and secondaryButton. A button tagged end_chat only opens the confirm
     * dialog. Otherwise the current routing status picks the value to send: 10 or 20 send 40, 40
     * or 50 send 10, 70 sends 40, and any other value sends 0. For example, with the session at
     * 20, a confirmed tap calls setStatus(40), which updateStatus later shows through showClosed.
     */
    private View.OnClickListener primaryClickListener = new View.OnClickListener() {
        private void resetClickBusy() {
            clickBusy = false;
        }

        @Override
        public void onClick(View v) {
            final String tag = (String) v.getTag(R.id.acd_status_button);
            if ("end_chat".equals(tag)) {
                showEndChatConfirm();
            } else {
                if (null != actions && null != chatSession && !clickBusy) {
                    clickBusy = true;
                    handler.postDelayed(() -> resetClickBusy(), 500L);
                    // Any status change from this button forgets a started request, which lets the
                    // bot-available fallback apply again.
                    chatStarted = false;
                    long tmpStatus = 0;
                    if (chatSession.getRoutingStatus() == 10
                            || chatSession.getRoutingStatus() == 20) {
                        tmpStatus = 40; // close
                    } else if (chatSession.getRoutingStatus() == 40
                            || chatSession.getRoutingStatus() == 50) {
                        tmpStatus = 10; // try open
                    } else if (chatSession.getRoutingStatus() == 70) {
                        tmpStatus = 40;
                    }
                    actions.setStatus(tmpStatus);
                }
            }
        }
    };

    /**
     * Posted from updateStatus because it needs statusMessage's layout. If the primary button is
     * showing and the message's last line is ellipsized, the button's text and tag move to
     * secondaryButton and the primary button hides. When the message fits again, the primary
     * button returns and the secondary one is hidden with its tag cleared. With no layout yet, no
     * swap happens.
     */
    private void syncSecondaryButton() {
        TextView tv = statusMessage;
        if (primaryButton.getVisibility() == View.VISIBLE) {
            if (!isNotEllipsized(tv)) {
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setText(primaryButton.getText());
                secondaryButton.setTag(R.id.acd_status_button, primaryButton.getTag(R.id.acd_status_button));
                secondaryButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (secondaryButton.getVisibility() == View.VISIBLE) {
                if (isNotEllipsized(tv)) {
                    primaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setTag(R.id.acd_status_button, null);
                    secondaryButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The positive label is the end-chat string coloured colorNegative over its whole length and
     * leads to onEndChatConfirmed; cancel only dismisses.
     */
    private void showEndChatConfirm() {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        SpannableString endChat = new SpannableString(ApplicationDelegate.getString2(R.string.end_chat));
        endChat.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(
                activity, R.color.colorNegative)), 0, endChat.length(), 0);
        builder
                .withMessage(R.string.msg_end_chat_confirm)
                .setPositiveButton(endChat, (d, w) -> onEndChatConfirmed(d, w))
                .setNegativeButton(android.R.string.cancel, null);

        builder.showDialog();
    }

    /**
     * Fallback used by showClosed, showCloseTimeout and showOfficeClosed when the routing channel
     * is closed. It is the only state that shows startButton, which leads to startAcdRequest.
     */
    private void showBotAvailable() {
        Log.d(TAG, "transitToBotAvailable: ");
        Drawable background = statusIcon.getBackground();

        statusContent.setVisibility(View.GONE);
        waitButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
        // A multiply colour of 0xFF000000 zeroes the RGB channels and keeps alpha, so the
        // background takes exactly the added colour; the other states use the same pattern.
        background.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(R.color.mxBlue)));
        statusMessage.setText(R.string.Get_connected_with_us);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shown for status 70, which StartRequestCallback requests after requestChat succeeds. The
     * primary button becomes end-chat, so a tap goes through the confirm dialog first.
     */
    private void showBotInProgress() {
        Log.d(TAG, "transitToBotInProgress: ");
        Drawable background = statusIcon.getBackground();

        requestPending = false;
        statusContent.setVisibility(View.GONE);
        waitButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_connectes);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(R.color.mxGreen)));
        statusMessage.setText(R.string.You_are_connected);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.END_CHAT);
        primaryButton.setTag(R.id.acd_status_button, "end_chat");
        startButton.setVisibility(View.GONE);
    }

    /**
     * Shown for status 50. The no-agent error appears only when no request is pending and the
     * controller is at least 1000 ms old. Otherwise the neutral send-a-message view is shown and
     * requestPending is cleared, so a later status-50 update can reach the error. Example: an
     * update 400 ms after construction gets the neutral view, while one at 1200 ms with
     * requestPending false gets the error.
     */
    private void showCloseTimeout() {
        Log.d(TAG, "transitToCloseTimeout: ");
        if (!chatStarted && isChannelClosed()) {
            showBotAvailable();
            return;
        }
        long duration = System.currentTimeMillis() - createdTime;

        Drawable background = statusIcon.getBackground();

        if ((!requestPending && duration >= 1000)) {
            // When the group disables waiting, the wait button hides, the cancel button reads the
            // upper-cased Close string and the default summary says the request timed out;
            // otherwise waiting is offered and the button reads Cancel request.
            GroupObject group = MepCoreManager.getInstance().getUserManager().getGroup();

            statusContent.setVisibility(View.VISIBLE);
            waitButton.setVisibility(group.isWaitingDisabled() ? View.GONE : View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            String text;
            if (group.isWaitingDisabled()) {
                text = cancelButton.getResources().getString(R.string.Close).toUpperCase();
            } else {
                text = cancelButton.getResources().getString(R.string.CANCEL_REQUEST);
            }
            cancelButton.setText(text);

            statusIcon.setImageResource(R.drawable.ic_acd_status_error);
            statusIcon.clearColorFilter();
            background.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(R.color.mxRed)));
            statusMessage.setText(R.string.No_agents_currently_available);
            // The group's own no-agent message wins; the built-in text is used only when that
            // message is null or empty.
            String summary = group.getNoAgentMessage();
            if (TextUtils.isEmpty(summary)) {
                summary = group.isWaitingDisabled() ? statusContent.getContext().getString(R.string.Your_request_has_timed_out_Please_try_again_later)
                        : statusContent.getContext().getString(R.string.You_can_wait_for_an_agent_to_become_available_or_cancel_your_reques_and_try_again_later);
            }
            statusContent.setText(summary);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            primaryButton.setText(R.string.Try_again);
        } else {
            statusContent.setVisibility(View.GONE);
            waitButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
            background.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(R.color.mxBlue)));
            statusMessage.setText(R.string.Send_a_message_to_get_connected_with_an_agent);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            requestPending = false;
        }

        // Clearing the tag in both branches keeps a leftover end_chat tag from sending later taps
        // to the confirm dialog.
        primaryButton.setTag(R.id.acd_status_button, null);
        startButton.setVisibility(View.GONE);
    }

    /**
     * Shown for status 0 and 40. When the routing channel's entity is closed it falls back to
     * showBotAvailable even if a request was started, unlike the office-closed and close-timeout
     * states.
     */
    private void showClosed() {
        Log.d(TAG, "transitToClosed: ");
        if (isChannelClosed()) {
            showBotAvailable();
            return;
        }
        Drawable background = statusIcon.getBackground();

        statusContent.setVisibility(View.GONE);
        waitButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
        background.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(R.color.mxBlue)));
        statusMessage.setText(R.string.Send_a_message_to_get_connected_with_an_agent);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
    }

    /**
     * Shown for status 20; the end_chat tag makes taps open the confirm dialog before the status
     * changes to 40.
     */
    private void showConnected() {
        Log.d(TAG, "transitToConnected: ");
        Drawable background = statusIcon.getBackground();

        requestPending = false;
        statusContent.setVisibility(View.GONE);
        waitButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_connectes);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(R.color.mxGreen)));
        statusMessage.setText(R.string.You_are_connected_with_our_live_support);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.END_CHAT);
        primaryButton.setTag(R.id.acd_status_button, "end_chat");
        startButton.setVisibility(View.GONE);
    }

    /**
     * Used when updateStatus gets error true and the office is not closed. It replaces the primary
     * listener with onRetryClicked; only bind and showOpened put primaryClickListener back, so the
     * retry handler stays through any state shown in between.
     */
    private void showConnectFailed() {
        Drawable background = statusIcon.getBackground();

        statusContent.setVisibility(View.GONE);
        waitButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_error);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(R.color.mxRed)));
        statusMessage.setText(R.string.Unable_to_establish_a_connection);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.Try_again);
        primaryButton.setTag(R.id.acd_status_button, null);
        primaryButton.setOnClickListener(view -> onRetryClicked(view));
        startButton.setVisibility(View.GONE);
    }

    /**
     * Chosen before the error flag or routing status are looked at. officeHoursButton is visible
     * only in this state, since updateStatus hides it before each repaint; the wait button follows
     * the group's waiting setting.
     */
    private void showOfficeClosed() {
        Log.d(TAG, "transitToOfficeClosed: ");
        if (!chatStarted && isChannelClosed()) {
            showBotAvailable();
            return;
        }
        Drawable background = statusIcon.getBackground();

        statusContent.setVisibility(View.GONE);
        waitButton.setVisibility(MepCoreManager.getInstance().getUserManager().getGroup().isWaitingDisabled() ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(View.GONE);

        officeHoursButton.setText(R.string.View_Office_Hours);
        officeHoursButton.setVisibility(View.VISIBLE);
        statusMessage.setText(R.string.currently_closed_try_again);
        statusIcon.setImageResource(R.drawable.ic_office_hour_clock);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, Color.parseColor("#1f767680")));
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);

    }

    /**
     * Shown for status 12, which onRetryClicked requests from status 50; only the cancel button
     * and the details prompt are offered.
     */
    private void showOpenTimeout() {
        Log.d(TAG, "transitToOpenTimeout: ");
        Drawable background = statusIcon.getBackground();

        requestPending = false;
        statusContent.setVisibility(View.VISIBLE);
        waitButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_open);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, ApplicationDelegate.getColor2(R.color.mxDarkYellow)));
        statusMessage.setText(R.string.An_agent_will_respond_when_one_is_available);
        statusContent.setText(R.string.Please_send_any_additional_details_you_think_will_help_the_agent_in_completing_your_request);
        startButton.setVisibility(View.GONE);
    }

    /**
     * Shown for status 10. The icon is loaded through Glide as an animated drawable, and the
     * background gets a fixed colour in SRC mode instead of the lighting filter. The primary
     * button reads Cancel with no tag and gets primaryClickListener back, so a tap here sends 40.
     */
    private void showOpened() {
        Log.d(TAG, "transitToOpened: ");
        Drawable background = statusIcon.getBackground();

        requestPending = false;
        statusContent.setVisibility(View.GONE);
        waitButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        com.bumptech.glide.Glide.with(activity)
                .asDrawable()
                .load(R.drawable.ic_acd_status_open_animation)
                .into(statusIcon);
        statusIcon.clearColorFilter();
        background.setColorFilter(Color.parseColor("#F2D9CC"), PorterDuff.Mode.SRC);
        statusMessage.setText(R.string.Connecting_you_with_our_live_support);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.Cancel);
        primaryButton.setTag(R.id.acd_status_button, null);
        primaryButton.setOnClickListener(primaryClickListener);
        startButton.setVisibility(View.GONE);
    }

    /**
     * Checks only the last laid-out line. A missing layout, as before measuring, or a layout with
     * zero lines counts as not ellipsized.
     */
    private boolean isNotEllipsized(TextView tv) {
        Layout layout = tv.getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            if (lineCount > 0) {
                if (layout.getEllipsisCount(lineCount - 1) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A routing channel with no entity counts as open. chatSession must be set, which updateStatus
     * does before calling any show method.
     */
    private boolean isChannelClosed() {
        BinderEntity binderEntity = RoutingUtil.getChannelEntity(chatSession.getRoutingChannel());
        if (binderEntity == null)
            return false;
        return binderEntity.isClosed();
    }

    /**
     * Opens LeaveMessageFragment at the destination Navigator returns for 8, passing the routing
     * channel id under channelId; the clicked view is not used.
     */
    private void openAgentFragment(View view) {
        Bundle args = new Bundle();
        args.putLong("channelId", chatSession.getRoutingChannel());
        Class destination = Navigator.getDestination(8);
        UIDeviceHelper.showFragment(activity, destination,
                LeaveMessageFragment.class.getName(), args, LeaveMessageFragment.class.getSimpleName());
    }

    /**
     * Static and handed actions by bind's lambda, so it uses the object passed to bind rather than
     * the field. It asks for status 40, the same value primaryClickListener sends from 10 or 20.
     */
    private static void cancelRequest(AcdActions actions, View view) {
        if (null != actions) {
            actions.setStatus(40);
        }
    }

    /**
     * Passes the routing channel id as the channelId extra; nothing happens before bind has set
     * activity.
     */
    private void openOfficeHours(View view) {
        if (activity != null) {
            Intent intent = OfficeHoursActivity.createIntent(activity);
            intent.putExtra("channelId", chatSession.getRoutingChannel());
            activity.startActivity(intent);
        }
    }

    private void resetStartBusy() {
        startBusy = false;
    }

    /**
     * Debounced like primaryClickListener but with its own startBusy flag, so a start tap and a
     * primary tap do not block each other. Success is handled by StartRequestCallback.
     */
    private void startAcdRequest(View view) {
        if (null != actions && null != chatSession && !startBusy) {
            startBusy = true;
            handler.postDelayed(() -> resetStartBusy(), 500L);
            actions.requestChat(new StartRequestCallback(this));
        }
    }

    /**
     * The tag is cleared before performClick so that primaryClickListener takes its status-change
     * branch instead of opening the dialog again; from status 20 or 70 this sends 40.
     */
    private void onEndChatConfirmed(DialogInterface dialog, int which) {
        primaryButton.setTag(R.id.acd_status_button, null);
        primaryButton.performClick();
    }

    /**
     * From status 50 it asks for 12; from any other status it asks for 10, which updateStatus
     * shows through showOpened.
     */
    private void onRetryClicked(View view) {
        if (actions != null && chatSession != null) {
            if (chatSession.getRoutingStatus() == 50) {
                actions.setStatus(12);
            } else {
                actions.setStatus(10);
            }
        }
    }

    /**
     * Repaints the stored session with no error, and only for ACD channels whose status
     * MEPClientInternal does not treat as terminal. Before the first updateStatus, chatSession is
     * null and nothing happens.
     */
    public void refreshStatus() {
        if (chatSession != null && chatSession.isAcdChannel()) {
            if (!MEPClientInternal.isTerminalStatus((int) chatSession.getRoutingStatus())) {
                updateStatus(chatSession, false);
            }
        }
    }

    public void setRequestPending(boolean requestPending) {
        this.requestPending = requestPending;
    }

    public void register() {
        MepCoreManager.getInstance().getUserManager().getGroup().registerListener(this);
    }

    /**
     * The order of precedence is office closed, then error, then routing status; a status other
     * than 0, 10, 12, 20, 40, 50 or 70 leaves the panel as it was. session must be non-null
     * because the first log line reads it before any check, and bind must have run so the views
     * exist.
     */
    public void updateStatus(Board session, boolean error) {
        Log.d(TAG, "routing status == " + session.getRoutingStatus() + "  tmpStatus==" + lastStatus);
        // Stored first because the show methods read chatSession through isChannelClosed and the
        // routing channel.
        chatSession = session;

        officeHoursButton.setVisibility(View.GONE);
        if (ChatPresenterImpl.isOfficeClosed(chatSession)) {
            Log.d(TAG, "updateACDStatus: office closed");
            showOfficeClosed();
        } else if (error) {
            showConnectFailed();
        } else if (chatSession != null) {
            switch ((int) chatSession.getRoutingStatus()) {
                case 0:
                case 40:
                    showClosed();
                    break;
                case 10:
                    showOpened();
                    break;
                case 20:
                    showConnected();
                    break;
                case 12:
                    showOpenTimeout();
                    break;
                case 50:
                    showCloseTimeout();
                    break;
                case 70:
                    showBotInProgress();
            }
        }

        // Posted so the ellipsis check sees statusMessage laid out with its new text.
        statusMessage.post(() -> syncSecondaryButton());

        if (null != chatSession) {
            lastStatus = chatSession.getRoutingStatus();
        }

        // Each state sets a colour filter on this same drawable; dropping its alpha to 41 of 255
        // and setting it back makes that colour a faint tint behind the icon.
        Drawable background = statusIcon.getBackground();
        background.setAlpha(41);
        statusIcon.setBackground(background);
    }

    @Override
    public void onGroupUpdated() {
        // The show methods read group settings such as waiting and the no-agent message, so group
        // changes repaint the panel.
        refreshStatus();
    }

    @Override
    public void onGroupDeleted() {

    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(TAG, "errorCode={},message={}", errorCode, errorMsg);
    }

    /**
     * Removes every pending message and post: the polling loop stops, and a busy flag set less
     * than 500 ms earlier stays set until bind resets it.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Must run before updateStatus or any show method, since it fills every view field. It resets
     * the debounce flags and chatStarted, starts the polling loop with its first read 5000 ms
     * away, and adds this controller as a group listener.
     */
    public void bind(Activity activity, View view, AcdActions actions) {
        this.activity = activity;
        this.actions = actions;

        view.setVisibility(View.VISIBLE);
        statusIcon = view.findViewById(R.id.acd_status_icon);
        statusMessage = view.findViewById(R.id.acd_status_msg);
        primaryButton = view.findViewById(R.id.acd_status_button);
        secondaryButton = view.findViewById(R.id.acd_status_button_2);
        statusContent = view.findViewById(R.id.acd_status_content);
        waitButton = view.findViewById(R.id.button_wait_for_agent);
        waitButton.setOnClickListener(view1 -> openAgentFragment(view1));
        cancelButton = view.findViewById(R.id.button_cancel);
        // The lambda captures the actions parameter, not the field.
        cancelButton.setOnClickListener(view12 -> cancelRequest(actions, view12));
        primaryButton.setOnClickListener(primaryClickListener);
        secondaryButton.setOnClickListener(primaryClickListener);
        officeHoursButton = view.findViewById(R.id.btn_view_office_hours);
        officeHoursButton.setOnClickListener(view1 -> openOfficeHours(view1));
        startButton = view.findViewById(R.id.acd_start_button);
        startButton.setOnClickListener(view1 -> startAcdRequest(view1));

        startBusy = false;
        clickBusy = false;
        chatStarted = false;

        handler.sendEmptyMessageDelayed(100, 5000);
        MepCoreManager.getInstance().getUserManager().getGroup().addListener(this);
    }

    interface AcdActions {
        /** Requests a change of the channel's routing status. */
        void setStatus(long channelState);

        /**
         * The controller passes a StartRequestCallback here, whose success path requests status
         * 70.
         */
        void requestChat(ResultCallback2<Void> callback);
    }
}
