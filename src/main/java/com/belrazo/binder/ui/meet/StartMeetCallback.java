/*
 * Finishes the call branch of ScheduledMeetListener once the settings update returns. On success
 * it starts the meeting with the listener's filled-in config, and on either result it then
 * disconnects the binder service.
 */
package com.belrazo.binder.ui.meet;

import app.binder.ResultCallback2;

/**
 * Callback for starting the meet.
 */
class StartMeetCallback implements ResultCallback2<Void> {
    final ScheduledMeetListener scheduledListener;

    StartMeetCallback(ScheduledMeetListener scheduledListener) {
        this.scheduledListener = scheduledListener;
    }

    @Override
    public void onResult(Void aVoid) {
        scheduledListener.meetManager.startMeetInternal(
                scheduledListener.sessionConfig, null, false, scheduledListener.startCallback);
        if (scheduledListener.binderService != null) {
            scheduledListener.binderService.disconnect();
        }
    }

    @Override
    public void onError(int i, String s) {
        // On failure the meeting is not started.
        if (scheduledListener.binderService != null) {
            scheduledListener.binderService.disconnect();
        }
    }
}
