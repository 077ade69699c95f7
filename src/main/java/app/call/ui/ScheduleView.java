package app.call.ui;

import app.model.UserBinder;

import java.util.Date;
import java.util.List;

import app.feed.model.ExpiringFlag;
import app.feed.model.ScheduleInfo;

import app.mvp.MxView;

import flow.Invitees;

/**
 * View callbacks for the schedule list: schedules, flags, invitees and meet changes.
 */
public interface ScheduleView extends MxView {
    void showTitle(String str);

    void showSchedules(List<ScheduleInfo> list, int i);

    void showError(String str);

    void notifyListChanged();

    void appendSchedules(List<ScheduleInfo> list, int i);

    void onMeetsAdded(List<UserBinder> list);

    void onMeetsDeleted(List<UserBinder> list);

    void showInvitees(Invitees invitees);

    void showSelectedDate(Date date);

    void showFlags(List<ExpiringFlag> list, int i);

    void appendFlags(List<ExpiringFlag> list, int i);

    void hideLoading();

    void onMeetUpdated(UserBinder userBinder);

    void showEmpty();

    void showLoading();

    void showMeetDetail(UserBinder userBinder);

    void showMeetList(List<UserBinder> list);
}
