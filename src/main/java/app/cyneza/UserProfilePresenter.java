/*
 * Drives a user profile screen. bindUser must run first: it stores the user, creates the
 * interactors and subscribes the profile, relation, transaction and permission listeners.
 * attachView then starts several asynchronous loads: call permission, internal teams, the existing
 * chat and recent meets. Each result reaches the UI only while view is non-null. meetInfo is
 * shared state written by every chat lookup and read by startAudioCall and isStartMeetAllowed.
 * detachView undoes the subscriptions made by bindUser, and destroy drops the view so late
 * callbacks stop updating the screen.
 */
package app.cyneza;

import app.actionitem.AppEntry;
import app.api.MeetService;
import app.binder.BizGroupInteractorImpl;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.SharedBindersInteractor;
import app.binder.SharedBindersInteractorImpl;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;
import app.binder.UserTeamsInteractorImpl;
import app.collab.AclManager;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.collab.RelationManager;
import app.core.ParcelableUser;
import app.events3.Callback;
import app.livechat.MEPClientDelegate;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.model.Board;
import app.model.BizGroupMember;
import app.model.GroupRole;
import app.model.User;
import app.model.UserBinder;
import app.model.UserEntity;
import app.model.UserRelation;
import app.model.UserTeam;
import app.mvp.Presenter;
import app.update.TracerManager;
import chat.session.PrivateChatLauncher;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.quicklink.QuickLinkProviderFactory;
import com.belrazo.util.Log;
import meetings.MeetOptionsMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class UserProfilePresenter implements Presenter<UserProfileView, User>, TransactionManager.ListCallback {
    /**
     * Set by attachView and cleared only by destroy; detachView leaves it in place. It is
     * package-private so ProfileMeetCallback can reach it.
     */
    UserProfileView view;
    /**
     * Assigned in bindUser; most methods dereference it without a null check, so bindUser must
     * precede them.
     */
    User userObject;
    /**
     * Created in bindUser; detachView resets it and nulls it, so a second detach skips it.
     */
    private SharedBindersInteractor sessionHandle;
    private MyProfile userManager;
    private CallStateListener callListener;
    private RelationManager relationManager;
    /**
     * Snapshot of userManager.getPermissions() taken once in bindUser; every showUser call
     * re-displays this same object rather than re-reading it.
     */
    private UserEntity currentInfo;
    /**
     * Lists transactions with this presenter as listener; released and nulled in detachView.
     */
    private UserBindersInteractorImpl presenceTracker;
    /**
     * Stays null unless refreshRelation finds one; when set, startChat launches through it and
     * detachView unsubscribes it.
     */
    private UserRelation relation;
    /**
     * Existing chat with the profile user, or null. Each chat lookup overwrites it on success and
     * leaves it unchanged on error.
     */
    private UserBinder meetInfo;


    /**
     * User Delegate
     */
    private final MyProfile.ProfileCallback userListener = new MyProfile.ProfileCallback() {

        @Override
        public void onMeetRoomUpdated(Board board) {
        }

        @Override
        public void onEmailVerified() {
            if (view != null) {
                view.showUser(currentInfo);
            }
        }

        @Override
        public void onOrgUpToDate() {

        }

        @Override
        public void onUserLoadCompleted() {

        }

        @Override
        public void onUserLoading() {
            if (view != null) {
                view.showUser(currentInfo);
            }
        }

        @Override
        public void onUserOrgUpdated() {
            if (view != null) {
                view.showUser(currentInfo);
            }
        }

        @Override
        public void onUserUpgradeCompleted() {

        }

        @Override
        public void onUserUpgrading() {

        }

        @Override
        public void onProfileRefreshed() {

        }
    };

    /**
     * Relation delegate
     */
    private final RelationManager.RelationListener relationListener = new RelationManager.RelationListener() {

        @Override
        public void onRelationUpdated(UserRelation userRelation) {
        }

        @Override
        public void onRelationDeleted(UserRelation userRelation) {
            // A null relation is logged as an empty string so the log call never dereferences it.
            Log.i("UserProfile", "onRelationDeleted(), userRelation: {}", (userRelation == null ? "" : userRelation.toString()));
            if (view != null) {
                view.showRelationDeleted();
            }
        }
    };

    /**
     * Because this returns false, options.recording is always false in startAudioCall.
     */
    private boolean isAudioCallEnabled() {
        return false;
    }

    /**
     * Starts the call directly only when exactly one meet service type is enabled and it is
     * SERVICE_DEFAULT. For example, [SERVICE_DEFAULT] starts the call here, while
     * [SERVICE_DEFAULT, X], a single other type or an empty list go to the view's openMeet with
     * meetInfo and the user.
     */
    private void startAudioCall(String url) {
        List<String> enabledServiceTypeNames = MeetOptionsMapper.getEnabledServiceTypeNames();

        Log.d("UserProfile", "doStartAudioCall: meetServiceTypes={}", enabledServiceTypeNames);

        final boolean unsafe = enabledServiceTypeNames.size() == 1 &&
                "SERVICE_DEFAULT".equals(enabledServiceTypeNames.get(0));
        if (unsafe) {
            if (view != null) {
                view.showProgress();
            }
            AclManager the = MepCoreManager.getInstance().getBoardManager();
            MeetService.JoinOptions
                    options = new MeetService.JoinOptions();

            // videoOn is taken from the board manager's canAutoRecord, and meet may still be null
            // if the chat lookup failed.
            options.videoOn = the.canAutoRecord();
            options.meet = this.meetInfo;
            options.recording = isAudioCallEnabled();
            // ProfileMeetCallback reports the outcome back to this presenter's view and hides the
            // progress shown above.
            LiveMeetManager.getInstance().startAudioCall(url, new ParcelableUser(this.userObject), options, new ProfileMeetCallback(this));
        } else {
            if (view != null) {
                view.openMeet(meetInfo,this.userObject);
            }
        }
    }

    /**
     * True only when the signed-in user is not a client user and the profile user is of unknown
     * type; a null userObject gives false.
     */
    private boolean isInternalTeamEnabled() {
        return !MyProfileInteractorImpl.getInstance().getPermissions().isClientUser()
                && (userObject != null && userObject.isUnknownType());
    }

    /**
     * A relation is looked up only when the signed-in user's unknown-type flag differs from the
     * profile user's. When one is found, relationListener is subscribed so deletions reach the
     * view. Otherwise relation keeps its previous value.
     */
    private void refreshRelation() {
        if (userManager.getPermissions().isUnknownType() != userObject.isUnknownType()) {
            relation = MepCoreManager.getInstance().getChatManager().findRelation(userObject.getUserId());
            if (relation != null) {
                relationManager.subscribeRelation(relation, relationListener);
            }
        }
    }

    /**
     * Queries the activity manager for an existing chat with userObject, using a permission mask
     * derived from that user; the result or error goes straight to callback.
     */
    private void loadChatInfo(ResultCallback2<UserBinder> callback) {
        MepCoreManager.getInstance().getActivityManager().queryExistingChat(this.userObject.getUserId(),
                ConversationManager.getPermissionMask(userObject), callback);
    }

    /**
     * Calls are enabled only when archived channels load as a non-empty collection. A null or
     * empty result, or an error, disables them.
     */
    private void loadCallPermission() {
        UserTeamsInteractorImpl userTeamsInteractor = new UserTeamsInteractorImpl();
        userTeamsInteractor.loadArchivedChannels(new ResultCallback2<Collection<UserTeam>>() {
            @Override
            public void onResult(Collection<UserTeam> result) {
                if (view != null) {
                    view.setCallEnabled(result != null && !result.isEmpty());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.setCallEnabled(false);
                }
            }
        });
    }

    private void refreshView() {
        if (view != null) {
            view.showUser(currentInfo);
        }
    }

    /**
     * Needs the board manager's canRename and a profile user without social login; userObject must
     * be bound.
     */
    public boolean isMeetEnabled() {
        return MepCoreManager.getInstance().getBoardManager().canRename()
                && !this.userObject.hasSocialLogin();
    }

    /**
     * The provider is chosen from entry, and the generated link or error goes directly to callback
     * without touching presenter state.
     */
    public void shareQuickLink(AppEntry entry, Callback<String> callback) {
        QuickLinkProviderFactory.create(entry).generateLink(entry, callback);
    }

    @Override
    public void onTransactionsLoaded(List<UserBinder> list) {
    }

    @Override
    public void onTransactionsUpdated(List<UserBinder> list) {
    }

    public boolean stopMeetService() {
        // Only queries the client delegate; the results are not used.
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getChatTypeListener();
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getSecondaryStub();

        // Callers always receive false.
        return false;
    }

    /**
     * bindUser must have run, since loadChatInfo dereferences userObject. Call permission loads
     * first. Internal teams load when enabled. The profile renders at once from currentInfo and
     * again after the chat lookup, and recent meets load only if the current org enables them.
     */
    public void attachView(UserProfileView view) {
        this.view = view;

        loadCallPermission();

        if (isInternalTeamEnabled()) {
            MepCoreManager.getInstance().getChatManager().fetchUserById(this.userObject.getUserId(), new ResultCallback2<BizGroupMember>() {
                @Override
                public void onResult(BizGroupMember result) {
                    Log.d("UserProfile", "fetchInternalTeams: success");

                    // A null member still clears the list by showing an empty one. An error is
                    // only logged, so the view keeps whatever it showed before.
                    if (result != null) {
                        if (UserProfilePresenter.this.view != null) {
                            UserProfilePresenter.this.view.showInternalTeams(result.getInternalTeams());
                        }
                    } else {
                        if (UserProfilePresenter.this.view != null) {
                            UserProfilePresenter.this.view.showInternalTeams(Collections.emptyList());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("UserProfile", "fetchInternalTeams: errorCode={}, message={}", errorCode, message);
                }
            });
        }

        // The same refresh runs now and again after the chat lookup, so the profile appears before
        // the lookup returns.
        Runnable refresh = () -> refreshView();
        refresh.run();

        loadChatInfo(new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder result) {
                // meetInfo is stored before re-rendering. On error it stays as it was and no
                // second render happens.
                UserProfilePresenter.this.meetInfo = result;
                refresh.run();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("UserProfile", "checkExistingChat: errorCode={}, message={}", errorCode, message);
            }
        });

        if (MepCoreManager.getInstance().getUserManager().getCurrentOrg().isRecentMeetsEnabled()) {
            this.loadRecentMeets();
        }
    }

    /**
     * Releases what bindUser set up: the session handle, the self-profile callback, the relation
     * subscription, the presence tracker and the permission listener. The view reference survives
     * until destroy.
     */
    @Override
    public void detachView() {
        Log.d("UserProfile", "cleanup: ");

        if (this.sessionHandle != null) {
            this.sessionHandle.reset();
            this.sessionHandle = null;
        }
        // Mirrors the conditional addProfileCallback in bindUser; destroy repeats this removal.
        if (this.userObject.isMyself2()) {
            userManager.removeProfileCallback(userListener);
        }

        if (relation != null) {
            relationManager.unsubscribeRelation(relation, relationListener);
        }

        if (presenceTracker != null) {
            presenceTracker.release();
            presenceTracker = null;
        }
        MepCoreManager.getInstance().getBoardManager().removePermissionListener(callListener);
    }


    /**
     * Clearing view makes every pending asynchronous callback skip its UI update.
     */
    @Override
    public void destroy() {
        Log.d("UserProfile", "onViewDestroy: ");
        if (this.userObject.isMyself2()) {
            userManager.removeProfileCallback(userListener);
        }
        this.view = null;
    }


    /**
     * Shows the member's client distribution list. A null member or an error shows an empty list
     * instead.
     */
    public void loadRecentMeets() {
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.queryBizGroupMemberByUserId2(this.userObject.getUserId(), new ResultCallback2<BizGroupMember>() {
            @Override
            public void onResult(BizGroupMember result) {
                if (UserProfilePresenter.this.view != null) {
                    UserProfilePresenter.this.view.showRecentMeets(result != null ? result.getClientDistributionList() : new ArrayList<GroupRole>());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (UserProfilePresenter.this.view != null) {
                    UserProfilePresenter.this.view.showRecentMeets(new ArrayList<GroupRole>());
                }
            }
        });
    }

    /**
     * Order matters. userObject is set first because the session handle, relation lookup and
     * self-check read it. userManager and relationManager must exist before refreshRelation
     * subscribes through them.
     */
    public void bindUser(User model) {
        userObject = model;

        this.sessionHandle = new SharedBindersInteractorImpl();
        this.sessionHandle.init(TracerManager.getTracer(), userObject);
        userManager = MyProfileInteractorImpl.getInstance();

        relationManager = MepCoreManager.getInstance().getSessionInfo();

        presenceTracker = new UserBindersInteractorImpl();
        presenceTracker.addListener(this);
        presenceTracker.listTransactions(true, null);

        if (this.userObject.isMyself2()) {
            userManager.addProfileCallback(userListener);
        }

        refreshRelation();
        // The snapshot is taken after the profile callback is registered, and is what attachView
        // renders first.
        currentInfo = userManager.getPermissions();

        callListener = new CallStateListener();
        MepCoreManager.getInstance().getBoardManager().addPermissionListener(callListener);
    }

    /**
     * Any change reported by the board manager's permission listener is forwarded to the view as
     * onCallEnded.
     */
    private class CallStateListener implements AclManager.AclListener {

        @Override
        public void onChanged() {
            if (view != null) {
                view.onCallEnded();
            }
        }
    }

    /**
     * With no bound user it only logs and returns. Otherwise it re-queries the existing chat and
     * then calls startAudioCall.
     */
    public void startMeet(String url) {
        if (this.userObject == null) {
            Log.w("UserProfile", "startMeet: mUserObject is null!");
            return;
        }

        Runnable start = () -> startAudioCall(url);
        loadChatInfo(new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder result) {
                UserProfilePresenter.this.meetInfo = result;
                start.run();
            }

            // The call is still started on a lookup error, using whatever meetInfo held before.
            @Override
            public void onError(int errorCode, String message) {
                start.run();
            }
        });
    }

    /**
     * Shows the floating view first; both outcomes hide it again, then open the chat by its
     * returned id or show the error.
     */
    public void startChat() {
        Log.d("UserProfile", "startChat: ");

        if(view != null) {
            view.ensureFloatView();
        }
        PrivateChatLauncher privateChatLauncher = new PrivateChatLauncher(new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                if(view != null) {
                    view.hideFloatingView();
                    view.openChat(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if(view != null) {
                    view.hideFloatingView();
                    view.showChatError(errorCode, message);
                }
            }
        });

        // Launches through the relation when refreshRelation found one; otherwise it launches from
        // the user directly.
        if (this.relation != null) {
            privateChatLauncher.launch(this.relation);
        } else {
            privateChatLauncher.run(this.userObject);
        }
    }

    @Override
    public void onTransactionsRemoved(List<UserBinder> list) {
    }

    /**
     * An existing chat always allows a meet.
     */
    public boolean isStartMeetAllowed() {
        if (meetInfo != null) {
            return true;
        } else {
            // Without an existing chat, the result is true only when a live session exists and the
            // user has no social login. For example, a live session plus social login gives false.
            return !MEPClientInternal.hasLiveSession() || userObject.hasSocialLogin() ? false : true;
        }
    }
}
