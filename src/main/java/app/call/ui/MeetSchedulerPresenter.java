/*
 * Presenter contract for the schedule form; AbsScheduleMeetFragment supplies the start time as its
 * Long data.
 */
package app.call.ui;

import app.mvp.Presenter;

import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;

import app.model.BoardUserGroup;
import app.model.UserBinder;

import java.util.List;

public interface MeetSchedulerPresenter extends Presenter<ScheduleView2, Long> {
    boolean isValid();

    void scheduleMeet(MeetInfo meetInfo, List<ContactInfo<?>> contacts, UserBinder userBinder, List<BoardUserGroup> members);
}
