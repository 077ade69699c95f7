/*
 * View contract for the scheduled-meetings list. It covers loading, retry and empty states, and
 * meets and day markers either loaded at a position or inserted at one. It also covers date
 * selection, item changes and removals, showing invitees or a meet's details, and opening a meet
 * by session key or an audio call.
 */
package app.call.ui;

import app.model.UserBinder;

import java.util.Date;
import java.util.List;

import app.feed.model.ExpiringFlag;
import app.feed.model.ScheduleInfo;

import app.mvp.MxView;

import flow.Invitees;

public interface ScheduleView extends MxView {
    void showTitle(String title);

    void showLoading();

    void hideLoading();

    void showRetry();

    void showEmpty();

    void onMeetsLoaded(List<ScheduleInfo> meets, int position);

    void onMeetsInserted(List<ScheduleInfo> meets, int insertPosition);

    void onDaysLoaded(List<ExpiringFlag> listDays, int position);

    void onDaysInserted(List<ExpiringFlag> listDays, int insertPosition);

    void onDateSelected(Date date);

    void showMeetList(List<UserBinder> items);

    void onItemsChanged(List<UserBinder> items);

    void onItemsRemoved(List<UserBinder> items);

    void showInvitees(Invitees invitees);

    void showMeetDetail(UserBinder meet);

    void navigateToMeet(String sessionKey);

    void navigateToAudioCall(UserBinder userBinder);
}
