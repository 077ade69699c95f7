package app.meet3;

import app.action.FlowView;
import app.model.BoardUserGroup;
import app.model.KeyValueItem;
import app.model.Resource;
import app.model.User;

import java.util.List;

/**
 * View the meeting detail screen drives. Several methods carry numeric suffixes and overlap in
 * name. Each one is distinct, so keep them separate.
 */
public interface MeetingInfoView extends FlowView {
    void setRecurring(boolean isRecurring);

    void dismiss();

    void showErrorCode(int errorCode, String errorMessage);

    void closeView();

    void finish2();

    /**
     * isExceedsMax marks whether the attendee list goes past the allowed maximum.
     */
    void showAttendees(List<Resource> resource, boolean isExceedsMax);

    void showMember(BoardUserGroup item);

    void setTeamMembers(List<User> members);

    void showFiles(List<KeyValueItem> files);

    void showError3(String msg);

    void hideLoading2();

    void refreshView();

    /** A request of the screen is running: MxView's progress indicator. */
    default void showProgress() {
        ensureFloatView();
    }

    default void hideProgress() {
        hideFloatingView();
    }
}
