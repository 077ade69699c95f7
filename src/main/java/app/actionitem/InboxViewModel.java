package app.actionitem;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.mepsdk.R;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.collab.AclManager;
import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.core.UserApi;
import app.config.FeatureFlags;
import app.image.DateTextFormatter;
import app.media.MediaUtils;
import app.model.Activity2;
import app.model.BoardUserGroup;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InboxViewModel extends AndroidViewModel implements ChangeListener<UserBinder>,
        AclManager.AclListener {
    private final MutableLiveData<List<UserBinder>> allItems = new MutableLiveData<>();
    private final MutableLiveData<List<UserBinder>> visibleItems = new MutableLiveData<>();
    private ObservableInt unreadCount = new ObservableInt();
    public final MutableLiveData<Activity2> stateLive = new MutableLiveData<>();

    /**
     * Runs on the main looper, which rebuild needs because it calls LiveData.setValue. Each
     * message rebuilds with timeUp true and then schedules the next one 60,000 ms later, so the
     * timer keeps going until its messages are removed.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // refresh visible items
            rebuild(true);
            refreshHandler.sendEmptyMessageDelayed(0, 1000L * 60L);
        }
    };

    private Comparator<UserBinder> sortOrder = (o1, o2) -> compareItems(o1, o2);

    public InboxViewModel(@NonNull Application application) {
        super(application);
        MepCoreManager.getInstance().getContactManager().addChangeListener(this);
        MepCoreManager.getInstance().getBoardManager().addPermissionListener(this);
        // loadItems must run before any rebuild, because rebuild iterates allItems.getValue() and
        // cannot work on a null list.
        loadItems();
        // refresh visible items every minute
        refreshHandler.sendEmptyMessageDelayed(0, 1000L * 60L);
    }

    /**
     * Both checks must hold: MediaUtils.hasContact must accept the pending signee, and getStatus2
     * must equal exactly 20.
     */
    private boolean isPendingSignature(SignatureFile file) {
        return MediaUtils.hasContact(file.getPendingSignee()) && file.getStatus2() == 20;
    }

    /**
     * Returns true if the todo is due, has no due date, or starts before tomorrow.
     */
    private boolean isTodoDue(Task2 task) {
        long due = task.getDueTime();
        long today = task.getTimestamp();
        if (MepCoreManager.getInstance().getBoardManager().canUseTasks() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo)) {
            if ((due != 0 && due <= System.currentTimeMillis()) || (today != 0 && DateTextFormatter.isBeforeTomorrow(today))) {
                return true;
            } else if (due == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts by enabled time, highest first, so 300 comes before 100. On equal times it loads each
     * item's Task2 from its inner board id and item id and compares the names after toLowerCase,
     * so "alpha" comes before "Beta" whatever the item type.
     */
    private static int compareItems(UserBinder o1, UserBinder o2) {
        if (o2.getEnabledTime() == o1.getEnabledTime()) {
            Task2 t1 = new Task2();
            t1.setObjectId(o1.getInnerBoardId());
            t1.setId(o1.getItemId());

            Task2 t2 = new Task2();
            t2.setObjectId(o2.getInnerBoardId());
            t2.setId(o2.getItemId());

            return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
        }

        return Long.compare(o2.getEnabledTime(), o1.getEnabledTime());
    }

    /** Reloads the action items now (the dashboard refreshes its card). */
    public void refresh() {
        // Unlike the change callbacks, this leaves the minute timer as it is and replaces allItems
        // with a fresh contact list.
        loadItems();
    }

    private void loadItems() {
        List<UserBinder> contacts = MepCoreManager.getInstance().getContactManager().getAllContacts();
        allItems.setValue(contacts);
        rebuild(false);
    }

    private void rebuild(boolean timeUp) {
        List<UserBinder> items = allItems.getValue();
        List<UserBinder> result = new ArrayList<>();
        for (UserBinder item : items) {
            if (item.isSr() && item.isUserBoard()) {
                continue;
            }
            if (item.getItemType().equals("signature")) {
                addSignature(result, item);
            } else if (item.getItemType().equals("transaction")) {
                addTransaction(result, item);
            } else {
                addTodo(timeUp, result, item);
            }
        }
        Collections.sort(result, sortOrder);
        int unreadCount = 0;
        // An item counts as unread when its enabled time is later than the server time from the
        // profile permissions; the server time is read again for each item.
        for (UserBinder model : result) {
            if (model.getEnabledTime() > MyProfileInteractorImpl.getInstance().getPermissions().getServerTime()) {
                unreadCount++;
            }
        }
        this.unreadCount.set(unreadCount);
        visibleItems.setValue(result);
    }

    /**
     * Items that fail the test are left untouched. Only included items whose enabled time is still
     * 0 get the file's updated time.
     */
    private void addSignature(List<UserBinder> result, UserBinder item) {
        SignatureFile file = new SignatureFile();
        file.setObjectId(item.getInnerBoardId());
        file.setId(item.getItemId());
        if (isPendingSignature(file)) {
            result.add(item);
            if (item.getEnabledTime() == 0) {
                UserApi.updateUser(item, file.getUpdatedTime(), null);
            }
        }
    }

    private void addTodo(boolean timeUp, List<UserBinder> result, UserBinder item) {
        Task2 task = new Task2();
        task.setObjectId(item.getInnerBoardId());
        task.setId(item.getItemId());
        if (!isTodoDue(task)) {
            return;
        }
        long dueTime = task.getDueTime();
        long createdTime = task.getTimestamp();
        long createdTimeStartOfDay = DateTextFormatter.startOfDay(createdTime);
        long enabledTime = item.getEnabledTime();
        long updatedTime = task.getUpdatedTime();
        if (timeUp) {
            if ((dueTime != 0 && dueTime <= System.currentTimeMillis()) && enabledTime == 0) {
                UserApi.updateUser(item, task.getDueTime(), null);
            } else if (createdTimeStartOfDay != 0 && createdTimeStartOfDay <= System.currentTimeMillis()) {
                if (enabledTime == 0 && createdTimeStartOfDay < dueTime) {
                    UserApi.updateUser(item, createdTimeStartOfDay, null);
                } else if (enabledTime == 0) {
                    UserApi.updateUser(item, updatedTime, null);
                }
            }
        } else {
            if (enabledTime == 0) {
                UserApi.updateUser(item, updatedTime, null);
            }
        }
        result.add(item);
    }

    /**
     * Shown when the transaction can be completed, or when its status is 5 with preparation
     * enabled and the current user as editor. A shown item without an enabled time gets the
     * transaction's updated time. A hidden item with a non-zero time is reset to 0, so it is
     * stamped again if it becomes visible later.
     */
    private static void addTransaction(List<UserBinder> result, UserBinder item) {
        Transaction transaction = new Transaction();
        transaction.setObjectId(item.getInnerBoardId());
        transaction.setId(item.getItemId());
        if (transaction.canComplete() || (transaction.getStatus() == 5 &&
                transaction.isPreparationEnabled() && transaction.getEditor() != null &&
                transaction.getEditor().isMyself2())) {
            result.add(item);
            if (item.getEnabledTime() == 0) {
                UserApi.updateUser(item, transaction.getUpdatedTime(), null);
            }
        } else {
            if (item.getEnabledTime() != 0) {
                UserApi.updateUser(item, 0, null);
            }
        }
    }

    /**
     * The changed items are not merged; rebuild re-evaluates the objects already in allItems.
     * Clearing every pending message first leaves exactly one scheduled refresh after the rebuild,
     * so frequent updates delay the timed rebuild instead of adding more.
     */
    @Override
    public void onItemsUpdated(Collection<UserBinder> fm) {
        // restart the auto refresh timer
        refreshHandler.removeCallbacksAndMessages(null);
        rebuild(false);
        refreshHandler.sendEmptyMessageDelayed(0, 1000L * 60L);
    }

    @Override
    public void onChanged() {
        // restart the auto refresh timer
        refreshHandler.removeCallbacksAndMessages(null);
        rebuild(false);
        refreshHandler.sendEmptyMessageDelayed(0, 1000L * 60L);
    }

    public MutableLiveData<Activity2> getState() {
        return stateLive;
    }

    public MutableLiveData<List<UserBinder>> getVisibleItems() {
        return visibleItems;
    }

    public ObservableInt getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void onItemsCreated(Collection<UserBinder> fms) {
        // restart the auto refresh timer
        refreshHandler.removeCallbacksAndMessages(null);
        // Appends to the list held in allItems in place, so that list must be mutable; duplicates
        // are not filtered out.
        allItems.getValue().addAll(fms);
        rebuild(false);
        refreshHandler.sendEmptyMessageDelayed(0, 1000L * 60L);
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> fms) {
        // restart the auto refresh timer
        refreshHandler.removeCallbacksAndMessages(null);
        allItems.getValue().removeAll(fms);
        rebuild(false);
        refreshHandler.sendEmptyMessageDelayed(0, 1000L * 60L);
    }

    /**
     * Each call creates its own BinderInteractor and listener. Only onUpToDate acts: it calls
     * createBinder for the transaction whether success is true or false, then sets stateLive from
     * the result. The other callbacks, errors included, leave stateLive unchanged.
     */
    public void loadState(Transaction transaction) {
        BinderService binderService = new BinderInteractor();
        BinderService.BinderEventListener listener = new BinderService.BinderEventListener() {
            @Override
            public void onMemberTyping(BoardUserGroup member, long sessionId) {

            }

            @Override
            public void onItemUpdated(BinderService.ItemState item) {

            }

            @Override
            public void onSessionsUpdated() {

            }

            @Override
            public void onUpToDate(boolean success) {
                binderService.createBinder(transaction, new ResultCallback2<Activity2>() {
                    @Override
                    public void onResult(Activity2 binder) {
                        stateLive.setValue(binder);
                    }

                    @Override
                    public void onError(int code, String message) {

                    }
                });
            }

            @Override
            public void onUpToDateFailed(int errorCode, String message) {

            }

            @Override
            public void onBinderLoaded() {

            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onThumbnailUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onSyncStarted() {

            }

            @Override
            public void onMembersCreated(List<BoardUserGroup> members) {

            }

            @Override
            public void onItemsAdded(List<BoardUserGroup> items) {

            }

            @Override
            public void onItemsRemoved(List<BoardUserGroup> members) {

            }

            @Override
            public void onPermissionChanged(int permission) {

            }

            @Override
            public void onSyncFinished() {

            }

            @Override
            public void onLoadFailed(int errorCode, String message) {

            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        };
        // onUpToDate in the listener sets stateLive once the binder is loaded.
        binderService.setBinderCallbacks(listener);
        // Uses the transaction's folder name as the binder id. The listener is attached before
        // this fetch so the fetch's callbacks reach it.
        binderService.fetchBinderById(transaction.getFolderName(), null);
    }

    @Override
    protected void onCleared() {
        // Unregisters from both managers, which would otherwise keep calling this cleared view
        // model, and drops pending timer messages so the self-rescheduling refresh stops.
        super.onCleared();
        MepCoreManager.getInstance().getContactManager().removeChangeListener(this);
        MepCoreManager.getInstance().getBoardManager().removePermissionListener(this);
        refreshHandler.removeCallbacksAndMessages(null);
    }
}
