/*
 * View callbacks for the meeting info screen, built on FlowView. The progress pair are default
 * methods that forward to FlowView's floating-view calls, so implementers get them without
 * overriding.
 */
package app.meet3;

import app.action.FlowView;
import app.model.BoardUserGroup;
import app.model.KeyValueItem;
import app.model.Resource;
import app.model.User;

import java.util.List;

public interface MeetingInfoView extends FlowView {
    void setRestartable(boolean restartable);

    void refreshDetails();

    void showErrorCode(int errorCode, String errorMessage);

    void showShareLinkNotReady();

    void showMeetDeleted();

    void showRecordings(List<Resource> resource, boolean isExceedsMax);

    void showCreator(BoardUserGroup item);

    void setTeamMembers(List<User> members);

    void copyMeetLink(List<KeyValueItem> files);

    void shareLink(String msg);

    void showCopied();

    void showCopying();

    /** A request of the screen is running: MxView's progress indicator. */
    default void showProgress() {
        ensureFloatView();
    }

    /**
     * Counterpart of showProgress, hiding the floating view through FlowView.
     */
    default void hideProgress() {
        hideFloatingView();
    }
}
