/*
 * Drives the screen of a one-to-one call on top of the shared meet fragment. It takes the call
 * from the fragment arguments or, failing that, from the session held by CallManager, then builds
 * a LiveMeetPresenter over that session and attaches itself as its view once the view exists. Call
 * states arrive in handleCallState, which sets the status text, plays or stops ringback, toggles
 * the keypad and closes the screen on terminal states. Once connected, updateCallDuration posts a
 * MSG_CALL_TICK each second to refresh the elapsed time, and onResume restarts that from the
 * call's cached start time.
 */
package app.call4;

import com.belrazo.binder.ui.meet.common.AbsMeetFragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import app.call.MeetCall;
import app.call3.Call;
import app.call3.CallState;
import app.call3.CallType;
import app.core2.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

import app.image.FragmentUtil;

import app.controller.CallController;

public class CallFragment extends AbsMeetFragment {
    private static final String TAG = "f";

    private Call call;
    private String peerNumber;


    /**
     * Returns the Call parcelled under "call_item", or null when the fragment has no arguments.
     */
    private Call getCallFromArguments() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("call_item");
    }

    /**
     * Same pattern for the peer number stored under "call_peer_number".
     */
    private String getPeerNumberFromArguments() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("call_peer_number");
    }

    /**
     * True for a missing call or a UC call; handleCallState uses it to choose which states set
     * status text and whether ringback plays.
     */
    private boolean isCallInactive() {
        return call == null || call.isUcCall();
    }


    /**
     * Passes zero for both arguments of finishWithDelay; it is the callback run when the failure
     * alert closes.
     */
    private void closeCall() {
        finishWithDelay(0, 0);
    }


    @Override
    protected void onMeetReleased() {
        // A release while LiveMeetManager still reports an active call keeps the screen open.
        if (!LiveMeetManager.getInstance().hasActiveCall()) {
            super.closeMeet();
        }
    }



    @Override
    protected void updateCallDuration() {
        if (call == null) {
            Log.w(TAG, "updateCallDuration: no call object");
            return;
        }
        // The timer shows only when a connect time was recorded and the call is still CONNECTED;
        // otherwise the status line takes its place. Example: connected 125000 ms ago gives 125
        // seconds, which formatElapsedTime renders as 02:05.
        if (connectedTime > 0 && call.getStatus() == CallState.CONNECTED) {
            if (durationView != null) {
                String text = DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedTime) / DateUtils.SECOND_IN_MILLIS);
                durationView.setText(text);
                durationView.setVisibility(View.VISIBLE);
            }
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }

        } else {
            if (durationView != null) {
                durationView.setVisibility(View.GONE);
            }
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
            }
        }

        // The next tick is posted one second ahead in both branches, so ticks keep being scheduled
        // whether or not the call is connected.
        if (uiHandler != null) {
            Message message = uiHandler.obtainMessage(MSG_CALL_TICK, MSG_CALL_TICK, 0);
            uiHandler.sendMessageDelayed(message, DateUtils.SECOND_IN_MILLIS);
        }
    }

    @Override
    protected void handleCallState(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);
        // A null state skips every text change but still reaches the ringback and keypad steps
        // below, which stop ringback for an inactive call and hide the keypad.
        if (state != null) {
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
            }
            switch (state) {
                case INITIALIZED:
                    break;

                case FAILED:
                    if (statusView != null) {
                        statusView.setText(R.string.Call_failed);
                    }
                    // For a missing or UC call the user must dismiss an alert before the screen
                    // closes; any other call closes through finishWithDelay(0, 2000) instead.
                    if (isCallInactive()) {
                        final Context context = ApplicationDelegate.getContext();
                        String message = ApplicationDelegate.getString2(R.string.Unable_to_make_the_call_Please_try_again_later);
                        MXAlertDialog.showAlert(context, message, () -> closeCall());
                    } else {
                        finishWithDelay(0, 2000);
                    }
                    break;

                case DECLINED: {
                    // Busy text is shown for a missing or UC call, but only a UC call is also
                    // ended through the meet controller before closing.
                    if (statusView != null && isCallInactive()) {
                        statusView.setText(R.string.Call_busy);
                    }
                    if (call != null && call.isUcCall()) {
                        if (meetController != null) {
                            meetController.endCall();
                        }
                    }
                    finishWithDelay(0, 2000);
                    break;
                }
                case NO_ANSWER:
                    if (statusView != null && isCallInactive()) {
                        statusView.setText(R.string.No_Response);
                    }
                    finishWithDelay(0, 2000);
                    break;

                case ENDED:
                    if (statusView != null) {
                        statusView.setText(R.string.UC_Call_ended);
                    }

                    // A PHONE call is ended through the controller only when audio never joined.
                    if (call != null && call.getCallType() == CallType.PHONE) {
                        if (!audioJoined && meetController != null) {
                            meetController.endCall();
                        }
                    }
                    finishWithDelay(0, 2000);
                    break;

                case RINGING:
                    if (statusView != null && isCallInactive()) {
                        statusView.setText(R.string.Ringing);
                    }
                    break;

                case CANCELED:
                    if (statusView != null && isCallInactive()) {
                        statusView.setText(R.string.UC_Call_canceled);
                    }
                    finishWithDelay(0, 2000);
                    break;

                // CONNECTED and every other state not listed above go to the base class.
                default:
                    super.handleCallState(state);
                    break;
            }
        }

        // Ringback plays only for a missing or UC call and only while RINGING; every other state,
        // null included, stops it.
        if (isCallInactive()) {
            if (state == CallState.RINGING) {
                startRingback();
            } else {
                stopRingback();
            }
        }
        // The keypad is visible and enabled only in CONNECTED; any other state hides and disables
        // it.
        boolean enabled = (state == CallState.CONNECTED);
        if (keypadButton != null) {
            int visibility = (state == CallState.CONNECTED ? View.VISIBLE : View.GONE);
            keypadButton.setVisibility(visibility);
            keypadButton.setEnabled(enabled);
        }
    }

    @Override
    public void onMeetInfoUpdated() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When ApplicationDelegate is not initialized and the activity is not already finishing,
        // the activity is finished and the rest of setup is skipped, leaving call and
        // meetController null.
        if (!ApplicationDelegate.isInitialized() && !(requireActivity().isFinishing())) {
            requireActivity().finish();
            return;
        }

        call = getCallFromArguments();
        peerNumber = getPeerNumberFromArguments();

        Log.i(TAG, "onCreate: mCall={}", call);

        // A call passed in the arguments wins; the session's call is used only when none was
        // passed and the session is a MeetCall. The presenter is built on whatever session
        // CallManager holds, null included.
        CallController session = CallManager.getInstance().getSession();
        if (call == null && session instanceof MeetCall) {
            call = ((MeetCall) session).getCall();
        }
        (meetController = new LiveMeetPresenter(session)).onPresenterCreated(null);
    }

    @Override
    public void sendDtmf(String digits) {
        if (meetController != null) {
            meetController.sendDtmf(digits);
        }

    }

    @Override
    public void onResume() {
        // Done before super.onResume and only when both a handler and a call exist.
        if (uiHandler != null && call != null) {
            if (call.getStatus() == CallState.CONNECTED) {
                // Restarts the duration timer on resume, taking the start time from the call.
                connectedTime = call.getCachedStartTime();
                Message message = uiHandler.obtainMessage(MSG_CALL_TICK, MSG_CALL_TICK, 0);
                uiHandler.sendMessageDelayed(message, DateUtils.SECOND_IN_MILLIS);
            }
        }
        super.onResume();
    }

    @Override
    public void onSpeakerCountChanged(int joined, int participant) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<MeetParticipant> participants = LiveMeetManager.getInstance().getAllRosters();
        // More than two roster entries, or no active call, shows the full control panel; with two
        // entries and an active call, the one-to-one view is built only if the control container
        // holds no fragment yet, and the keypad starts visible and enabled.
        if ((participants != null && participants.size() > 2)
                || !LiveMeetManager.getInstance().hasActiveCall()) {

            showMeetControlPanel();
        } else if (FragmentUtil.findFragmentById(super.getChildFragmentManagerOrCreate(), R.id.meet_control_container) == null) {
            initCallView();
            keypadButton.setVisibility(View.VISIBLE);
            keypadButton.setEnabled(true);
        }

        // Attached after the views above are set up.
        if (meetController != null) {
            meetController.attachView(this);
        }

    }
}
