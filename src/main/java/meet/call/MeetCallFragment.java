/*
 * Call screen on top of AbsMeetFragment that takes the current call from CallStateManager at
 * creation, builds a LiveMeetPresenter for it and attaches the presenter once the view exists.
 * handleCallState maps each terminal CallState to a status text and a finish, starts ringback
 * while an outgoing call to a valid peer has no state yet, and stops it on CONNECTED.
 * updateCallDuration shows time since connectedTime while the call is CONNECTED and queues message
 * 1004 one second later; onResume reloads connectedTime from LiveMeetManager and queues the first
 * such message.
 */
package meet.call;

import app.call.CallHost;

import app.controller.CallController;

import app.call3.CallState;
import app.core2.ApplicationDelegate;
import app.image.FragmentUtil;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

import meet.config.MeetFeatureConfig;

import app.peer.Peer;

public class MeetCallFragment extends AbsMeetFragment {

    private final static String TAG = "a";
    private CallHost callInfo;

    /**
     * Reads the "call_peer_user" parcelable, or null without arguments; onCreate uses it when the
     * call itself has no peer.
     */
    private Peer getCallPeer() {
        if (getArguments() == null)
            return null;
        return (Peer) super.getArguments().getParcelable("call_peer_user");
    }

    /**
     * True only when a call is registered and its state is CONNECTED.
     */
    private boolean isMeetConnected() {
        CallController call = CallStateManager.getInstance().getCall();
        return call != null && call.getState() == CallState.CONNECTED;
    }

    @Override
    protected void onMeetReleased() {
        // The screen is closed only if LiveMeetManager reports no active call.
        if (!LiveMeetManager.getInstance().hasActiveCall()) {
            super.closeMeet();
        }
    }

    @Override
    protected void updateCallDuration() {
        if (isCallViewAttached()) {
            // Needs both a start time and CONNECTED; example: connectedTime 65,000 ms ago gives 65
            // seconds, shown as "01:05". Otherwise the status text replaces the duration.
            if (connectedTime > 0 && isMeetConnected()) {
                durationView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTime) / DateUtils.SECOND_IN_MILLIS));
                durationView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.GONE);
            } else {
                durationView.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
            }
        } else if (secondaryBadgeView != null) {
            // Without the call view, the elapsed time goes to the secondary badge instead.
            if (connectedTime > 0 && isMeetConnected()) {
                secondaryBadgeView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTime) / DateUtils.SECOND_IN_MILLIS));
                secondaryBadgeView.setVisibility(View.VISIBLE);
            } else {
                secondaryBadgeView.setVisibility(View.GONE);
            }
        }

        // Queues the next message 1004 one second ahead, so the display is refreshed about once a
        // second.
        if (uiHandler != null) {
            Message delayMsg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(delayMsg, DateUtils.SECOND_IN_MILLIS);
        }
    }

    @Override
    protected void handleCallState(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);
        // States arriving with no activity or no call view are dropped, not kept for later.
        if (getAttachedActivity() == null || !isCallViewAttached())
            return;

        Peer peer;
        // Needs callInfo from onCreate and a valid owner; the short circuit means the owner is
        // only read when callInfo is non-null.
        boolean hasCallPeer = callInfo != null && (peer = callInfo.getOwner()) != null && peer.isValid();

        // A null state skips the switch but still reaches the ringback block below.
        if (state != null) {
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
            }

            switch (state) {
                case INITIALIZED:
                    break;
                case CANCELED:
                    if (statusView != null) statusView.setText(R.string.UC_Call_canceled);
                    finishWithDelay(0, 2000L);
                    break;
                case ENDED:
                    // Zeroing connectedTime makes updateCallDuration hide the duration from then
                    // on.
                    connectedTime = 0;
                    if (statusView != null) statusView.setText(R.string.UC_Call_ended);
                    finishWithDelay(0, 2000L);
                    break;
                case DECLINED:
                    // Unlike the other end states, DECLINED sets the text but does not finish the
                    // screen.
                    connectedTime = 0;
                    if (statusView != null) statusView.setText(R.string.Call_declined);
                    break;
                case FAILED:
                    if (statusView != null) statusView.setText(R.string.Call_failed);
                    // With a valid owner the finish waits for the alert's button and uses no
                    // delay; otherwise it uses the same 2000 ms as CANCELED and ENDED.
                    if (hasCallPeer) {
                        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Unable_to_make_the_call_Please_try_again_later),
                                new MXAlertDialog.AlertListener() {
                                    @Override
                                    public void onButtonClicked() {
                                        finishWithDelay(0, 0L);
                                    }
                                });
                    } else {
                        finishWithDelay(0, 2000L);
                    }
                    break;
                case NO_ANSWER:
                    if (statusView != null) statusView.setText(R.string.No_Response);
                    // If files are pending to save and sharing was requested, only the ringback
                    // stops and the screen stays open.
                    if (LiveMeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isSharingRequested()) {
                        stopRingback();
                    } else {
                        finishWithDelay(0, 2000L);
                    }
                    break;
                default:
                    // All other states, CONNECTED among them, are handled by the base class first.
                    super.handleCallState(state);
                    break;
            }
        }

        boolean connected = state == CallState.CONNECTED;

        if (hasCallPeer) {
            // A null state with a valid peer means the outgoing call has not reported yet, so
            // "Calling" is shown and ringback starts.
            if (state == null) {
                statusView.setText(R.string.Calling_);
                startRingback();
            }
            // Runs after the switch, so on CONNECTED the base class has handled the state before
            // ringback stops.
            if (connected) {
                stopRingback();
                dismissSnackbar();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves callInfo and meetController unset; onResume and onViewCreated
        // check them for null.
        if (!ApplicationDelegate.isInitialized()) {
            return;
        }
        CallController call = CallStateManager.getInstance().getCall();
        // With no current call, callInfo stays null and the presenter is built with a null call.
        if (call != null) {
            callInfo = call.getHost();
            // Prefers the call's own peer and falls back to the peer passed in the arguments.
            this.pendingCallback = call.getPeer();
            if (this.pendingCallback == null) {
                this.pendingCallback = getCallPeer();
            }
        }
        meetController = new LiveMeetPresenter(call);
        meetController.onPresenterCreated(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Only when a call was present at creation is connectedTime refreshed and the one-second
        // loop started.
        if (uiHandler != null && callInfo != null) {
            connectedTime = LiveMeetManager.getInstance().getVideoStartTime();
            Message delayMsg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(delayMsg, DateUtils.SECOND_IN_MILLIS);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<MeetParticipant> rosters = LiveMeetManager.getInstance().getAllRosters();
        // More than two roster entries, or no active call, shows the control panel; otherwise the
        // call view is built unless meet_control_container already holds a fragment.
        if ((rosters != null && rosters.size() > 2) || !LiveMeetManager.getInstance().hasActiveCall()) {
            super.showMeetControlPanel();
        } else if (FragmentUtil.findFragmentById(super.getChildFragmentManagerOrCreate(), R.id.meet_control_container) == null) {
            initCallView();
        }

        if (meetController != null) {
            // Attached only now, so the presenter finds the view already created.
            meetController.attachView(this);
        }
    }

    @Override
    public void showMeetControlPanel() {
        super.showMeetControlPanel();
        // Switching to the control panel also silences the ringback.
        stopRingback();
    }

}
