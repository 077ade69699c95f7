package app.todo;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MeetingInteractor;
import app.binder.BinderTodoListInteractor;
import app.binder.CollaborationInteractor;
import app.binder.ResultCallback2;
import app.binder.TodoProfileInteractor;
import app.model.BoardUserGroup;
import app.model.Board;
import app.model.Task2;
import app.model.User;
import app.model.UserBinder;
import app.mvp.BasePresenter;
import app.mvp.Presenter;
import app.util.StringUtils;

import com.belrazo.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TodoCreatePresenter extends BasePresenter<TodoCreateView, UserBinder> {
    private static final String TAG = "a";

    private MeetingInteractor todoApi;
    private BinderService assignmentManager;
    private Board parent;
    private CollaborationInteractor taskUpdater;
    /**
     * Follow-up update requests still outstanding for the to-do being created.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * Returns true only for the completion that brings the count to 0 or below, which is also when
     * the view is closed.
     */
    private boolean decrementAndCheckDone() {
        int count = pendingCount.decrementAndGet();
        Log.d(TAG, "checkApiCount: count={}", count);

        if (count <= 0) {
            closeView();
            return true;
        }
        return false;
    }

    /**
     * Each setter below skips an unset value, otherwise counts one more pending request before
     * starting it with the shared callback, so the count is already raised when that callback
     * fires.
     */
    private void setDescription(String description, boolean offline, final ResultCallback2<Void> callback) {
        if (!StringUtils.isNullOrEmpty(description)) {
            Log.d(TAG, "updateDes: ");
            pendingCount.incrementAndGet();
            taskUpdater.setBoardLocked(description, true, offline, callback);
        }

    }

    private void setFlagged(boolean flagged, boolean offline, final ResultCallback2<Void> callback) {
        if (flagged) {
            Log.d(TAG, "markFlagged: ");
            pendingCount.incrementAndGet();
            taskUpdater.setNotificationEnabled(true, offline, callback);
        }
    }

    private void setDueDate(long dueDate, boolean offline, final ResultCallback2<Void> callback) {
        // A due date of 0 or less sends no request; the reminder setter follows the same rule.
        if (dueDate > 0) {
            Log.d(TAG, "setDueDate: ");
            pendingCount.incrementAndGet();
            taskUpdater.updateBoardState(dueDate, true, offline, callback);
        }
    }

    private void setReminder(long reminderMe, boolean offline, final ResultCallback2<Void> callback) {
        if (reminderMe > 0) {
            Log.d(TAG, "setReminderMe: ");
            pendingCount.incrementAndGet();
            taskUpdater.markAsRead(reminderMe, offline, callback);
        }
    }

    private void setAssignee(User assignTo, boolean offline, final ResultCallback2<Void> callback) {
        if (assignTo != null) {
            // Counted once for the update below; the team share call has a null callback and is
            // not tracked by pendingCount.
            pendingCount.incrementAndGet();
            // Only a BoardUserGroup from a team is first shared into the board, with its user ID
            // as the single entry.
            if (assignTo instanceof BoardUserGroup && ((BoardUserGroup) assignTo).isFromTeam()) {
                assignmentManager.shareWithUsers(Collections.singletonList(assignTo.getUserId()), true, true, true, null);
            }
            Log.d(TAG, "setAssignTo: ");
            taskUpdater.updateBoardSettings(assignTo, false, false, offline, callback);
        }
    }

    /**
     * Add To-Do
     *
     * @param name             - The name of the To-Do
     * @param description      - The description of the To-Do
     * @param flagged          - Whether the To-Do is flagged
     * @param assignTo         - To whom the To-Do is being assigned to
     * @param dueDate          - The duedate of the To-Do
     * @param reminderMe       - The reminder date of the todo
     * @param attachments      - The attachments of the To-Do
     * @param offline          - The offline flag passed to each request
     * @param callback         -The callback for the asynchronous API
     */
    public void addTodo(String name, String description, boolean flagged, long dueDate, User assignTo,
                        long reminderMe, List<String> attachments, int pageNumber, int pageSize, boolean offline, ResultCallback2<Task2> callback) {
        Log.i(TAG, "addTodo called with: name = {}, offline={}", name, offline);
        ensureFloatView();
        // Clears any count left from an earlier call before new requests are counted.
        pendingCount.set(0);
        todoApi.createMeeting(name, null, attachments, pageNumber, pageSize, offline, new ResultCallback2<Task2>() {
            @Override
            public void onResult(Task2 task) {
                Log.i(TAG, "onCompleted called with: response = {}", task);
                taskUpdater = new TodoProfileInteractor();
                taskUpdater.loadBoardDetails(task, null);

                // Apply the description, flag, due date, reminder and assignee
                final ResultCallback2<Void> todoCreateOrUpdateDone = new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        boolean ret = decrementAndCheckDone();
                        Log.d(TAG, "onCompleted: ret={}", ret);
                        if (ret && callback != null) {
                            callback.onResult(task);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // A failed update still counts as done; once all finish, the caller
                        // receives onResult with the task, not onError.
                        boolean ret = decrementAndCheckDone();
                        Log.d(TAG, "onError: ret={}", ret);
                        if (ret && callback != null) {
                            callback.onResult(task);
                        }
                    }
                };
                setDescription(description, offline, todoCreateOrUpdateDone);
                setFlagged(flagged, offline, todoCreateOrUpdateDone);
                setDueDate(dueDate, offline, todoCreateOrUpdateDone);
                setReminder(reminderMe, offline, todoCreateOrUpdateDone);
                setAssignee(assignTo, offline, todoCreateOrUpdateDone);

                // Example: a description and a flag but no due date, reminder or assignee give a
                // count of 2; the first completion leaves 1, the second reaches 0, closes the view
                // and delivers the task.
                int apiCount = pendingCount.get();
                Log.d(TAG, "createTodo: apiCount={}", apiCount);
                // When nothing was counted, the view is closed here whether or not callback is null.
                if (apiCount == 0) {
                    closeView();
                    if (callback != null) {
                        callback.onResult(task);
                    }
                }
            }

            // Only a failure of the creation itself reaches the caller's onError; no follow-up
            // updates are started.
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                hideFloatingView();
                showError(errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Both view calls are skipped once the view has been detached.
     */
    private void closeView() {
        if (view != null) {
            view.hideFloatingView();
            view.onClose();
        }
    }

    public void attach(Board parent) {
        this.parent = parent;
        todoApi = createTodoApi();
        todoApi.searchMeetings(parent, null);

        assignmentManager = createAssignmentManager();
    }

    /** The presenter's data is the binder the To-Do is created in (see attach). */
    @Override
    public void setData(UserBinder binder) {
        // A null binder passes a null board to attach.
        attach(binder == null ? null : binder.getBoard());
    }

    /**
     * These package-private factories are where the interactor types are chosen, so a subclass in
     * this package can return others.
     */
    MeetingInteractor createTodoApi() {
        return new BinderTodoListInteractor();
    }

    BinderService createAssignmentManager() {
        return new BinderInteractor();
    }

    @Override
    public void detachView() {
        super.detachView();

        // Both interactors are released and nulled, so addTodo after detaching needs attach to run
        // again.
        if (todoApi != null) {
            todoApi.release();
            todoApi = null;
        }

        if (assignmentManager != null) {
            assignmentManager.disconnect();
            assignmentManager = null;
        }
    }
}
