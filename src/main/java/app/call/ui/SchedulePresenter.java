/*
 * Presenter contract for the scheduled-meetings list, driving a ScheduleView. It covers first-page
 * and previous-page loading, the refresh timer, starting, updating, saving and removing a meet,
 * the title, the duration, and the selected date.
 */
package app.call.ui;

import app.mvp.Presenter;

import app.model.UserBinder;

import java.util.Date;

import flow.Invitees;

public interface SchedulePresenter extends Presenter<ScheduleView, Void> {
    void initialize(Void data);

    void loadFirstPage();

    void loadMeets(boolean isFirst);

    void loadPreviousMeets(boolean isFirst);

    boolean isSyncing();

    void stopRefreshTimer();

    void startScheduledMeet3(UserBinder meet, boolean isRestart);

    void updateMeetInfo(UserBinder meet);

    void saveMeetDetails(UserBinder meet, Invitees invitees);

    void removeMeet(UserBinder meet);

    void clearSelection();

    long getDurationMillis();

    void getTitle();

    Date getStartDate();

    void setSelectedDate(Date date);
}
