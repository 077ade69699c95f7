/*
 * Callbacks through which the preview presenter reports join results, connected audio calls,
 * errors and a meet ending to the screen.
 */
package app.meet.ui;

import app.mvp.MxView;

import android.os.Bundle;

import app.call.CallHost;

public interface MeetPreviewView extends MxView {

    void showError(String errMessage);
    void showJoinError(int errCode, String errorMsg);

    void onMeetJoined(String sessionKey);

    void onAudioCallConnected(CallHost callInfo, Bundle bundle);

    void onMeetEnded();
}
