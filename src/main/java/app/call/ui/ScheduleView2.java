package app.call.ui;

import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;
import app.mvp.MxView;

import java.util.List;

/**
 * View of the meet scheduling editor, driven by a {@link MeetSchedulerPresenter}.
 */
public interface ScheduleView2 extends MxView {
    void loadMeetInfo(MeetInfo meetInfo, String source);

    void onMembersLoaded(List<ContactInfo<?>> members);

    void onScheduleSuccess();

    /**
     * Code 413, 130 and 120 get their own handling; any other code shows the message.
     */
    void onError9(int errorCode, String message);

    void onClose();
}
