package app.call.ui;

import app.mvp.Presenter;

import app.model.UserBinder;

import java.util.Date;

import flow.Invitees;

/**
 * Presenter for the schedule list, covering loading and paging meets and acting on a selected
 * meet.
 */
public interface SchedulePresenter extends Presenter<ScheduleView, Void> {
    void joinMeet(UserBinder userBinder);

    void startMeet(UserBinder userBinder, boolean z);

    void inviteToMeet(UserBinder userBinder, Invitees invitees);

    boolean hasMore();

    void loadMeets(boolean z);

    void deleteMeet(UserBinder userBinder);

    void clearSelection();

    void loadMore();

    long getDurationMillis();

    void getTitle();

    Date getStartDate();

    void selectDate(Date date);

    void refresh();
}
