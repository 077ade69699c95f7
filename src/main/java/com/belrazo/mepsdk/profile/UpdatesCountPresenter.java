package com.belrazo.mepsdk.profile;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.collab.MepCoreManager;
import app.collab.RepositoryListener;
import app.collab.UserNotificationManager;
import app.model.UserNotification;
import app.mvp.MxView;
import app.mvp.Presenter;

import contacts.ContactsListener;

import notifications.NotificationsPresenter2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the profile's new updates: the notifications that the updates list
 * (notifications.NotificationsListFragment) shows and that were created since the user last left
 * that list (the user's notification_accessed_time, which NotificationsPresenter2 updates; the
 * count follows when the user's properties are refreshed). The count goes to the listener given in
 * setData on every change; MyProfilePresenter attaches it with no view.
 */
class UpdatesCountPresenter implements Presenter<MxView, ContactsListener>,
        RepositoryListener<UserNotification> {

    private final Map<String, UserNotification> notifications = new HashMap<>();
    private UserNotificationManager notificationManager;
    private ContactsListener countListener;
    private final MyProfile.ProfileCallback profileCallback = new MyProfile.EmptyProfileCallback() {
        @Override
        public void onProfileRefreshed() {
            refreshCount();
        }
    };

    @Override
    public void setData(ContactsListener listener) {
        this.countListener = listener;
        this.notificationManager = MepCoreManager.getInstance().getUserNotificationManager();
    }

    /**
     * Subscribes to the user's notifications (a first subscription reports the cached ones through
     * onItemsLoaded) and reports the count from what is known now, since the access time may have
     * changed since the last report.
     */
    @Override
    public void attachView(MxView view) {
        if (notificationManager != null) {
            notificationManager.addListener(this);
        }
        MyProfileInteractorImpl.getInstance().addProfileCallback(profileCallback);
        refreshCount();
    }

    @Override
    public void detachView() {
        if (notificationManager != null) {
            notificationManager.removeListener(this);
        }
        MyProfileInteractorImpl.getInstance().removeProfileCallback(profileCallback);
    }

    @Override
    public void destroy() {
        detachView();
        notifications.clear();
        countListener = null;
    }

    @Override
    public void onItemsLoaded(Collection<UserNotification> items) {
        notifications.clear();
        put(items);
        refreshCount();
    }

    @Override
    public void onItemsCreated(Collection<UserNotification> items) {
        put(items);
        refreshCount();
    }

    @Override
    public void onItemsUpdated(Collection<UserNotification> items) {
        put(items);
        refreshCount();
    }

    @Override
    public void onItemsDeleted(Collection<UserNotification> items) {
        if (items != null) {
            for (UserNotification item : items) {
                notifications.remove(item.getId());
            }
        }
        refreshCount();
    }

    private void put(Collection<UserNotification> items) {
        if (items != null) {
            for (UserNotification item : items) {
                notifications.put(item.getId(), item);
            }
        }
    }

    private void refreshCount() {
        if (countListener == null) {
            return;
        }
        long accessedTime = MyProfileInteractorImpl.getInstance().getPermissions().getNotificationAccessedTime();
        int count = 0;
        for (UserNotification notification : notifications.values()) {
            if (NotificationsPresenter2.NotificationFilter.isSupportedType(notification)
                    && notification.getCreatedTime() >= accessedTime) {
                count++;
            }
        }
        countListener.onError(count);
    }
}
