package meet.brief;

import app.mvp.MxView;

import com.belrazo.meetsdk.MeetRecordingEvents;

import app.model.BinderPage;
import app.model.SessionRoster;

/**
 * The view to display Live meet brief.
 */
public interface BriefView extends MxView {

    /**
     * Shows the audio state of the caller's own roster, which the presenter obtains from
     * getMyRoster().
     */
    void updateAudioState(SessionRoster roster);

    /**
     * The page may be null when nothing is being shared.
     */
    void showCurrentPage(BinderPage page);

    void setSelfSharing(boolean self);

    void setSessionTitle(String desc);

    void showMessage(int resId);

    void refreshSelfView();

    void showSingleParticipant(SessionRoster roster);

    void setChatBadge(int count);

    void setOrgId(String orgId);

    void setRecordingState(MeetRecordingEvents.RecordingStatusEnum state);
}
