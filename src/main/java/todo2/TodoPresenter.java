package todo2;

import app.action.AbsFlowDetailsPresenter;
import app.binder.MeetingInteractor;
import app.binder.BinderTodoListInteractor;
import app.binder.CollaborationInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.TodoProfileInteractor;
import app.binder.ViewTokenInteractorImpl;
import app.events2.Payload;
import app.image.BinderActionUtil;
import app.livechat.MEPClientDelegate;
import app.model.Board;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Task2;
import app.model.TodoEntity;
import app.model.User;
import app.model.UserBinder;
import app.ui.EmoticonMap;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TodoPresenter extends AbsFlowDetailsPresenter<TodoView, Task2> implements CollaborationInteractor.CollaborationCallback {
    /**
     * Package-visible so the copy and move callbacks log under the same tag.
     */
    static final String TAG = "n";

    /**
     * Created by initTodoInteractor and released and set to null by detachView. Most actions check
     * it and do nothing while it is null.
     */
    CollaborationInteractor interactor;
    /**
     * Set by copyOrMoveTo and read by CopyTodoCallback once the target binder arrives, so it picks
     * the path for the next copy or move.
     */
    boolean isMove;
    /**
     * When true, onUpToDate replaces the base object with the matching Task2 from its binder's
     * to-do list before binding.
     */
    private boolean fromMyTodoList = false;
    /**
     * Both fields are filled only by loadTodo's callbacks and stay null until those requests
     * succeed.
     */
    private Board board;
    private Task2 todoObject;

    /**
     * Appends the fetched feed entries to the view and only logs errors. bindTodo calls it only
     * for to-dos that are not mock.
     */
    private void subscribeActivities() {
        if (interactor != null) {
            interactor.fetchAllBoards(new ResultCallback2<List<Feed2>>() {
                @Override
                public void onResult(List<Feed2> feeds) {
                    if (view != null) {
                        view.appendFeeds(feeds);
                    }
                }

                @Override
                public void onError(int i, String message) {
                    Log.e(TAG, "subscribeActivities errorCode={}, message={}", i, message);
                }
            });
        }
    }

    /**
     * Sends updateBoardSettings with the flags true, true, false, whereas assignTo sends false,
     * true, true. With no interactor or base object the callback is never called.
     */
    private void assignToUser(User user, ResultCallback2<Void> callback) {
        Log.i(TAG, "assignToUser: newAssignee={}, mBaseObject={}", user, baseObject);
        if (interactor != null && baseObject != null) {
            interactor.updateBoardSettings(user, true, true, false, callback);
        }
    }


    /**
     * The old interactor is released before it is replaced. Without a base object this returns
     * early and keeps any previous interactor.
     */
    private void initTodoInteractor() {
        if (baseObject == null) {
            Log.w(TAG, "initTodoInteractor: no base object!");
            return;
        }
        if (interactor != null) {
            interactor.release();
        }
        interactor = createInteractor();
        interactor.loadBoardDetails(baseObject, this);
        interactor.setListener(MEPClientDelegate.getGeotagCustomListener());
        MEPClientDelegate.getCustomChatContentListener();
        interactor.registerObserver(null);
        interactor.fetchMembers(null);
    }

    /**
     * Expects baseObject to be non-null, since isMock is called on it even when initTodoInteractor
     * returns early.
     */
    private void bindTodo() {
        if (view != null) {
            view.showTodo(baseObject);
        }

        initTodoInteractor();
        if (!baseObject.isMock()) {
            subscribeActivities();
        }

    }

    /**
     * A to-do with a workflow step is reassigned through reassignTo, using the current user's id
     * and an empty email. Any other to-do makes the current user its assignee through
     * assignToUser. In both cases the given callback gets the outcome.
     */
    private void reassignActionToMyself(final ResultCallback2<Void> callback) {
        Log.i(TAG, "reassignActionToMyself");
        if (baseObject.getWorkflowStep() != null) {
            reassignTo(MyProfileInteractorImpl.getInstance().getPermissions().getUserId(), "", callback);
        } else {
            User me = MyProfileInteractorImpl.getInstance().getPermissions();
            assignToUser(me, callback);
        }
    }

    /** Public for the copy/move callbacks (CopyTodoCallback, CopyTodoDoneCallback). */
    @Override
    public void hideFloatingView() {
        super.hideFloatingView();
    }

    @Override
    public void showError(String message) {
        super.showError(message);
    }

    /** The to-do's activities (comments, assignments...) as first loaded. */
    @Override
    public void onItemsLoaded(List<Feed2> results) {
        if (view != null) {
            view.appendFeeds(results);
        }
    }

    /** Activities added to the to-do since. */
    @Override
    public void onUsersLoaded(List<Feed2> items) {
        if (view != null) {
            view.showNewFeeds(items);
        }
    }

    /** Activities of the to-do that changed (an edited comment). */
    @Override
    public void onItemsUpdated(List<Feed2> items) {
        if (view != null) {
            view.showFeeds(items);
        }
    }

    @Override
    public void onMembersChanged(List<BinderReference> members) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", members);
        if (view != null) {
            // Any member change only triggers a full attachment refresh, and the list itself is
            // only logged.
            view.refreshAttachments();
        }
    }

    @Override
    public void onReset() {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onDisconnected() {
        if (view != null) {
            view.showTodoId(baseObject.getMyReminderTime());
        }
    }

    @Override
    public void onPermissionChanged(int permission) {

    }

    @Override
    public void sendMessage(final String msgText, final List<String> msgRefs) {
        if (interactor == null) {
            return;
        }
        String content = msgText;
        String markupContent = content;
        // Each emoticon key is applied as a regular expression, per String.replaceAll.
        // markupContent keeps the original text only when a replacement changed it and is
        // otherwise empty. With an entry "a" -> "b", "abc" gives content "bbc" and markupContent
        // "abc", while "xyz" gives "xyz" and "". Null or empty text passes through unchanged.
        if (!TextUtils.isEmpty(msgText)) {
            // apply the emoticon replacements to the message text
            content = msgText;
            Map<String, String> emotiMap = EmoticonMap.getEmoticons();
            Set<Map.Entry<String, String>> entrySet = emotiMap.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                content = content.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            markupContent = msgText;
            if (content.equals(msgText)) {
                markupContent = "";
            }
        }
        // The request's outcome is only logged. The view's tags and pages update right away,
        // without waiting for the request.
        interactor.createComment(content, markupContent, msgRefs, null, 0, null, null, new ResultCallback2<Feed>() {
            @Override
            public void onResult(Feed comment) {
                Log.i(TAG, "Todo createComment(), completed.");
            }

            @Override
            public void onError(int i, String message) {
                Log.e(TAG, "Todo createComment(), errorCode={}, message={}", i, message);
            }
        });
        if (view != null) {
            view.showTagsAndPages(msgRefs, getMentionSource());
        }
    }

    @Override
    public void updateComment2(String text, long old, String newText) {
        if (interactor == null) {
            return;
        }
        // Edits reuse the same createComment call with text and old in the fourth and fifth
        // positions and no content or references. The view is then refreshed with no references.
        interactor.createComment(null, null, null, text, old, null, null, new ResultCallback2<Feed>() {
            @Override
            public void onResult(Feed comment) {
                Log.i(TAG, "Todo createComment(), completed.");
            }

            @Override
            public void onError(int i, String message) {
                Log.e(TAG, "Todo createComment(), errorCode={}, message={}", i, message);
            }
        });
        if (view != null) {
            view.showTagsAndPages(null, getMentionSource());
        }
    }

    @Override
    public void setDueDate(long dueTime) {
        if (interactor != null) {
            // The due time goes through the interactor's leaveBoard. Success hides the floating
            // view, and failure is only logged.
            interactor.leaveBoard(dueTime, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    hideFloatingView();
                }

                @Override
                public void onError(int i, String message) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", i, message);
                }
            });
        }
    }

    /**
     * Uses the same emoticon and markup rule as sendMessage and ignores a null comment. It uses
     * the interactor without checking it, so it needs a bound, attached presenter.
     */
    public void updateComment(Feed2 comment, String msgText, List<String> msgRefs) {
        if (comment == null) {
            return;
        }
        String content = msgText;
        String makeupContent = msgText;
        if (!TextUtils.isEmpty(msgText)) {
            // apply the emoticon replacements to the message text
            Map<String, String> emotiMap = EmoticonMap.getEmoticons();
            Set<Map.Entry<String, String>> entrySet = emotiMap.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                content = content.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            makeupContent = msgText;
            if (content.equals(msgText)) {
                makeupContent = "";
            }
        }
        interactor.updateComment(comment.getTodoComment(), content, makeupContent, msgRefs, null, null, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
            }

            @Override
            public void onError(int i, String message) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", i, message);
            }
        });
    }

    @Override
    public void setRemindMe(long remindDateTime) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", remindDateTime);
        if (interactor != null) {
            // Sends the reminder time to markAsRead with true and only logs the outcome.
            interactor.markAsRead(remindDateTime, true, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void unused) {
                    Log.i(TAG, "setRemindMe: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, message);
                }
            });

        } else {
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    @Override
    public void onUpToDate(boolean fullSynced) {
        super.onUpToDate(fullSynced);
        Log.d(TAG, "onBinderLoadSuccess(), mIsFromMytodoList={}", fromMyTodoList);

        // The binder id comes from baseObject.getType(). The first fetched entry that is a Task2
        // with the same sequence replaces baseObject and is bound.
        if (fromMyTodoList) {
            // look up the full todo object by its sequence in the binder's todo list
            final MeetingInteractor todoInteractor = new BinderTodoListInteractor();
            Board binder = new Board();
            binder.setObjectId(baseObject.getType());
            todoInteractor.searchMeetings(binder, null);
            todoInteractor.fetchRecentMeetings(new ResultCallback2<List<TodoEntity>>() {
                @Override
                public void onResult(final List<TodoEntity> response) {
                    Log.i(TAG, "onCompleted called with: response = {}", response);
                    for (final TodoEntity binderTodoList : response) {
                        if (binderTodoList instanceof Task2 && binderTodoList.getSequence() == baseObject.getSequence()) {
                            // baseObject has to be replaced before bindTodo, which shows it and
                            // hands it to the new interactor.
                            baseObject = (Task2) binderTodoList;
                            bindTodo();
                            if (view != null) {
                                view.showEmptyState();
                            }
                            return;
                        }
                    }
                    // When no entry matches, nothing is bound and only an error is logged.
                    Log.e(TAG, "Can't find the real BinderTodo");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            bindTodo();
        }
    }

    @Override
    public void completeTodo(final boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
        final BoardUserGroup assignee = baseObject.getAssignee();
        // Completing a to-do assigned to an org-type group first invites the current user if
        // needed and reassigns the to-do to them. On success completeTodo(true) runs again, so it
        // reaches setSubscribed only once the assignee is no longer an org-type group. On failure
        // the floating view is hidden.
        if (isCompleted && assignee != null && assignee.isOrgType()) {
            // re-assign the action item to me
            ensureFloatView();
            BinderActionUtil.inviteUserIfNeeded(binder, MyProfileInteractorImpl.getInstance().getPermissions().getUserId());
            reassignActionToMyself(new ResultCallback2<Void>() {
                @Override
                public void onResult(Void unused) {
                    completeTodo(true);
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideFloatingView();
                    Log.e(TAG, "reassignActionToMyself: errorCode={}, message={}", errorCode, message);
                }
            });
            return;
        }
        // Reopening shows the floating view here, while completion shows it only in the reassign
        // branch above. Both outcomes hide it through the view.
        if (!isCompleted) {
            ensureFloatView();
        }
        if (interactor != null) {
            interactor.setSubscribed(isCompleted, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void unused) {
                    if (view != null) {
                        view.hideFloatingView();
                        view.setCompletedState(isCompleted);
                    }
                    // On success an EventBus Payload is posted targeting this to-do, with type 188
                    // when completed and 189 when reopened.
                    Payload msg = new Payload(isCompleted ? 188 : 189);
                    msg.setTarget(baseObject);
                    EventBus.getDefault().post(msg);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "completeTodo: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        // After this, any action that checks the interactor does nothing until bindTodo creates a
        // new one.
        super.detachView();
        if (interactor != null) {
            interactor.release();
            interactor = null;
        }
    }

    @Override
    protected void onFilesAdded(final List<File2> uploadedFileList, final List<BinderPage> binderPageList) {
        Log.d(TAG, "createAttachments()");
        if (interactor == null) {
            return;
        }
        // Uploaded files come first, then binder pages. Null or empty lists are skipped, and when
        // both are empty no request is sent.
        List<EntityBase> refs = new ArrayList<>();
        if (uploadedFileList != null && !uploadedFileList.isEmpty()) {
            refs.addAll(uploadedFileList);
        }
        if (binderPageList != null && !binderPageList.isEmpty()) {
            refs.addAll(binderPageList);
        }
        if (refs.isEmpty()) {
            Log.e(TAG, "Todo createAttachments refs can not be null");
            return;
        }

        interactor.addReferences(refs, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                Log.i(TAG, "Todo createAttachments onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });

    }

    @Override
    public void onBinderLoaded() {

    }

    /**
     * Deletes the comment's to-do comment through deleteBoard and only logs the outcome. It needs
     * a live interactor.
     */
    public void deleteComment6(Feed2 comment) {
        if (comment == null) {
            return;
        }
        interactor.deleteBoard(comment.getTodoComment(), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "Todo deleteComment(), completed.");
            }

            @Override
            public void onError(int i, String message) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", i, message);
            }
        });
    }

    public void delete() {
        Log.i(TAG, "delete");
        if (interactor != null) {
            ensureFloatView();
            // The outcome goes to the callback that executeRequest(Void.class, TAG) builds.
            interactor.refreshBoards(executeRequest(Void.class, TAG));
        }
    }

    @Override
    public void onRefreshed() {
        if (view != null) {
            view.showEmptyState();
            view.refreshAttachments();
        }
    }

    public void assignTo(final User newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, baseObject);
        if (interactor == null || baseObject == null) {
            Log.i(TAG, "assignTo: assignee is not changed!");
            return;
        }
        boolean changed;
        // changed is true when an existing assignee is cleared or a non-null new assignee differs
        // from the current one. With current A and new null it is changed, and with both null it
        // is not, so no request is sent.
        if (newAssignee == null && baseObject.getAssignee() != null || newAssignee != null && !newAssignee.equals(baseObject.getAssignee())) {
            changed = true;
        } else {
            changed = false;
        }
        Log.i(TAG, "assignTo: changed={}", changed);

        if (changed) {
            interactor.updateBoardSettings(newAssignee, false, true, true, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void unused) {
                    Log.i(TAG, "assignTo: success");
                    if (view != null) {
                        view.onAssigneeChanged();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Only records the mode and tells the view. The work starts when processEvent receives a type
     * 180 event that carries the target binder.
     */
    public void copyOrMoveTo(boolean move) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", move);
        this.isMove = move;
        if (view != null) {
            view.showCopyOrMove(move);
        }
    }

    public void deleteTodoAttachment(BinderReference attachment) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", attachment);
        if (view != null) {
            view.ensureFloatView();
        }
        if (interactor != null) {
            // The view's floating view is shown first, and the outcome goes to the callback built
            // by executeRequest.
            interactor.removeMember(attachment, executeRequest(Void.class, TAG));
        }
    }

    /**
     * Runs two chained lookups: read the board for the token and store it, then find the Task2
     * with the base object's sequence. That Task2 is stored even when null, and its references are
     * shown as attachments. Each failure is only logged and leaves the earlier field as it was.
     */
    public void loadTodo(String todoObjectId) {
        final ViewTokenInteractorImpl viewTokenInteractor = new ViewTokenInteractorImpl();
        viewTokenInteractor.setViewToken(todoObjectId);

        viewTokenInteractor.readBoard(null, new ResultCallback2<Board>() {
            @Override
            public void onResult(Board board) {
                TodoPresenter.this.board = board;
                viewTokenInteractor.findTodoObject(baseObject.getSequence(), new ResultCallback2<Task2>() {
                    @Override
                    public void onResult(Task2 businessCard) {
                        todoObject = businessCard;
                        if (todoObject != null) {
                            List<BinderReference> attachments = todoObject.getTodoReferences();
                            if (view != null) {
                                view.showAttachments(attachments);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "findTodoObject errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "readBinder errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Subscribe
    public void processEvent(Payload msg) {
        // Only the listed payload types do anything. Type 180 shows the floating view and fetches
        // the target binder from the payload, and CopyTodoCallback continues from there. The other
        // cases call the view directly, so a view must be attached.
        switch (msg.getType()) {
            case 180:
                ensureFloatView();
                final UserBinder targetBinder = (UserBinder) msg.getData();
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (interactor != null) {
                    interactor.fetchBoard(targetBinder, new CopyTodoCallback(this, targetBinder));
                }
                break;
            case 221:
                view.refreshAttachments();
                break;
            case 228:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_ADDED");
                view.onFlowStepAdded();
                break;
            case 230:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_EDITED");
                view.onFlowStepEdited();
                break;
            case 229:
                Log.d(TAG, "processEvent: ACTION_REGULAR_OBJECT_EDITED");
                view.onRegularObjectEdited();
                break;
        }
    }

    public Board getBinder() {
        return board;
    }

    public Task2 getTodoObject() {
        return todoObject;
    }

    /**
     * Package-visible, so a class in this package can supply a different CollaborationInteractor.
     */
    CollaborationInteractor createInteractor() {
        return new TodoProfileInteractor();
    }

    public void closeTodo(final ResultCallback2<Void> callback) {
        if (interactor == null) {
            return;
        }
        ensureFloatView();
        // Both outcomes hide the floating view before forwarding to the optional callback. With no
        // interactor the method returns and the callback is never called.
        interactor.syncBoards(new ResultCallback2<Void>() {
            @Override
            public void onResult(Void unused) {
                hideFloatingView();
                if (callback != null) {
                    callback.onResult(unused);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                hideFloatingView();
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void onMembersAdded(List<BinderReference> members) {
        Log.i(TAG, "onAttachmentsCreated: attachments={}", members);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void bindView(TodoView view) {
        super.bindView(view);
    }

    @Override
    public void onMembersRemoved(List<BinderReference> members) {
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", members);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    public void reassignTo(String userId, String email, ResultCallback2<Void> callback) {
        // The user id and email go to the interactor's renameBoard, which needs a live interactor.
        interactor.renameBoard(userId, email, callback);
    }

    public void setFromMyTodoList(boolean fromMyTodoList) {
        // Must be set before onUpToDate runs, since only that method reads it.
        this.fromMyTodoList = fromMyTodoList;
    }
}
