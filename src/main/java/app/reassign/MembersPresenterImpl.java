/*
 * Loads a board's member list for a MembersView and keeps presence and role details on those
 * members current. setData must run before attachView: it builds the binder data source and member
 * lookup. attachView then registers this object for binder events and presence batches and fetches
 * the binder, whose onUpToDate callback starts loadMembers. loadMembers merges the fetched members
 * with the board's enabled active users, sorts them by contact name, optionally fills in roles,
 * and hands the list to the view. The merged list is also kept in cachedMembers, so later presence
 * batches update entries in place and ask the view to redraw.
 */
package app.reassign;

import app.binder.BinderApi;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.BizGroupInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.image.UserNames;
import app.model.User;
import app.model.Board;
import app.model.BizGroupMember;
import app.model.BoardUserGroup;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MembersPresenterImpl implements MembersPresenter,
        BinderService.BinderEventListener,
        PresenceManager.PresenceUpdateListener {

    private static final String logTag = "p";

    private Board binderObject;

    private BinderService dataProvider;

    private BinderApi userQuery;

    MembersView view;

    private PresenceManager presenceManager;
    private boolean showPresence = false;
    private boolean excludeBots = true;

    /**
     * Holds the last merged member list; onPresenceUpdated searches it by user id, so it stays
     * empty until the first successful load.
     */
    private List<User> cachedMembers = new ArrayList<>();

    /**
     * Uses String.compareTo, which is case-sensitive: "Zoe" sorts before "adam" because uppercase
     * letters come first.
     */
    private static int compareByName(BoardUserGroup o1, BoardUserGroup o2) {
        String name1 = UserNames.getContactName(o1);
        String name2 = UserNames.getContactName(o2);
        return name1.compareTo(name2);
    }

    private final Comparator<BoardUserGroup> nameComparator = (o1, o2) -> compareByName(o1, o2);

    @Override
    public void setExcludeBots(boolean exclude) {
        excludeBots = exclude;
    }

    /**
     * Package-visible factory called once per setData; overriding it supplies a different
     * BinderService.
     */
    BinderService createDataProvider() {
        return new BinderInteractor();
    }

    @Override
    public void setData(Board binderObject) {
        // attachView, destroy and queryPresence all dereference presenceManager, so setData must
        // run before any of them.
        PresenceManager presenceManager = MepCoreManager.getInstance().getOrgManager();

        this.binderObject = binderObject;
        this.dataProvider = createDataProvider();
        this.userQuery = new BizGroupInteractorImpl();

        this.presenceManager = presenceManager;

    }

    @Override
    public void destroy() {
        this.view = null;
        // Pairs with addBatchListener in attachView. view is cleared first, so callbacks still in
        // flight skip their view updates.
        presenceManager.removeBatchListener(this);
    }

    @Override
    public void attachView(MembersView membersView) {
        this.view = membersView;
        // After detachView has nulled dataProvider, a later attachView skips the fetch but still
        // registers the presence listener.
        if (dataProvider != null && binderObject != null) {
            // onUpToDate loads the members once the binder is fetched.
            dataProvider.setBinderCallbacks(this);
            dataProvider.fetchBinderById(binderObject.getObjectId(), null);
        }
        presenceManager.addBatchListener(this);
    }

    @Override
    public void detachView() {
        if (dataProvider != null) {
            // With dataProvider null, loadMembers does nothing until setData creates a new one.
            dataProvider.disconnect();
            dataProvider = null;
        }

        if (userQuery != null) {
            userQuery.dispose();
            userQuery = null;
        }
    }

    @Override
    public void onUpToDate(boolean cached) {
        // Each up-to-date event reloads the whole member list, whether or not the data came from
        // cache.
        loadMembers();
    }

    @Override
    public void queryPresence(List<BoardUserGroup> visibleItems) {
        // Only the given entries are queried. On success the view redraws its existing rows
        // instead of receiving a new list; on either outcome the floating view is hidden.
        presenceManager.updateUserPresence(visibleItems, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(logTag, "query presence status successfully.");
                if (view != null) {
                    view.refreshList();
                    view.hideFloatingView();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.d(logTag, "query presence status failed, code={}, msg={}", code, msg);
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    private void loadMembers() {
        if (dataProvider != null) {
            if (view != null) {
                // The floating view stays up during the fetch. onError hides it here; the other
                // paths hide it once the later lookups finish.
                view.ensureFloatView();
            }

            dataProvider.fetchBinderMembers(excludeBots, new ResultCallback2<List<BoardUserGroup>>() {
                @Override
                public void onResult(List<BoardUserGroup> result) {
                    // Result entries come first, then the board's active users that are not
                    // disabled, appended without checking for ones already in the result.
                    List<BoardUserGroup> binderMembers = binderObject.getActiveUsers();
                    List<BoardUserGroup> members = new ArrayList<>(result);
                    for (BoardUserGroup member : binderMembers) {
                        if (!member.isDisabled()) {
                            members.add(member);
                        }
                    }

                    // sort
                    Collections.sort(members, nameComparator);

                    // With presence on, the list reaches the view only after the role lookup
                    // finishes; otherwise it is shown at once.
                    if (showPresence) {
                        fetchPresenceAndUpdate(members);
                    } else if (view != null) {
                        view.setListItems(members);
                    }

                    // Replaced on each reload, so presence updates search the current members.
                    cachedMembers.clear();
                    cachedMembers.addAll(members);

                }

                @Override
                public void onError(int code, String msg) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }
            });
        }
    }

    private void fetchPresenceAndUpdate(List<BoardUserGroup> members) {
        // Collects one id per member, in list order, for a single batched lookup.
        List<String> ids = new ArrayList<>();
        for (BoardUserGroup m : members) {
            ids.add(m.getUserId());
        }
        userQuery.fetchBindersByIds(ids, new ResultCallback2<List<BizGroupMember>>() {
            @Override
            public void onResult(List<BizGroupMember> result) {
                // Each member takes the ACL of the first lookup entry with the same user id as its
                // role. Members with no match keep their current role.
                for (BoardUserGroup member : members) {
                    for (BizGroupMember bizGroupMember : result) {
                        if (member.getUserId().equals(bizGroupMember.getUserId())) {
                            member.setUserRole(bizGroupMember.getAcl());
                            break;
                        }
                    }
                }
                if (view != null) {
                    view.hideFloatingView();
                    view.setListItems(members);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // On failure the list is still shown, just without roles from the lookup.
                if (view != null) {
                    view.setListItems(members);
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void setShowPresence(boolean showPresence) {
        this.showPresence = showPresence;
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presenceStates) {
        // Set when any id matches, so the view redraws only when a cached entry changed.
        boolean isUpdate = false;
        for (PresenceInteractor.PresenceData data : presenceStates) {
            for (User u : cachedMembers) {
                if (data.userId.equals(u.getUserId())) {
                    // Stores the reported status through setSortOrder. Only the first cached entry
                    // with that id is updated.
                    u.setSortOrder(data.status);
                    isUpdate = true;
                    break;
                }
            }
        }

        if (isUpdate && view != null) {
            view.refreshList();
        }
    }
}
