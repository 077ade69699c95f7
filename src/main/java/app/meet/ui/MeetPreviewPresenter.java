package app.meet.ui;

import app.mvp.Presenter;

import app.model.UserBinder;

public interface MeetPreviewPresenter extends Presenter<MeetPreviewView, UserBinder> {
    /**
     * A null autoMute means audio is not allowed, so VoIP is not joined automatically; otherwise it
     * is the auto-mute-on-entry flag, not "audio enabled".
     */
    void joinMeetWithCredentials(String email, String userName, String password, String sessionCode, Boolean autoMute, boolean videoOn);

    /**
     * Uses the session key of the bound UserBinder; does nothing if a meet is already in progress
     * or the key is empty.
     */
    void joinScheduledMeet(Boolean autoMute, boolean videoOn);

    /**
     * Chosen instead of joinScheduledMeet when the UserBinder has its call flag set.
     */
    void joinAudioCall(Boolean autoMute, boolean videoOn);

    void setAutoMute(boolean autoMute);

    boolean isAutoMute();

    void setSessionCode(String sessionCode);
}
