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

    void showNewItems(List<BinderEntity> channels);

    void onMeetingsCleared(Collection<UserBinder> meetings);

    void showBuckets(ActionItemBuckets buckets);

    void showChannels(List<BinderEntity> channels);

    void showFeedGroups(List<DashboardPresenter.MenuItemData> groups);

    void showUpcomingMeetings(List<UserBinder> binders);

    void onUpcomingMeetingsAdded(List<UserBinder> binders);

    void onUpcomingMeetingsRemoved(List<UserBinder> binders);

    void showConversations(List<UserBinder> binders, int start, int count);

    void showFeedItems(List<ActionItem> actionItems);

    void showRecentBinders(List<UserBinder> binders);

    void setLoading(boolean isLoading);

    void showUpdatedItems(List<BinderEntity> channels);

    void showChannelInfos(List<AppEntry> channelAppEntries);

    void onMeetingsUpdated(Collection<UserBinder> meetings);

    void onBindersAdded(List<UserBinder> binders);

    void onMeetingsDeleted(Collection<UserBinder> meetings);

    void showBinders(List<UserBinder> binders, boolean hasMore, int total);

    void showBinderEntries(List<BinderEntry> entries, int start, int count);

    void onBindersUpdated(List<UserBinder> binders);

    void showMessage(String message);

    void showProgress();

    void onMeetingsEnded(Collection<UserBinder> meetings);

    void hideProgress();

    void onBindersRemoved(List<UserBinder> binders);

    void setUnreadCounts(int todoNum, int unreadNum, int draftNum);

    void showFeedItemsAll(List<ActionItem> actionItems);

    void showError(int errorCode);

    void onLoadFinished();

    void showFeedEntries(List<Feed2> feeds);

    void showFilteredItems(List<BinderEntity> channels);

    void showChannelInfo(List<AppEntry> channelAppEntries);

    void showUserFeeds(List<ActionItem> actionItems);

    void showFeedEntriesAll(List<Feed2> feeds);
}
