/*
 * Drives a transaction's detail screen: user actions on steps, reminders, custom data and
 * attachments are written through a BinderInteractor2, and its step and attachment callbacks are
 * pushed to the TransactionView. Most step and attachment changes end in fetchFlowAttachments,
 * which reloads references, filters them for the view and lists the folder of the first one
 * through the file watcher. initFromFlow must run first, since it creates the repository and the
 * file watcher and registers the meet listener. detachView releases the repository's subscriptions
 * and the file watcher, drops any pending meet change and nulls the fields, so later calls guarded
 * by a null check do nothing. Custom data is written back as JSON with the parsed object under a
 * "fenvaRia" key.
 */
package app.transaction;

import app.action.AbsFlowDetailsPresenter;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor2;
import app.binder.BinderService;
import app.binder.BinderTransactionInteractor;
import app.binder.MeetInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.TransactionListInteractor;
import app.binder.UserMeetsInteractor;
import app.binder.ViewTokenInteractorImpl;

import app.common.FenvaRiaBuilder;

import app.events2.Payload;

import app.files.PageElementsDataProvider;
import app.files.PageElementsSource;

import app.fenvaria.CreateFenvaRia;

import app.model.Activity2;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.WorkflowStep;

import app.notification.NotificationHelper;

import app.process.TransactionProcessor;

import action.await.TransactionStepViews;

import com.google.gson.Gson;

import com.talmelor.central.auth.AuthResult;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.action.TransactionStepsKt;
import com.belrazo.util.Log;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.events2.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TransactionPresenter<V extends TransactionView> extends AbsFlowDetailsPresenter<V, Transaction> implements BinderInteractor2.BinderInteractorListener, BinderService.ActivityListener, PageElementsSource {
    private static final String TAG = "TransactionContract";

    /**
     * Board read through a view token by findTransactionObject and returned by getBinder; it is
     * separate from the inherited binder field used everywhere else.
     */
    private Board binder4;
    /**
     * Transaction found by findTransactionObject; null until that lookup succeeds.
     */
    private Transaction transaction;
    /**
     * Created in initFromFlow and nulled in detachView. setEditor, updateStepDetails, addComment,
     * reloadTransaction and deleteAttachment call it without a null check, so they need
     * initFromFlow to have run and detachView not to have run yet.
     */
    private BinderInteractor2 repository;
    /**
     * Meet change source; it subscribes to all meets only when a first pending change is set, and
     * is reset when that change is cleared.
     */
    private final MeetInteractor notifier = new UserMeetsInteractor();;
    /**
     * Pending UserBinder whose board id is compared against meet changes; null means no meet
     * subscription was started through setPendingChange.
     */
    private UserBinder currentChange = null;
    /**
     * Meet creations, updates and deletions all lead to the same board id check in
     * refreshIfChanged.
     */
    private final MeetInteractor.MeetChangeListener changeListener = new MeetInteractor.MeetChangeListener() {
        @Override
        public void onMeetsCreated(List<UserBinder> binders) {
            refreshIfChanged(binders);
        }

        @Override
        public void onMeetsUpdated(List<UserBinder> binders) {
            refreshIfChanged(binders);
        }

        @Override
        public void onMeetsDeleted(List<UserBinder> binders) {
            refreshIfChanged(binders);
        }
    };
    /**
     * Folder watcher over the inherited binder; it stays null when binder was null at
     * initFromFlow, and loadFirstFile tries to create it again.
     */
    protected BinderFileFolderService fileManager;

    /**
     * Collects the given files plus the file behind each page and creates one reference per file,
     * each in its own request; pages without a file are skipped. For example two files and three
     * pages, one of them without a file, give four createReferences calls. Nothing happens before
     * initFromFlow or after detachView, and an empty collection only logs an error.
     */
    @Override
    protected void onFilesAdded(List<File2> refs, List<BinderPage> pageRefs) {
        Log.d(TAG, "createAttachments()");
        if (repository == null) {
            return;
        }

        List<File2> fileList = new ArrayList<>();
        if (refs != null && !refs.isEmpty()) {
            fileList.addAll(refs);
        }

        if (pageRefs != null && !pageRefs.isEmpty()) {
            for (BinderPage pageRef : pageRefs) {
                File2 file = pageRef.getFile();
                if (file != null) {
                    fileList.add(file);
                }
            }
        }

        if (fileList.isEmpty()) {
            Log.e(TAG, "Transaction createAttachments refs can not be null");
            return;
        }

        for (File2 file : fileList) {
            // Results and errors are only logged, and a failure for one file does not stop the
            // requests for the others.
            repository.createReferences(file, true, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.i(TAG, "Transaction createReference onCompleted called with: response = {}", result);
                }

                @Override
                public void onError(int code, String error) {
                    Log.e(TAG, "createReference onError errorCode = {}, message = {}", code, error);
                }
            });
        }
    }

    /**
     * Element loading for a page is delegated to PageElementsDataProvider with this presenter as
     * the source.
     */
    @Override
    public List getPageElements(BinderPage page) {
        return PageElementsDataProvider.loadPageElements(this, page);
    }

    /**
     * Deletes by object id with no callback through deleteAttachment, which needs the repository
     * to be set.
     */
    public void onDeleteAttachment(long objectId) {
        deleteAttachment(objectId);
    }

    /**
     * Handles two bus event types before passing every payload, handled or not, to the parent
     * handler. For types 210 and 238 the payload data is cast to a list of ids; when the data is
     * null the view receives null.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        List<Long> ids = null;
        switch (payload.getType()) {
            case 210: {
                if (payload.getData() != null) {
                    ids = (List<Long>) payload.getData();
                }
                if (view != null) {
                    view.onAttachmentsReviewed(ids);
                }
                break;
            }

            case 238: {
                if (payload.getData() != null) {
                    ids = (List<Long>) payload.getData();
                }
                if (view != null) {
                    view.showIdsUpdated(ids);
                }
                break;
            }
        }
        // Called for every type, so the parent still sees the events handled above.
        super.onSubscribeEvent(payload);
    }

    /**
     * Added steps only reach the view, while updated and deleted steps also trigger an attachment
     * reload.
     */
    @Override
    public void onStepsAdded(List<Transaction.Step> steps) {
        if (view != null) {
            view.showSteps(steps);
        }
    }

    @Override
    public void onStepsUpdated(List<Transaction.Step> steps) {
        if (view != null) {
            view.showStepUpdates(steps);
        }
        // References are reloaded after each step update, as they are after step deletions and
        // every attachment change.
        fetchFlowAttachments();
    }

    @Override
    public void onStepsDeleted(List<Transaction.Step> steps) {
        if (view != null) {
            view.showStepsFromRepo(steps);
        }
        fetchFlowAttachments();
    }

    /**
     * Any attachment change reloads the whole reference list instead of applying the given
     * references.
     */
    @Override
    public void onAttachmentsCreated(List<BinderReference> references) {
        fetchFlowAttachments();
    }

    @Override
    public void onAttachmentsUpdated(List<BinderReference> references) {
        fetchFlowAttachments();
    }

    @Override
    public void onAttachmentsDeleted(List<BinderReference> references) {
        fetchFlowAttachments();
    }

    /**
     * Permission changes are ignored.
     */
    @Override
    public void onPermissionChanged(int permission) {
    }

    /**
     * After the parent's handling, rebinds the repository to the current object with this
     * presenter as listener; the repository is not null-checked, so it must exist whenever
     * baseObject is set.
     */
    @Override
    public void onUpToDate(boolean success) {
        super.onUpToDate(success);
        if (baseObject != null) {
            repository.bind(baseObject, this);
        }
    }

    @Override
    public void onBinderLoaded() {
    }

    /**
     * The parent detach runs first, then the pending meet change, the repository subscriptions and
     * the folder watcher are released.
     */
    @Override
    public void detachView() {
        super.detachView();
        clearPendingChange();
        if (repository != null) {
            repository.releaseSubscriptions();
            repository = null;
        }

        if (fileManager != null) {
            fileManager.clear();
            fileManager = null;
        }
    }

    @Override
    public void bindView(V view) {
        super.bindView(view);
    }

    /**
     * Uses a new TransactionListInteractor on the inherited binder instead of the repository; the
     * callback is null, so the outcome is not reported back.
     */
    public void deleteTransaction() {
        TransactionListInteractor interactor = new TransactionListInteractor();
        interactor.setBinder(binder);
        interactor.deleteTransaction(baseObject, null);
    }

    /**
     * Stores the auth result in the transaction's custom data: the current custom data is parsed,
     * vendor auth info with the auth id, login account and the current user's id is attached, and
     * the whole object is written back. A null result does nothing, and a JSON failure is rethrown
     * as a RuntimeException.
     */
    public void updateMeetViewHolder(AuthResult result) {
        String json = "";
        if (result != null) {
            CreateFenvaRia fenvaRia = FenvaRiaBuilder.parse(baseObject.getCustomData());

            CreateFenvaRia.VendorAuthInfo authInfo = new CreateFenvaRia.VendorAuthInfo();
            authInfo.setAuthId(result.getAuthId());
            authInfo.setLoginAccount(result.getLoginAccount());
            authInfo.setUserId(MyProfileInteractorImpl.getInstance().getPermissions().getUserId());
            fenvaRia.setVendorAuthInfo(authInfo);

            try {
                JSONObject obj = new JSONObject();
                // The Gson output is wrapped under "fenvaRia" so the stored custom data keeps
                // the same shape that FenvaRiaBuilder.parse reads.
                obj.put("fenvaRia", new JSONObject(new Gson().toJson(fenvaRia)));
                json = obj.toString();
                Log.d(TAG, "updateTimeBookingAuthResult customData = {}", json);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Skipped after detachView; json is non-empty whenever the try block completed.
            if (!json.isEmpty() && repository != null) {
                repository.updateCustomData(json, null);
            }
        }
    }

    /**
     * Records a view time for the first open visible step assigned to the current user. It returns
     * early for a board-type binder whose workflow status is not 10, or when the transaction is
     * null, a mock, of type 0 or not in status 10. If no such step exists or the repository is
     * gone, the callback is never called.
     */
    public void updateViewTime(ResultCallback2<Void> callback) {
        Log.d(TAG, "updateTransactionViewTime: ");
        if (binder != null && binder.isBoardType()) {
            if (binder.getWorkflow().getStatus() != 10) {
                return;
            }
        }

        if (baseObject == null || baseObject.isMock() || baseObject.getType() == 0 ||
                baseObject.getStatus() != 10) {
            return;
        }
        // first open step assigned to the current user
        Transaction.Step myStep = null;
        for (Transaction.Step step : baseObject.getVisibleSteps()) {
            // Terminal steps are skipped even when they are assigned to the current user.
            if (!step.isTerminal() && TransactionStepViews.Validator.isCurrentUser(step.getAssignee())) {
                myStep = step;
                break;
            }
        }

        if (myStep != null && repository != null) {
            Log.d(TAG, "updateTransactionViewTime: step.getId() = {}", myStep.getId());
            repository.updateViewTime(myStep.getId(), callback);
        }
    }

    /**
     * Sends the step ids to reopenSteps; on error code 409 a view that is a
     * TransactionReviewCallback is asked to refresh, and other errors are only logged.
     */
    public void submitStep(List<String> stepIds) {
        if (repository != null) {
            repository.reopenSteps(stepIds, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.i(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "submitStep onError message = " + s);
                    if (i == 409) {
                        if (view != null && view instanceof TransactionReviewCallback) {
                            ((TransactionReviewCallback) view).refreshView();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the editor through setEditor4 and, for type 40 transactions, also rewrites the custom
     * data: the previous host is moved into the participant list unless already present, and a new
     * host is built from boardId and name. Both requests are sent without waiting for each other,
     * and the callback covers only the setEditor4 request.
     */
    public void setEditor(BoardUserGroup group, String boardId, String account, String name, Boolean enable, ResultCallback2<Void> callback) {
        repository.setEditor4(group, boardId, account, enable, callback);

        if (baseObject.getType() == 40) {
            CreateFenvaRia fenvaRia = FenvaRiaBuilder.parse(baseObject.getCustomData());
            CreateFenvaRia.User user = fenvaRia.getHost();
            if (user != null) {
                // A missing list is created so the old host can be added; the contains check
                // relies on CreateFenvaRia.User equality.
                if (fenvaRia.getParticipants() == null) {
                    fenvaRia.setParticipants(new ArrayList<>());
                }
                if (fenvaRia.getParticipants() != null && !fenvaRia.getParticipants().contains(user)) {
                    fenvaRia.getParticipants().add(user);
                }
            }
            // The host is replaced even when there was no previous host; the last two User fields
            // stay null.
            fenvaRia.setHost(new CreateFenvaRia.User(boardId, name, null, null));

            String json = "";
            try {
                JSONObject obj = new JSONObject();
                obj.put("fenvaRia", new JSONObject(new Gson().toJson(fenvaRia)));
                json = obj.toString();
                Log.d(TAG, "setEditor customData={}", json);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            if (!json.isEmpty()) {
                WorkflowStep workflowStep = baseObject.getWorkflowStep();
                // Mock transactions with a workflow step store the data on that step; all others
                // update the transaction's own custom data.
                if (baseObject.isMock() && workflowStep != null) {
                    repository.updateFlowStepCustomData(workflowStep, json, null);
                } else {
                    repository.updateCustomData(json, null);
                }
            }
        }
    }

    /**
     * Static, so it needs no bound presenter. Nothing is sent when the transaction has no callback
     * URL or the built body is empty. An access token is requested first: on success the request
     * is forwarded with the token, and on failure it is still sent through sendHttpRequest without
     * one.
     */
    public static void sendCallbackUrl(Transaction transaction, Transaction.Step step, Transaction.StepAction action) {
        String url = transaction.getCallbackUrl();
        Log.d(TAG, "sendRequestToCallbackUrl: url={}", url);
        if (!TextUtils.isEmpty(url)) {
            String body = TransactionProcessor.buildNewRequestBody(transaction, step, action);
            Log.d(TAG, "sendRequestToCallbackUrl: body={}", body);
            if (!TextUtils.isEmpty(body)) {
                MyProfileInteractorImpl.generateAccessToken(new ResultCallback2<String>() {
                    @Override
                    public void onResult(String token) {
                        TransactionProcessor.forwardHttpRequest(url, body, token, null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        TransactionProcessor.sendHttpRequest(url, body, null, null);
                    }
                });
            }
        }
    }

    /**
     * Submits the step with the given action, code and user names, with the boolean argument fixed
     * to false. A 409 error refreshes a review view only when code is not -1 and the transaction
     * type is not 77; every other error is only logged.
     */
    public void submitStepWithOutcome(Transaction.Step step, Transaction.StepAction action, int code, String userId, String firstName, String lastName) {
        if (repository != null) {
            repository.submitStep(step, action, code, userId, firstName, lastName, false, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.d(TAG, "submitStep onCompleted 1");
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "submitStep onError message 01 = " + s);
                    if (code != -1 && i == 409
                            && baseObject.getType() != 77) {
                        if (view != null && view instanceof TransactionReviewCallback) {
                            ((TransactionReviewCallback) view).refreshView();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same error handling as submitStepWithOutcome, but the request goes through completeStep with
     * only the step and code.
     */
    public void setStepStatus(Transaction.Step step, int code) {
        if (repository != null) {
            repository.completeStep(step, code, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.d(TAG, "submitStep onCompleted 1");
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "submitStep onError message 01 = " + s);
                    if (code != -1 && i == 409 && baseObject.getType() != 77) {
                        if (view != null && view instanceof TransactionReviewCallback) {
                            ((TransactionReviewCallback) view).refreshView();
                        }
                    }
                }
            });
        }
    }

    /**
     * The time is passed unchanged to setReminderTime; a 409 error refreshes a review view, and
     * any other error is only logged.
     */
    public void setReminderMe(long time) {
        if (repository != null) {
            repository.setReminderTime(time, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void v) {
                    Log.i(TAG, "setMyReminderMe onCompleted");
                }

                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "setMyReminderMe onError message = " + s);
                    if (i == 409) {
                        if (view != null && view instanceof TransactionReviewCallback) {
                            ((TransactionReviewCallback) view).refreshView();
                        }
                    }
                }
            });
        }
    }

    /**
     * Errors are only logged, with no view refresh on 409, unlike the other step submissions.
     */
    public void submitStepNote(Transaction.Step step, Transaction.StepAction action, String customData) {
        if (repository != null) {
            repository.submitStepCustomData(step, action, customData, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    Log.d(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "submitStep onError message = " + s);
                }
            });
        }
    }

    /**
     * Passes straight to setAssignee2 without a repository check, so it must not run after
     * detachView.
     */
    public void updateStepDetails(Transaction.Step step, String iconId, String title, Boolean success, ResultCallback2<Void> callback) {
        repository.setAssignee2(step, iconId, title, success, callback);
    }

    /**
     * When the repository is gone the request is dropped and the callback is never called.
     */
    public void sendReminder(Transaction.Step step, boolean toPreparer, ResultCallback2<Void> callback) {
        if (repository != null) {
            repository.sendReminder(step, toPreparer, callback);
        }
    }

    /**
     * Sends the message through markAsCompleted2 and then, without waiting for its result, deletes
     * stale attachments computed from the current transaction state.
     */
    public void addComment(String message, ResultCallback2<Void> callback) {
        repository.markAsCompleted2(message, callback);
        removeStaleAttachments();
    }

    /**
     * Rebinds only when there is an object, but subscribes to steps in every case, so it needs the
     * repository.
     */
    public void reloadTransaction() {
        if (baseObject != null) {
            repository.bind(baseObject, this);
        }
        repository.subscribeSteps();
    }

    /**
     * Two chained lookups through a view token: first the board, stored in binder4, then the
     * transaction with the current object's sequence, stored in transaction and shown on a review
     * view. If the board read fails the second lookup never runs; both errors are only logged.
     */
    public void findTransactionObject(String objectId) {
        ViewTokenInteractorImpl viewTokenInteractor = new ViewTokenInteractorImpl();
        viewTokenInteractor.setViewToken(objectId);
        viewTokenInteractor.readBoard(null, new ResultCallback2<Board>() {
            @Override
            public void onResult(Board object) {
                binder4 = object;
                // binder4 is set before this lookup, so getBinder can return a board while
                // getTransaction is still null or holds an older result.
                viewTokenInteractor.findTransactionObject(baseObject.getSequence(), new ResultCallback2<Transaction>() {
                    @Override
                    public void onResult(Transaction tx) {
                        transaction = tx;

                        if (view != null && view instanceof TransactionReviewCallback) {
                            ((TransactionReviewCallback) view).showTransaction(tx);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * The view's float view is ensured before the request, even when the repository is gone; the
     * result goes through the inherited executeRequest handler.
     */
    public void deleteActionAttachment(BinderReference ref) {
        Log.i(TAG, "deleteActionAttachment: attachment={}", ref);
        if (view != null) {
            view.ensureFloatView();
        }

        if (repository != null) {
            repository.deleteReferences(Arrays.asList(ref), executeRequest(Void.class, TAG));
        }
    }

    /**
     * No callback and no repository check.
     */
    public void deleteAttachment(long objectId) {
        repository.deleteReference(objectId, null);
    }

    /**
     * Loads every reference and keeps only those of type 0 or 5 whose original file still exists;
     * the view always gets the filtered list, possibly empty, and then the first kept reference's
     * folder is listed. For example references of types 0, 5 and 3, where the type 5 one has its
     * original deleted, leave only the type 0 one. On error the view is not updated.
     */
    public void fetchFlowAttachments() {
        if (repository == null) {
            return;
        }

        repository.loadReferences(new ResultCallback2<List<BinderReference>>() {
            @Override
            public void onResult(List<BinderReference> objects) {
                Log.i(TAG, "fetchFlowAttachments: success");
                List<BinderReference> newRefs = new ArrayList<>();
                if (objects != null && !objects.isEmpty()) {
                    for (BinderReference ref : objects) {
                        switch (ref.getType()) {
                            case 0:
                            case 5: {
                                if (!ref.isOriginalFileDeleted()) {
                                    newRefs.add(ref);
                                }
                                break;
                            }
                        }
                    }
                }

                if (view != null) {
                    view.showAttachments(newRefs);
                }

                // Runs even when the view is gone.
                loadFirstFile(newRefs);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Finds the folder of the first entity in the first reference, a file's parent or a page's
     * file's parent, and lists it through the file watcher, creating the watcher if needed. Any
     * other entity type, an empty reference file list or a null parent ends without listing.
     */
    private void loadFirstFile(List<BinderReference> refs) {
        if (refs != null && !refs.isEmpty()) {
            BinderReference first = refs.get(0);
            List<EntityBase> baseList = first.getReferenceFiles();
            if (baseList.isEmpty()) {
                return;
            }

            EntityBase object = baseList.get(0);
            Folder folder = null;
            if (object instanceof File2) {
                folder = ((File2) object).getParent();
            } else if (object instanceof BinderPage) {
                folder = ((BinderPage) object).getFile().getParent();
            }
            if (folder != null) {
                if (fileManager == null) {
                    initFileWatcher();
                }
                // Still null when the inherited binder is null, since initFileWatcher then creates
                // nothing.
                if (fileManager != null) {
                    fileManager.listFiles(folder, null);
                }
            }
        }
    }

    // deletes pending attachments that no longer belong to an active step
    private void removeStaleAttachments() {
        // For type 30, each type-0 reference that matches no status-20 uploader step is queued for
        // deletion. For type 50, all type-0 references are queued only when no visible step has
        // status 20. Any other type deletes nothing.
        List<BinderReference> refs = new ArrayList<>();
        if (baseObject.getType() == 30) {
            List<Transaction.Step> steps = new ArrayList<>();
            for (Transaction.Step step : baseObject.getVisibleSteps()) {
                if (step.getStatus() == 20 &&
                        TransactionStepsKt.isUploaderStep(step)) {
                    steps.add(step);
                }
            }
            List<BinderReference> matches = baseObject.getTransactions(ref -> isPendingAttachment(ref));
            for (BinderReference ref : matches) {
                BinderReference selected = null;
                Long value = ref.getCustomDataStepSequence();
                for (Transaction.Step step : steps) {
                    // A stored step sequence takes precedence; only references without one fall
                    // back to comparing creator and assignee. For example a reference with
                    // sequence 3 is kept only if an active uploader step has sequence 3, whoever
                    // created it.
                    if (value != null ? value.longValue() == step.getSequence() : ref.getCreator().equals(step.getAssignee())) {
                        selected = ref;
                        break;
                    }
                }
                if (selected == null) {
                    refs.add(ref);
                }
            }
        } else if (baseObject.getType() == 50) {
            boolean active = false;
            for (Transaction.Step step : baseObject.getVisibleSteps()) {
                if (step.getStatus() == 20) {
                    active = true;
                    break;
                }
            }
            // A single status-20 step keeps every type-0 reference.
            if (!active) {
                refs.addAll(baseObject.getTransactions(ref -> isPendingItem(ref)));
            }
        }
        // One batched delete with no callback; nothing is sent when every reference is kept.
        if (!refs.isEmpty()) {
            repository.deleteReferences(refs, null);
        }
    }

    /**
     * Filter for the type-30 branch; accepts references of type 0.
     */
    private static Boolean isPendingAttachment(BinderReference ref) {
        return ref.getType() == 0;
    }

    /**
     * Filter for the type-50 branch; the same type 0 test.
     */
    private static Boolean isPendingItem(BinderReference ref) {
        return ref.getType() == 0;
    }

    /**
     * Runs the parent's init first, then creates the repository and the file watcher; the meet
     * listener is registered here, but meets are only subscribed once setPendingChange is called.
     */
    @Override
    public void initFromFlow(Activity2 activity) {
        super.initFromFlow(activity);
        // create the binder interactor
        repository = new BinderTransactionInteractor();

        initFileWatcher();

        notifier.setMeetListener(changeListener);
    }

    /**
     * Does nothing while binder is null. Each call creates a new watcher and replaces the field.
     * Only file updates and deletions trigger an attachment reload; the other folder and page
     * events are ignored.
     */
    private void initFileWatcher() {
        if (binder != null) {
            fileManager = new BinderFileFolderInteractorImpl();
            // make sure to call the release subscriptions when the presenter class is detached from
            // the view.
            fileManager.subscribe(binder, new BinderFileFolderService.FolderListener() {
                @Override
                public void onFilesUpdated(List<File2> files) {
                    Log.d(TAG, "onBinderFilesUpdated = {}", files);
                    fetchFlowAttachments();
                }

                @Override
                public void onFilesDeleted(List<File2> list) {
                    Log.d(TAG, "onBinderFilesDeleted: ");
                    fetchFlowAttachments();
                }

                // Only changed and deleted files can change the attachments shown.
                @Override
                public void onFilesCreated(List<File2> data) {
                }

                @Override
                public void onFolderUpdated(Folder data) {
                }

                @Override
                public void onPagesCreated(List<BinderPage> data) {
                }

                @Override
                public void onPagesUpdated(List<BinderPage> data) {
                }

                @Override
                public void onPagesDeleted(List<BinderPage> data) {
                }

                @Override
                public void onOrderChanged() {
                }

                @Override
                public void onFoldersCreated(List<Folder> data) {
                }

                @Override
                public void onFoldersUpdated(List<Folder> data) {
                }

                @Override
                public void onFoldersDeleted(List<Folder> data) {
                }
            }, null);
        }
    }

    /**
     * The first pending change starts the subscription to all meets; later ones only replace the
     * tracked binder when its board id differs, without subscribing again.
     */
    protected void setPendingChange(UserBinder binder) {
        if (currentChange != null) {
            if (!currentChange.getBoardId().equals(binder.getBoardId())) {
                currentChange = binder;
            }
        } else {
            currentChange = binder;
            notifier.subscribeAllMeets(null);
        }
    }

    /**
     * Resets the notifier only when a change was pending, matching the subscription started in
     * setPendingChange.
     */
    protected void clearPendingChange() {
        if (currentChange != null) {
            notifier.reset();
            currentChange = null;
        }
    }

    /**
     * Tells an ActionDetailsFragment view that recipients were cleared for each changed meet whose
     * board id matches the pending one, so a matching id listed twice calls it twice. Without a
     * pending change it does nothing.
     */
    private void refreshIfChanged(List<UserBinder> binders) {
        if (currentChange == null) {
            return;
        }
        for (UserBinder binder : binders) {
            if (binder.getBoardId().equals(currentChange.getBoardId())) {
                if (view instanceof ActionDetailsFragment) {
                    ((ActionDetailsFragment) view).onRecipientsCleared();
                }
            }
        }
    }

    /**
     * In read-only mode nothing happens; otherwise the user board is marked read and the binder's
     * notification is cancelled.
     */
    public void releaseBinder() {
        if (binder != null && !readOnly) {
            binder.getUserBoard().markAsRead3(null);
            NotificationHelper.getInstance().cancelBinderNotification(binder.getObjectId());
        }
    }

    /**
     * Activity updates and removals are ignored; only additions refresh the view.
     */
    @Override
    public void onActivitiesUpdated(List<Transaction> activities) {
    }

    @Override
    public void onActivitiesRemoved(List<Transaction> items) {
    }

    /**
     * Refreshes the view once per added activity equal to the current object, then posts an update
     * event whatever was added, even for a null list.
     */
    @Override
    public void onActivitiesAdded(List<Transaction> activities) {
        if (activities != null) {
            for (Transaction item : activities) {
                if (baseObject != null && baseObject.equals(item)) {
                    if (view != null) {
                        view.refreshView();
                    }
                }
            }
        }
        postObjectUpdateEvent();
    }

    /**
     * Clears the inherited flowService when present; the repository and watcher are left to
     * detachView.
     */
    public void unregisterListener() {
        if (flowService != null) {
            flowService.clear();
        }
    }

    /**
     * Board from the last successful findTransactionObject, not the inherited binder.
     */
    public Board getBinder() {
        return binder4;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Posts the current object as a type 244 payload on the app event bus, only for board-type
     * binders; binder must not be null here.
     */
    private void postObjectUpdateEvent() {
        if (binder.isBoardType()) {
            Log.d(TAG, "postActionObjectUpdateEvent mBaseObject = {}", baseObject);
            Payload objectEvt = new Payload(baseObject, 244);
            EventBus.getDefault().post(objectEvt);
        }
    }
}
