/*
 * Declares the callbacks a meet detail screen receives: a success toast (deleted or not), an error
 * dialog, the participant list, closing, and an updated meet with its info.
 */
package app.meet3;

import app.feed.model.MeetInfo;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.mvp.MxView;

import java.util.List;

public interface MeetDetailListener extends MxView {
    void showSuccessToast(boolean deleted);

    void showErrorDialog();

    void setParticipants(List<BoardUserGroup> users);

    void onClose();

    void onMeetUpdated(UserBinder updatedMeet, MeetInfo updatedMeetInfo);
}
