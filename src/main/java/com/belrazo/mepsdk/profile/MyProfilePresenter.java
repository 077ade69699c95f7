/*
 * Presents the signed-in user's profile to a BinderView. It takes the user entity from the
 * MyProfileInteractorImpl singleton when constructed, shows it on attach and again whenever a
 * profile callback fires, and redraws the avatar as a QR code built from the "qrcode_url" tag.
 * setData registers feed, comment-change and ACL listeners with MepCoreManager, and onRefresh
 * starts the presence, updates-count and pending-invites child presenters; detachView removes
 * these registrations, and destroy clears the view. onDismiss logs the user out: in multi-account
 * mode it first leaves any live meeting, and otherwise it unlinks the client.
 */
package com.belrazo.mepsdk.profile;

import app.cyneza.BinderPresenter;
import app.cyneza.BinderView;
import app.cyneza.UserPresencePresenterImpl;

import invite.pending.PendingCountListener;
import invite.pending.PendingInvitesPresenter;

import common.AppEntryUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.actionitem.AppEntry;

import app.model.AccountEntity;
import app.model.Feed2;
import app.model.UserBinder;
import app.model.UserEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.binder.Tag;

import app.image.Action;
import app.image.ActionQueue;

import app.collab.AclManager;
import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.collab.SubscriptionManager;

import app.meet.client.FeatureConfig;
import app.meet.client.MEPClient;

import app.events3.Callback;

import app.task.DeviceHelper;

import contacts.ContactsListener;
import contacts.ContactsPresenter;

import modules.ModuleManager;

import files.FileUtils;

import app.feature.QrCodeFeature;


/**
 * Acts as its own listener for contacts, pending-count and tag events, so the child presenters and
 * the tag registry can call back into this object.
 */
class MyProfilePresenter implements BinderPresenter, ContactsListener, PendingCountListener,
        MyProfile.TagListener {
    /**
     * Set by attachView and cleared by destroy. The listeners read this field when they fire
     * rather than capturing it, so their null checks turn late callbacks into no-ops.
     */
    private BinderView view;
    /**
     * Created anew in setData and kept so that detachView can remove the same instance from the
     * comment repository.
     */
    private FeedListener feedListener;
    /**
     * Kept so that detachView can unregister the ACL listener that setData added to the board
     * manager.
     */
    private StateListener stateListener;
    /**
     * Registered with the interactor in the constructor and removed in detachView. Each of the
     * three events re-shows the same profile entity instead of fetching a new one.
     */
    private final MyProfile.ProfileCallback profileListener = new MyProfile.EmptyProfileCallback() {

        @Override
        public void onUserOrgUpdated() {
            if (view != null) {
                view.showBinder(profile);
            }
        }

        @Override
        public void onProfileRefreshed() {
            if (view != null) {
                view.showBinder(profile);
            }
        }

        @Override
        public void onUserLoading() {
            if (view != null) {
                view.showBinder(profile);
            }
        }

    };

    /**
     * Read once from the interactor's getPermissions; the field is final, so every refresh
     * re-shows this instance.
     */
    private final UserEntity profile;
    private final MyProfile sessionManager;
    /**
     * Org manager from MepCoreManager, used for the one-off presence query and for the ongoing
     * presence listener.
     */
    private final PresenceManager feedManager;
    /**
     * Added in attachView only when user presence is enabled, but removed in detachView in every
     * case. Each change is shown with the interactor's current getPermissions entity rather than
     * the cached profile field.
     */
    private final PresenceManager.PresenceListener subscriptionListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceChanged(PresenceInteractor.PresenceData presence) {
            if (view != null) {
                view.showPresence(presence, sessionManager.getPermissions());
            }
        }
    };
    /**
     * Child presenters. Presence is attached to this presenter's view in onRefresh; the other two
     * receive this object as their data and a null view. All three are detached and destroyed
     * together with this presenter.
     */
    private final UserPresencePresenterImpl presencePresenter;
    private final UpdatesCountPresenter contactPresenter;
    private final PendingInvitesPresenter feedPresenter;

    /**
     * Lets the post-meeting logout run on the main thread, whatever thread the meet callback
     * arrives on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()); // main looper.

    /**
     * profile must be read before UserPresencePresenterImpl is built around it, and the profile
     * callback is registered only after all fields are set.
     */
    MyProfilePresenter() {
        feedManager = MepCoreManager.getInstance().getOrgManager();
        sessionManager = MyProfileInteractorImpl.getInstance();
        profile = sessionManager.getPermissions();
        presencePresenter = new UserPresencePresenterImpl(profile);
        sessionManager.addProfileCallback(profileListener);

        contactPresenter = new UpdatesCountPresenter();
        feedPresenter = new PendingInvitesPresenter();
    }

    /**
     * Install callback for the QR module. Only the INSTALLED state triggers another refresh, which
     * then finds the module and draws the code; other states are only logged.
     */
    private void onModuleStateChanged(ModuleManager.InstallStatus state) {
        Log.i("MyProfile", "onInstallStateUpdated: module={}, state={}",
                "QRScanner",
                state);
        if (state == ModuleManager.InstallStatus.INSTALLED) {
            refreshQrCode();
        }
    }

    /**
     * With no "qrcode_url" tag the avatar is cleared. With the tag present but no QrCodeFeature
     * loaded, the method requests the "QRScanner" install and returns, relying on
     * onModuleStateChanged to call it again. If there is neither an install manager nor a module,
     * nothing is shown.
     */
    private void refreshQrCode() {
        Tag qrCodeTag = null;
        List<Tag> userTags = MyProfileInteractorImpl.getInstance().getTags();
        for (Tag tag : userTags) {
            // The break means only the first matching tag is used; later duplicates are ignored.
            if ("qrcode_url".equals(tag.getKey())) {
                qrCodeTag = tag;
                break;
            }
        }

        if (qrCodeTag != null) {
            QrCodeFeature qrCodeScanner = ModuleManager.getModule(QrCodeFeature.class);
            if (ModuleManager.getInstallManager() != null && qrCodeScanner == null) {
                // if feature is not installed, try install it.
                ModuleManager.getInstallManager().installModule("QRScanner",
                        this::onModuleStateChanged);
                return;
            }

            if (view != null && qrCodeScanner != null) {
                // The tag's value is what gets encoded. The view is re-checked because this path
                // can run from the install callback long after the first request.
                view.showAvatar(qrCodeScanner.generateQrCode(qrCodeTag.getValue(), 600), true);
            }
        } else {
            if (view != null) {
                view.showAvatar(null, false);
            }
        }
    }

    @Override
    public UserEntity getBinder() {
        return profile;
    }

    /**
     * Any tag change, whether added, updated or removed, redraws the avatar, since any of them may
     * affect the "qrcode_url" tag.
     */
    @Override
    public void onTagUpdated(Tag tag) {
        refreshQrCode();
    }

    /**
     * Shows the profile and the QR avatar immediately, then subscribes to tag changes. When
     * presence is enabled, it runs a one-off query for the current state and also subscribes to
     * later changes.
     */
    @Override
    public void attachView(BinderView view) {
        this.view = view;
        this.view.showBinder(profile);
        refreshQrCode();
        MyProfileInteractorImpl.getInstance().addTagListener(this);

        if (FeatureConfig.isUserPresenceEnabled()) {
            feedManager.queryPresence(profile, new ResultCallback2<PresenceInteractor.PresenceData>() {
                @Override
                public void onResult(PresenceInteractor.PresenceData presence) {
                    // The query result can arrive after detach or destroy, so the view is checked
                    // again here.
                    if (MyProfilePresenter.this.view != null) {
                        // Unlike the presence listener, the query result is shown with the cached
                        // profile entity.
                        MyProfilePresenter.this.view.showPresence(presence, profile);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("MyProfile", "query errorCode={}, message={}", errorCode, errorMsg);
                }
            });
            feedManager.addPresenceListener(subscriptionListener);
        }
    }

    /**
     * Undoes the registrations made by the constructor, attachView and setData, and detaches the
     * child presenters. The view field stays set until destroy.
     */
    @Override
    public void detachView() {
        sessionManager.removeProfileCallback(profileListener);
        MyProfileInteractorImpl.getInstance().removeTagListener(this);
        presencePresenter.detachView();

        // The same FeedListener was registered under two interfaces, so it must be removed from
        // both.
        MepCoreManager.getInstance().getCommentRepository().removeListener((SubscriptionManager.FeedListener) feedListener);
        MepCoreManager.getInstance().getCommentRepository().removeChangeListener(feedListener);
        MepCoreManager.getInstance().getBoardManager().removeAclListener(stateListener);

        contactPresenter.detachView();
        feedPresenter.detachView();

        feedManager.removePresenceListener(subscriptionListener);
    }

    @Override
    public void onTagAdded(Tag tag) {
        refreshQrCode();
    }

    /**
     * Clears view first so that late callbacks become no-ops, then destroys the child presenters.
     * Listener removal is left to detachView.
     */
    @Override
    public void destroy() {
        view = null;
        presencePresenter.destroy();
        contactPresenter.destroy();
        feedPresenter.destroy();
    }

    @Override
    public void onTagRemoved(Tag tag) {
        refreshQrCode();
    }

    /**
     * Called back by collaborators such as the child presenters; it is forwarded to the view only
     * while a view is attached.
     */
    @Override
    public void onError(int resId) {
        if (view != null) {
            view.showErrorResId(resId);
        }
    }

    @Override
    public void onCountChanged(int count) {
        if (view != null) {
            view.showMessageResId(count);
        }
    }

    /**
     * Intended to run once per attach, because only the latest listener instances are stored for
     * detachView to remove.
     */
    @Override
    public void setData(Void aVoid) {
        presencePresenter.setData(aVoid);

        feedListener = new FeedListener();
        MepCoreManager.getInstance().getCommentRepository().addListener((SubscriptionManager.FeedListener) feedListener);
        MepCoreManager.getInstance().getCommentRepository().addChangeListener(feedListener);

        stateListener = new StateListener();
        MepCoreManager.getInstance().getBoardManager().addAclListener(stateListener);
    }

    /**
     * A single object serves both the repository's feed callbacks and its UserBinder change
     * callbacks, and routes each to a different view method.
     */
    private class FeedListener implements ChangeListener<UserBinder>, SubscriptionManager.FeedListener {

        @Override
        public void onFeedsAdded(List<Feed2> feeds) {
            if (view != null) {
                view.showTeams(feeds);
            }
        }

        /**
         * Flattens each removed feed into app entries and shows them as clients. Sorting happens
         * per feed, not across feeds, and empty entry lists are skipped. A null argument does
         * nothing, while an empty list shows an empty list.
         */
        @Override
        public void onFeedsRemoved(List<Feed2> feeds) {
            if (feeds != null) {
                List<AppEntry> entries = new ArrayList<>();
                for (Feed2 feed : feeds) {
                    List<AppEntry> entryList = AppEntryUtils.toAppEntries(feed);
                    AppEntryUtils.sortAppEntries(entryList);
                    if (entryList != null && !entryList.isEmpty()) {
                        entries.addAll(entryList);
                    }
                }
                if (view != null) {
                    view.showClients(entries);
                }
            }
        }

        /**
         * Does the same flattening as onFeedsRemoved but without sorting, and shows the result
         * through showContacts2.
         */
        @Override
        public void onFeedsUpdated(List<Feed2> feeds) {
            if (feeds != null) {
                List<AppEntry> entries = new ArrayList<>();
                for (Feed2 feed : feeds) {
                    List<AppEntry> entryList = AppEntryUtils.toAppEntries(feed);
                    if (entryList != null && !entryList.isEmpty()) {
                        entries.addAll(entryList);
                    }
                }
                if (view != null) {
                    view.showContacts2(entries);
                }
            }
        }

        /**
         * Fetches entries for each created binder separately, so showClients is called once per
         * binder result rather than once for the whole batch.
         */
        @Override
        public void onItemsCreated(Collection<UserBinder> clients) {
            if (clients != null) {
                for (UserBinder client : clients) {
                    AppEntryUtils.fetchFeedsFor(client,
                            new ResultCallback2<List<AppEntry>>() {
                                @Override
                                public void onResult(List<AppEntry> entries) {
                                    if (view != null) {
                                        view.showClients(entries);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e("MyProfile",
                                            "fetchSubscriptionFeeds "
                                                    + "errorCode={}, message={}",
                                            errorCode, message);
                                }
                            });
                }
            }
        }

        /**
         * Updates are ignored; only creation and deletion reach the view.
         */
        @Override
        public void onItemsUpdated(Collection<UserBinder> entities) {
        }

        /**
         * Passes the deleted binders to showMembers unchanged.
         */
        @Override
        public void onItemsDeleted(Collection<UserBinder> clients) {
            if (view != null) {
                view.showMembers(clients);
            }
        }
    }

    private class StateListener implements AclManager.AclListener {

        @Override
        public void onChanged() {
            // Reads the current view field when the ACL change fires, not the view present at
            // registration.
            AppEntryUtils.refreshOrgView(view);
        }
    }

    /**
     * Refreshes the org view, attaches the presence presenter to this view, and starts both count
     * presenters with this object as their data and no view of their own.
     */
    @Override
    public void onRefresh() {
        AppEntryUtils.refreshOrgView(view);

        presencePresenter.attachView(view);

        contactPresenter.setData(this);
        contactPresenter.attachView(null);

        feedPresenter.setData(this);
        feedPresenter.attachView(null);
    }

    /**
     * In multi-account mode, an in-progress meeting is left first, and logout follows whether
     * leaving succeeds or fails. Otherwise the client is unlinked, and the progress indicator is
     * hidden on either outcome.
     */
    @Override
    public void onDismiss() {
        if (view != null) {
            view.ensureFloatView();
        }

        if (DeviceHelper.isMultiAccountMode()) {
            if (LiveMeetManager.isMeetInProgress()) {
                Log.i("MyProfile", "logout: exists in-progress meeting, will end it.");
                LiveMeetManager.getInstance().leaveMeet2(new MeetCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Posted to the main handler so that logout and its view calls run
                                // on the main thread.
                                mainHandler.post(() -> {
                                            logout();
                                        }
                                );
                            }

                            @Override
                            public void onError(MeetError errorCode) {
                                mainHandler.post(() -> {
                                            logout();
                                        }
                                );
                            }
                        }

                );
            } else {
                Log.i("MyProfile", "logout: log out directly.");
                logout();
            }
        } else {
            MEPClient.unlink(new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.showProgress();
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

            });
        }

    }

    /**
     * Logs out the current account. When no account remains, the app cache directory is cleared
     * and a logged-out snackbar is shown; when another account takes over, only the snackbar is
     * shown. Both UI steps are queued as Actions that receive an Activity, and they are queued
     * only if a view is still attached.
     */
    private void logout() {
        Log.d("MyProfile", "logoutForM0: ");
        AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountSwitchListener() {

                    // Nothing is shown when an account other than the current one is removed.
                    @Override
                    public void onOtherAccountDeleted(AccountEntity oldAccount) {

                    }

                    @Override
                    public void onNoAccountLeft(final AccountEntity oldAccount) {
                        if (view != null) {
                            view.showProgress();
                            view.hideProgress();

                            ActionQueue.getInstance().enqueue(new Action() {
                                @Override
                                public void run(Activity activity) {
                                    FileUtils.clearDirectory(activity.getCacheDir());
                                    AccountManager.getInstance().showLoggedOutSnackbar(activity,
                                            oldAccount);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoggedOut(final AccountEntity oldAccount, AccountEntity newAccount) {
                        if (view != null) {
                            view.showProgress();
                            view.hideProgress();
                            view.hideProgress();

                            ActionQueue.getInstance().enqueue(new Action() {
                                @Override
                                public void run(Activity activity) {
                                    AccountManager.getInstance().showLoggedOutSnackbar(activity,
                                            oldAccount);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                }
        );
    }

}
