/*
 * Loads the meeting's members as member items, pushes them to the attached view and refreshes
 * presence on request. attachView decides whether the server's participant list is used, registers
 * binder event callbacks that each fetch recent members again, and starts loading content. If the
 * load fails, the binder's current and pending members are used instead. In the server-list path
 * MeetUtil builds the items from the updates and rosters; otherwise each update becomes an item
 * and its RSVP code is fetched before the view is told. Presence updates from the org manager
 * write a status into the matching users and trigger a full redraw.
 */
package app.meet3;

import app.common.MeetUtil;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.SyncState;

import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;

import app.collab.MepCoreManager;
import app.collab.PresenceManager;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MeetInteractor;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.binder.UserMeetsInteractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ParticipantsPresenter implements ParticipantsView, PresenceManager.PresenceUpdateListener {
    private static final String TAG = "M";
    private boolean restarted = false;
    /**
     * Decided in attachView. It is true when the meeting has ended and either it was not restarted
     * or its scheduled end time has already passed.
     */
    private boolean useServerList = false;
    private UserBinder binder;
    /**
     * The adapter keeps and sorts this same list. The non-server path clears and refills it, while
     * the server path replaces the field with a new list.
     */
    List<MemberItem> members = new ArrayList<>();
    private ParticipantsListener view;
    private MyProfile binderManager;
    private MeetInteractor memberSource;
    private BinderService binderApi;

    /**
     * Fetched once when the presenter is built. It both answers presence queries and delivers
     * batch presence updates to this listener.
     */
    private PresenceManager presence = MepCoreManager.getInstance().getOrgManager();

    /**
     * Fetches recent members asynchronously and does nothing once detachView has cleared
     * binderApi. Errors are only logged, so the current list stays on screen.
     */
    private void subscribeMembers() {
        if (binderApi == null) {
            return;
        }
        binderApi.fetchRecentMembers(new ResultCallback2<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> updates) {
                updateMembers(updates);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeMembers errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * In the non-server path the list is refilled at once, but the view is told only after
     * countItemsByType answers. On success each update with a non-empty id takes its code through
     * setSortOrder2; for example, a map value of 20 makes the adapter show Declined. On error the
     * items are sent without codes.
     */
    private void updateMembers(List<BoardUserGroup> updates) {
        if (useServerList) {
            members = MeetUtil.buildParticipantList(updates, binder.getBoardBinder().getRosters());
            // In this path the view is null-checked, as in the callbacks below.
            if (view != null) {
                view.onMembersLoaded(members);
            }
        } else {
            members.clear();

            List<String> userIds = new ArrayList<>();
            // Each item wraps the same BoardUserGroup object, so codes set on the updates in the
            // callback can be seen through the items.
            for (BoardUserGroup update : updates) {
                userIds.add(update.getUserId());
                MemberItem<User> memberItem = MemberItem.of(update);
                members.add(memberItem);
            }

            // With binderApi already cleared, nothing is sent to the view, even though members has
            // already been refilled.
            if (binderApi != null) {
                binderApi.countItemsByType(binder, userIds, true, new ResultCallback2<Map<String, Integer>>() {
                    @Override
                    public void onResult(Map<String, Integer> result) {
                        Log.d(TAG, "retrieveMembersRSVPStatus: {}", result);
                        for (BoardUserGroup update : updates) {
                            if (!TextUtils.isEmpty(update.getUserId())) {
                                Integer i = result.get(update.getUserId());
                                if (i != null) {
                                    update.setSortOrder2(i);
                                }
                            }
                        }
                        if (view != null) {
                            view.onMembersLoaded(members);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, message);
                        if (view != null) {
                            view.onMembersLoaded(members);
                        }
                    }
                });
            }
        }
    }

    /**
     * Matches presence records to members by user id and updates at most one member per record.
     * The view is notified only when something matched. Each record's userId must be non-null,
     * because equals is called on it.
     */
    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presenceDatas) {
        boolean hasUpdate = false;
        for (PresenceInteractor.PresenceData presenceData : presenceDatas) {
            for (MemberItem m : members) {
                User u = m.getUser();
                if (presenceData.userId.equals(u.getUserId())) {
                    u.setSortOrder(presenceData.status);
                    hasUpdate = true;
                    break;
                }
            }
        }
        if (hasUpdate && view != null) {
            // Pass in null to force full list update.
            view.onMembersChanged(null);
        }
    }

    @Override
    public void setRestarted(boolean restarted) {
        this.restarted = restarted;
    }

    /**
     * Creates the collaborators. It must run before attachView, which uses binderApi without a
     * null check.
     */
    @Override
    public void setData(UserBinder data) {
        this.memberSource = createMemberSource();
        this.binderManager = MyProfileInteractorImpl.getInstance();

        this.binder = data;
        this.binderApi = new BinderInteractor();
    }

    /**
     * Keeps only the items whose user is a User and asks the presence manager to refresh them. On
     * success the view is told to redraw; on error the failure is only logged. Null or empty input
     * returns immediately.
     */
    @Override
    public void queryPresence(List<MemberItem> items) {
        if (items == null || items.size() <= 0) {
            return;
        }
        List<User> users = new ArrayList<>();
        for (MemberItem item : items) {
            if (!(item.getUser() instanceof User)) {
                continue;
            }
            users.add((User) item.getUser());
        }
        if (presence != null) {
            presence.updateUserPresence(users, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void ignored) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (view != null) {
                        view.onMembersChanged(items);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * setData calls this, so a subclass that overrides it changes which MeetInteractor is
     * installed.
     */
    MeetInteractor createMemberSource() {
        return new UserMeetsInteractor();
    }

    /**
     * Releases the interactors, after which subscribeMembers and the RSVP lookup stop calling
     * binderApi. The view and the presence listener stay registered until destroy.
     */
    @Override
    public void detachView() {
        if (memberSource != null) {
            memberSource.cleanup();
            memberSource = null;
        }

        if (binderManager != null) {
            binderManager = null;
        }

        if (binderApi != null) {
            binderApi.disconnect();
            binderApi = null;
        }
    }

    @Override
    public void destroy() {
        view = null;
        presence.removeBatchListener(this);
    }

    /**
     * For example, a meeting that has ended and was restarted, with its scheduled end still in the
     * future, keeps useServerList false. Its members then come from the binder updates together
     * with their RSVP codes.
     */
    @Override
    public void attachView(ParticipantsListener view) {
        this.view = view;
        presence.addBatchListener(this);

        if (binder != null && binder.isMeetEnded()) {
            if (!restarted || binder.getScheduledEndTime() < System.currentTimeMillis()) {
                useServerList = true;
            }
        }
        // Any add, remove, member-created, session or up-to-date event leads to a full refetch of
        // recent members, and a deleted binder closes the screen.
        binderApi.setBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onItemsAdded(List<BoardUserGroup> items) {
                subscribeMembers();
            }

            @Override
            public void onItemsRemoved(List<BoardUserGroup> items) {
                subscribeMembers();
            }

            @Override
            public void onMembersCreated(List<BoardUserGroup> members) {
                subscribeMembers();
            }

            @Override
            public void onSessionsUpdated() {
                Log.d(TAG, "onBinderRSVPUpdated");
                subscribeMembers();
            }

            @Override
            public void onUpToDate(boolean state) {
                subscribeMembers();
            }

            @Override
            public void onBinderDeleted() {
                Log.d(TAG, "onBinderDeleted");
                if (view != null) {
                    view.onClose();
                }
            }
        });

        // A successful load does nothing here, because member lists arrive through the binder
        // callbacks. On failure the binder's cached members and pending members are combined into
        // one list and used.
        this.binderApi.loadContent(this.binder, new ResultCallback2<SyncState>() {
            @Override
            public void onResult(SyncState syncState) {
            }

            @Override
            public void onError(int errorCode, String message) {
                List<BoardUserGroup> list = binder.getBoardBinder().getMembers();
                list.addAll(binder.getBoardBinder().getPendingMembers());
                updateMembers(list);
            }
        });
    }
}
