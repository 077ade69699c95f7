/*
 * Pauses the live meeting's VoIP audio while a phone call is active and brings it back afterward.
 * Incoming and outgoing call starts both lead to onCallStarted, which saves and leaves VoIP and
 * saves the meet flags. Call ends and missed calls lead to onCallEnded, which restores both. The
 * static isVoipLeft flag pairs the two, so a restore happens only after a matching leave, and
 * nothing happens when no LiveMeetManager instance exists.
 */
package com.belrazo.binder.ui.meet.misc;

import mvp.ClientCore;

import android.content.Context;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.Date;

public class CallReceiver extends ClientCore {
    private static final String TAG = CallReceiver.class.getSimpleName();

    /**
     * Set only when VoIP was actually left and cleared on restore; static, so every instance of
     * this class sees the same value.
     */
    private static boolean isVoipLeft = false;

    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {
        onCallStarted();
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Log.i(TAG, "onIncomingCallEnded");
        onCallEnded();
    }

    @Override
    protected void onIncomingCallStarted(Context context, String number, Date start) {
        onCallStarted();
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        Log.i(TAG, "onOutgoingCallEnded");
        onCallEnded();
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        Log.i(TAG, "onMissedCall");
        onCallEnded();
    }

    private void onCallStarted() {
        Log.i(TAG, "callStarted");

        if(LiveMeetManager.getInstance() != null) {
            isVoipLeft = true;
            LiveMeetManager.logToSession("CallReceiver callStarted");
            LiveMeetManager.getInstance().saveAndLeaveVoip();
            LiveMeetManager.getInstance().saveMeetFlags();
        }
    }

    private void onCallEnded() {
        Log.i(TAG, "callEnded: isVoipLeft={}", isVoipLeft);
        if(LiveMeetManager.getInstance() != null && isVoipLeft) {
            isVoipLeft = false;
            LiveMeetManager.logToSession("CallReceiver callEnded");
            LiveMeetManager.getInstance().restoreVoip();
            LiveMeetManager.getInstance().restoreMeetFlags();
        }
    }
}
