/*
 * Presents the signee list of a signature file and applies edits to it through interactor calls
 * whose callbacks chain into one another. setData must run before attachView, because it creates
 * the interactors that attachView registers with and uses. setEditable, setSourceDocument and
 * setSignees are read later, so they also have to be set first. In member mode (setEditable(true))
 * the current user's binder is fetched, the source document is copied into it, its status is reset
 * and earlier assignments are re-applied by sequence; otherwise the board's binder is fetched and
 * the document given by setDocument is worked on. showFields turns an edited user list into signee
 * updates, a reorder when signing is ordered, and a redraw, with the view null-checked in most
 * callbacks because answers can arrive after detachView.
 */
package app.assignee;

import app.core.InteractorFactory;

import app.binder.BinderApi;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.BizGroupInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.SignatureInteractorImpl;

import app.events2.EventBus;
import app.events2.Payload;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.BinderElement;
import app.model.PageElement;
import app.model.SignElement;
import app.model.SignatureFile;
import app.model.SigneeElements;
import app.model.SigningTask;
import app.model.User;
import app.model.UserBinder;

import app.mvp.BasePresenter;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

/**
 * Serves both as the signee-list presenter and as the listener for binder events: attachView
 * registers it with the interactor, and added, removed or created members as well as up-to-date
 * notifications all lead back to refreshBinder or loadBinder.
 */
public class BinderPresenter extends BasePresenter<BinderView, Board> implements SigneeListContract, BinderService.BinderEventListener {
    private static final String TAG = "v";

    /**
     * Signature file being edited: the copy made by loadBinder in member mode, or the document
     * given to setDocument; most update calls act on it.
     */
    private SignatureFile fetchedBinder;

    /**
     * Current user's binder, filled by loadCurrentMember; while it is null in member mode,
     * refreshBinder fetches it again.
     */
    private UserBinder member;

    /**
     * Created on first use by loadBinder and reused by syncPages, which only runs after
     * loadBinder.
     */
    private SignatureInteractorImpl requests;

    /**
     * Earlier assignments passed in through setSignees; syncPages matches them to the new file by
     * sequence.
     */
    private List<SigningTask> pages;

    private BinderInteractor binderController;

    private BinderApi eventHandler;

    /**
     * Board passed to setData; outside member mode its object id is both the fetch target and the
     * owner id.
     */
    private Board user;

    /**
     * Source document from setSourceDocument, copied by loadBinder and read for its signee
     * sequences in syncPages.
     */
    private SignatureFile binder;

    /**
     * Member mode flag set through setEditable; it decides which binder attachView and onUpToDate
     * load.
     */
    private boolean useMemberId = false;

    /**
     * Copies binder into the member's binder and then resets its signature status. Only after both
     * succeed does it either re-map the old assignments onto the copy (when setSignees already
     * gave a list) or just show the copy's signees. Requires binder and member to be set.
     */
    private void loadBinder() {
        if (requests == null) {
            requests =  new SignatureInteractorImpl();
        }
        requests.copySignatureFile(binder.getObjectId(), member.getId(), binder.getId(), true, new ResultCallback2<SignatureFile>() {
            @Override
            public void onResult(SignatureFile signatureFile) {
                // Stored before the reset so that resetSignatureStatus, syncPages and showPages
                // all work on the copy.
                fetchedBinder = signatureFile;
                requests.resetSignatureStatus(fetchedBinder, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        if (pages != null && pages.size() > 0) {
                            // compare signees
                            syncPages();
                        } else {
                            showPages();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        showError(errCode);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                showError(errCode);
            }
        });
    }

    private void loadCurrentMember() {
        InteractorFactory.getInstance().getNotificationInteractor().fetchUserBinder(new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder myBinder) {
                member = myBinder;
                // Fetched with no callback: the result arrives through the listener methods, and
                // onUpToDate then calls loadBinder because member mode is on.
                binderController.fetchBinderById(member.getId(), null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                showError(errCode);
            }
        });
    }

    @Override
    public void setSigneesLocked(boolean lock, ResultCallback2<Void> callback) {
        if(binderController != null) {
            // Name and order number are passed back unchanged, so only the boolean flag is
            // updated; nothing happens once detached.
            binderController.updateSignatureFile(fetchedBinder, fetchedBinder.getName(), fetchedBinder.getOrderNumber(), lock, callback);
        }
    }

    @Override
    public void onItemsAdded(List<BoardUserGroup> bizGroups) {
        refreshBinder();
    }

    @Override
    public void onSyncStarted() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void setDocument(SignatureFile document) {
        fetchedBinder = document;
    }

    @Override
    public void onItemUpdated(BinderService.ItemState state) {
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void onItemsRemoved(List<BoardUserGroup> bizGroups) {
        refreshBinder();
    }

    @Override
    public void onError2(int errCode, String errMsg) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onLoadFailed(int errCode, String errMsg) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void setSourceDocument(SignatureFile document) {
        binder = document;
    }

    @Override
    public void onMemberTyping(BoardUserGroup member, long dateMillis) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onUpToDate(boolean upToDate) {
        // In member mode each up-to-date report copies the source into the member's binder again;
        // otherwise refreshBinder only clears the floating view.
        if (useMemberId) {
            loadBinder();
        } else {
            refreshBinder();
        }
    }

    @Override
    public void onBinderDeleted() {
        Log.d(TAG, "onBinderDeleted");
    }

    @Override
    public void detachView() {
        super.detachView();
        // Unregistering here pairs with the register in setData; nulling the controller and event
        // handler turns later null-guarded calls into no-ops.
        EventBus.unregister(this);
        if(binderController != null) {
            binderController.disconnect();
            binderController = null;
        }
        if (eventHandler != null) {
            eventHandler.dispose();
            eventHandler = null;
        }
    }

    @Override
    public void onBinderLoaded() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onSyncFinished() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    @Override
    public void setSignees(List<SigningTask> res) {
        pages = res;
    }

    @Override
    public void onUpToDateFailed(int errCode, String errMsg) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void setData(Board bizGroup) {
        user = bizGroup;
        // attachView dereferences binderController without a check, so this must run first.
        binderController = new BinderInteractor();
        eventHandler = new BizGroupInteractorImpl();
        EventBus.register(this);
    }

    @Override
    public void attachView(BinderView view) {
        super.attachView(view);
        // Binder events reach this presenter only from here on.
        binderController.setBinderCallbacks(this);
        // Member mode starts with refreshBinder, which fetches the member first; otherwise the
        // board's binder is fetched directly by its object id.
        if (useMemberId) {
            refreshBinder();
        } else {
            binderController.fetchBinderById(user.getObjectId(), null);
        }
    }

    @Override
    public void onSessionsUpdated() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    public String getOwnerId() {
        // In member mode member must already be loaded; with useMemberId false the board object id
        // is returned even when member is set.
        return useMemberId? member.getId() : user.getObjectId();
    }

    /**
     * Moves each user whose pending key is empty into the returned list and removes it from the
     * given list, which then keeps only users with a key; e.g. [a(key p1), b(no key)] returns [b]
     * and leaves [a].
     */
    private static List<User> removeUnnamedItems(List<User> users) {
        List<User> newOnes = new ArrayList<>();
        Iterator<User> iter = users.iterator();
        while (iter.hasNext()) {
            User u = iter.next();
            if (!TextUtils.isEmpty(u.getPendingKey())) {
                continue;
            }
            newOnes.add(u);
            iter.remove();
        }
        return newOnes;
    }

    /**
     * Builds two lists for one updateSigneeElements call on fetchedBinder: one entry per user,
     * keyed by team id for an org-type BoardUserGroup and by user id for anyone else, and one
     * entry per signee carrying only its id. A null input yields an empty list.
     */
    private void submitItems(List<User> users, List<SigningTask> newPages, ResultCallback2<Void> callback) {
        List<SigneeElements> orgs = new ArrayList<>();
        if (users != null) {
            for (User u : users) {
                SigneeElements item = new SigneeElements();
                if (u instanceof BoardUserGroup && ((BoardUserGroup) u).isOrgType()) {
                    item.setTeamId(u.getGroupId());
                } else {
                    item.setUserId(u.getUserId());
                }
                orgs.add(item);
            }
        }

        List<SigneeElements> tagged = new ArrayList<>();
        if (newPages != null) {
            for (SigningTask page : newPages) {
                SigneeElements assignment = new SigneeElements();
                assignment.setSigneeId(page.getId());
                tagged.add(assignment);
            }
        }
        new SignatureInteractorImpl().updateSigneeElements(fetchedBinder, orgs, null, tagged, callback);
    }

    /**
     * Redraws owner info and the signee list once all edits are done; skipped entirely when there
     * is no view.
     */
    private void finishLoad() {
        if (view != null) {
            view.hideFloatingView();
            view.showBinderInfo(getOwnerId(), fetchedBinder);
            showPages();
        }
    }

    private void persistNewPages(List<User> users) {
        // Only ordered signing needs a reorder; unordered files go straight to finishLoad.
        if (fetchedBinder.isSignByOrder()) {
            List<SigningTask> newPages = matchNewPages(users);
            if (binderController != null) {
                binderController.reorderSignees(newPages, fetchedBinder, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        finishLoad();
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        showFailure();
                    }
                });
            }
        } else {
            finishLoad();
        }
    }

    @Subscribe
    public void onSubscribeEvent(Payload event) {
        // Only payloads of type 213 make the view refresh its subscription; every other type is
        // ignored.
        if (event.getType() == 213) {
            view.refreshSubscription();
        }
    }

    @Override
    public void onPermissionChanged(int permission) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    /**
     * Pairs the source's and the copy's signees by position i, so the copy must have at least as
     * many signees as the source. For each source signee, every earlier assignment with the same
     * sequence becomes one assignment for the copy's signee at i, carrying the actor's user or
     * team id, that signee's order number and its element ids. Example: source signee 0 has
     * sequence 2 and pages holds one task with sequence 2 and actor u1, so copy signee 0 is
     * assigned to u1.
     */
    private void syncPages() {
        List<SigningTask> signeeList = fetchedBinder.getSignees();
        List<SigningTask> mySigneeList = binder.getSignees();
        List<SigneeElements> duplicatedAssignments = new ArrayList<>();
        for (int i = 0; i < mySigneeList.size(); i++) {
            for (SigningTask page : pages) {
                SigningTask mySignee = mySigneeList.get(i);
                SigningTask signee = signeeList.get(i);
                // match the sequence
                if (mySignee.getSequence() == page.getSequence()) {
                    SigneeElements assignment = new SigneeElements();
                    assignment.setSigneeId(signee.getId());
                    // Tasks without an actor add no assignment.
                    if (page.getActor() == null) {
                        continue;
                    }
                    String userId = page.getActor().getUserId();
                    if (!TextUtils.isEmpty(userId)) {
                        assignment.setUserId(userId);
                    }
                    String teamId = page.getActor().getGroupId();
                    if (!TextUtils.isEmpty(teamId)) {
                        assignment.setTeamId(teamId);
                    }
                    assignment.setOrderNumber(signee.getOrderNumber());
                    List<String> elementIds = new ArrayList<>();
                    for (BinderElement e : signee.fetchElements()) {
                        elementIds.add(e.getId());
                    }
                    assignment.setElements(elementIds);
                    duplicatedAssignments.add(assignment);
                }
            }
        }
        // The list is shown whether the update succeeds or fails.
        requests.updateSigneeElements(fetchedBinder, null, duplicatedAssignments, null, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                showPages();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                showPages();
            }
        });
    }

    /**
     * Removes from the list returned by getSignees each signee whose id is the pending key of a
     * given user, then returns that list; after removeUnnamedItems this leaves the signees no
     * keyed user refers to. Example: signees s1, s2 and one user keyed s1 leave [s2].
     */
    private List<SigningTask> excludeExisting(List<User> users) {
        List<SigningTask> signees = fetchedBinder.getSignees();
        if (signees.size() > 0) {
            Iterator<SigningTask> iter = signees.iterator();
            while (iter.hasNext()) {
                SigningTask page = iter.next();
                for (User u : users) {
                    if (page.getId().equals(u.getPendingKey())) {
                        iter.remove();
                    }
                }
            }
        }
        return signees;
    }

    /**
     * Builds the signee order for reorderSignees following the order of users. A user with a
     * pending key gets a placeholder task with that key as id and the owner id as object id; a
     * user without one is matched by user id to a signee's actor, takes that signee's id as its
     * new pending key, and the map entry is dropped so it is used once. Unmatched users are left
     * out, and when two signees share an actor user id the later one wins.
     */
    private List<SigningTask> matchNewPages(List<User> users) {
        List<SigningTask> signeeList = new ArrayList<>();
        List<SigningTask> signees = fetchedBinder.getSignees();
        // generate a user/page map
        Map<String, SigningTask> unlockedPages = new HashMap<>();
        for (SigningTask p : signees) {
            unlockedPages.put(p.getActor().getUserId(), p);
        }
        String boardId = getOwnerId();
        for (User u : users) {
            String p = u.getPendingKey();
            if (TextUtils.isEmpty(p)) {
                SigningTask pageInfo = unlockedPages.get(u.getUserId());
                if (pageInfo != null && !signeeList.contains(pageInfo)) {
                    // save the new pending signee
                    u.setPendingKey(pageInfo.getId());
                    signeeList.add(pageInfo);
                    unlockedPages.remove(u.getUserId());
                }
            } else {
                SigningTask pageInfo = new SigningTask();
                pageInfo.setObjectId(boardId);
                pageInfo.setId(p);
                signeeList.add(pageInfo);
            }
        }
        return signeeList;
    }

    /**
     * Splits the edited users into those without a pending key and the signees that no keyed user
     * refers to. When such signees exist their elements are first written as page elements, then
     * users and signees go to submitItems; otherwise only the users go, or, with both lists empty,
     * straight to persistNewPages. Each success path ends in persistNewPages with the full user
     * list, each failure in showFailure.
     */
    @Override
    public void showFields(final List<User> users) {
        // A copy, because removeUnnamedItems removes entries from the list it is given, while
        // users must stay whole for persistNewPages.
        List<User> pending = new ArrayList<>(users);
        // find out the named and unnamed items
        final List<User> organizations = removeUnnamedItems(pending);
        final List<SigningTask> newPages = excludeExisting(pending);
        final ResultCallback2<Void> done = new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                persistNewPages(users);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                showFailure();
            }
        };
        if (newPages.size() > 0) {
            ResultCallback2<List<PageElement>> fileAssignments = new ResultCallback2<List<PageElement>>() {
                @Override
                public void onResult(List<PageElement> result) {
                    if (organizations.size() > 0 || newPages.size() > 0) {
                        submitItems(organizations, newPages, done);
                    } else {
                        persistNewPages(users);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    showFailure();
                }
            };
            uploadAttachments(newPages, fileAssignments);
        } else if (organizations.size() > 0) {
            submitItems(organizations, null, done);
        } else {
            persistNewPages(users);
        }
    }

    /**
     * Flattens the elements of all given signees into one list and turns each into a PageElement
     * holding its page id and element id, sent in a single updatePageElements call.
     */
    private void uploadAttachments(List<SigningTask> pages, ResultCallback2<List<PageElement>> fileAssignments) {
        // collect the elements of every signee
        List elements = new ArrayList<>();
        for (SigningTask page : pages) {
            elements.addAll(page.fetchElements());
        }
        List<PageElement> assignments = new ArrayList<>();
        for (SignElement e : (List<SignElement>) elements) {
            PageElement file = new PageElement();
            file.setPageId(e.getPageId());
            file.setElementId(e.getId());
            assignments.add(file);
        }
        new SignatureInteractorImpl().updatePageElements(fetchedBinder, null, null, assignments, null, false, fileAssignments);
    }

    private void showFailure() {
        if (view != null) {
            view.hideFloatingView();
            view.showRetryError();
        }
    }

    /**
     * Deletes the current user's binder and, on success, tells the view it left; member must be
     * set, which only loadCurrentMember does.
     */
    @Override
    public void showEmpty() {
        if (view != null) {
            view.ensureFloatView();
        }
        InteractorFactory.getInstance().getNotificationInteractor().deleteUserBinder(member.getId(), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                if (view != null) {
                    view.hideFloatingView();
                    view.onBinderLeft();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                showError(errCode);
            }
        });
    }

    @Override
    public void onThumbnailUpdated() {
        Log.d(TAG, "onBinderUpToDate");
    }

    private void refreshBinder() {
        if (view != null) {
            view.ensureFloatView();
        }
        // The temp binder is made once: its own first load reports its members as created (BinderInteractor), as
        // does a signer joining it; each came back here and made a new temp binder, the former one left behind.
        if (useMemberId && member == null) {
            loadCurrentMember();
        } else if (view != null) {
            view.hideFloatingView();
        }
    }

    /**
     * Turns each signee of fetchedBinder into its actor, stamping the signee id as that actor's
     * pending key; a signee without an actor adds a null entry. showFields later reads this key to
     * tell existing signees from new users. Does nothing while fetchedBinder is null.
     */
    private void showPages() {
        if (fetchedBinder != null) {
            List<SigningTask> pages = fetchedBinder.getSignees();
            List<User> entities = new ArrayList<>();
            // convert the pages to users
            for (SigningTask page : pages) {
                User u = page.getActor();
                if (u != null) {
                    // set the page id as the pending key
                    u.setPendingKey(page.getId());
                }
                entities.add(u);
            }
            if (view != null) {
                view.displayItems(entities);
                // Editing is allowed only when the file signs in order.
                view.setEditable(fetchedBinder.isSignByOrder());
                view.hideFloatingView();
            }
        }
    }

    @Override
    public void setEditable(boolean editable) {
        useMemberId = editable;
    }

    @Override
    public void refresh() {
        refreshBinder();
    }

    @Override
    public void onBinderUpdated() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onMembersCreated(List<BoardUserGroup> bizGroups) {
        refreshBinder();
    }

    private void showError(int errCode) {
        if (view != null) {
            view.hideFloatingView();
            // The view gets true only for error code 3000 and false for any other code.
            boolean denied = (errCode == 3000);
            view.showAccessDenied(denied);
        }
    }

    /**
     * Removes fetchedBinder through the controller and, on success, reports the view as having
     * left; does nothing once detached.
     */
    @Override
    public void onSaved() {
        if (binderController != null) {
            if (view != null) {
                view.ensureFloatView();
            }
            binderController.removeItem(fetchedBinder, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.onBinderLeft();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    showError(errCode);
                }
            });
        }
    }

    /**
     * Same update as setSigneesLocked, but the outcome is reported to the view as true or false
     * through onNotificationSet.
     */
    @Override
    public void setSignedState(boolean signed) {
        if (binderController != null && fetchedBinder != null) {
            binderController.updateSignatureFile(fetchedBinder, fetchedBinder.getName(), fetchedBinder.getOrderNumber(), signed, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    if (view != null) {
                        view.onNotificationSet(true);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.onNotificationSet(false);
                    }
                }
            });
        }
    }
}
