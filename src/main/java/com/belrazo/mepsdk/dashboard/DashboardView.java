/*
 * Declares the callbacks a dashboard screen must implement, added on top of the MxView,
 * ContactListView and ActionItemCallbacks contracts it extends. The methods only carry data or
 * signals: channel lists, meeting lists and collections, feed and action-item lists, paged slices,
 * badge counts, and progress, message and error notices. Nothing here fixes when the methods are
 * called or in what order.
 */
package com.belrazo.mepsdk.dashboard;

import app.cyneza.ContactListView;

import app.mvp.MxView;

import android.graphics.Bitmap;

import app.actionitem.ActionItem;
import app.actionitem.ActionItemBuckets;
import app.actionitem.ActionItemCallbacks;
import app.actionitem.AppEntry;
import app.actionitem.BinderEntry;

import app.model.BinderEntity;
import app.model.Feed2;
import app.model.UserBinder;

import java.util.Collection;
import java.util.List;

public interface DashboardView extends MxView, ContactListView, ActionItemCallbacks {
    void setUserAvatar(Bitmap avatar, boolean isLoading);

    void onChannelsAdded(List<BinderEntity> channels);

    void onMeetingsCleared(Collection<UserBinder> meetings);

    void showTransactions(ActionItemBuckets buckets);

    void showChannels(List<BinderEntity> channels);

    /**
     * Ties this contract to DashboardPresenter through that class's nested MenuItemData type.
     */
    void showFeedGroups(List<DashboardPresenter.MenuItemData> groups);

    void onMeetingsShown(List<UserBinder> binders);

    void onMeetingsAppended(List<UserBinder> binders);

    void onMeetingsUpdated(List<UserBinder> binders);

    void onMeetingsPaged(List<UserBinder> binders, int start, int count);

    void onUserFeedsFetched(List<ActionItem> actionItems);

    void onMeetingsHidden(List<UserBinder> binders);

    void setLoading(boolean isLoading);

    void onChannelsUpdated(List<BinderEntity> channels);

    void showChannelInfos(List<AppEntry> channelAppEntries);

    void onMeetingsAdded(Collection<UserBinder> meetings);

    void onMeetingsFiltered(List<UserBinder> binders);

    void onMeetingsRemovedAll(Collection<UserBinder> meetings);

    /**
     * There are two paging shapes. This one delivers UserBinder rows with a hasMore flag and a
     * total, while onItemsPaged and onMeetingsPaged deliver a start and a count.
     */
    void onItemsPage(List<UserBinder> binders, boolean hasMore, int total);

    void onItemsPaged(List<BinderEntry> entries, int start, int count);

    void onMeetingsChanged(List<UserBinder> binders);

    void showMessage(String message);

    void showProgress();

    void onMeetingsAddedAll(Collection<UserBinder> meetings);

    void hideProgress();

    void setOngoingMeetData(List<UserBinder> binders);

    /**
     * Delivers three counts in a single call, so an implementation receives them all together.
     */
    void onCountsChanged(int todoNum, int unreadNum, int draftNum);

    void showFeedItemsAll(List<ActionItem> actionItems);

    void showError(int errorCode);

    void onRefreshDone();

    void showFeedEntries(List<Feed2> feeds);

    void onChannelsRemoved(List<BinderEntity> channels);

    void showChannelInfo(List<AppEntry> channelAppEntries);

    void onUserFeedsStale(List<ActionItem> actionItems);

    void showFeedEntriesAll(List<Feed2> feeds);

    void onCallFailed();

    void refreshInbox();
}
