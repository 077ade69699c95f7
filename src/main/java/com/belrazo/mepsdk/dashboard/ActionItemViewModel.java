package com.belrazo.mepsdk.dashboard;

import android.app.Application;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.databinding.ObservableInt;
import android.os.Handler;
import android.os.Message;

import com.belrazo.binder.common.config.FeatureConfig;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.interactor.AppSession;
import com.belrazo.binder.ui.util.TimeUtil;
import com.belrazo.core.ConfigManager;
import com.belrazo.core.CoreManager;
import com.belrazo.core.ItemsListener;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActionItemViewModel extends AndroidViewModel implements ItemsListener<Binder>, ConfigManager.OnConfigChangedListener {
    private MutableLiveData<List<Binder>> todoItemsLiveData = new MutableLiveData<>();
    /**
     * Visible items after filtering and sorting, replaced on every refresh.
     */
    private MutableLiveData<List<Binder>> sortedItemsLiveData = new MutableLiveData<>();
    /**
     * Bindable count, set on every refresh.
     */
    private ObservableInt pendingCount = new ObservableInt();
    // Re-evaluates the items once a minute so due and reminder times take effect.
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActionItemViewModel.this.refreshItems(true);
            // Each tick arms the next one, so the loop keeps running until its messages are
            // removed.
            ActionItemViewModel.this.refreshHandler.sendEmptyMessageDelayed(0, 60000L);
        }
    };

    public MutableLiveData<List<Binder>> getSortedItems() {
        return this.sortedItemsLiveData;
    }

    public ObservableInt getPendingCount() {
        return this.pendingCount;
    }

    public ActionItemViewModel(Application application) {
        super(application);
        CoreManager.getInstance().getTodoManager().addListener(this);
        CoreManager.getInstance().getConfigManager().addListener(this);
        this.loadItems();
        // The first timed refresh comes a minute after construction; loadItems has already done an
        // untimed pass.
        this.refreshHandler.sendEmptyMessageDelayed(0, 60000L);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        CoreManager.getInstance().getTodoManager().removeListener(this);
        CoreManager.getInstance().getConfigManager().removeListener(this);
        // Dropping every pending message stops the self-rearming loop, which would otherwise keep
        // refreshing after the view model is cleared.
        this.refreshHandler.removeCallbacksAndMessages(null);
    }

    private boolean isSignatureForMe(SignatureFile signature) {
        return signature.getPendingSignee().getAccount().isMyself();
    }

    private boolean isVisibleTodo(TodoItem todo) {
        long dueTime = todo.getDueTime();
        long reminderTime = todo.getStartTime();
        return CoreManager.getInstance().getConfigManager().isTodoEnabled() && FeatureConfig.getInstance().getBoolean(R.bool.enable_todo) && (dueTime != 0L && dueTime <= System.currentTimeMillis() || reminderTime != 0L && TimeUtil.isDueToday(reminderTime) || dueTime == 0L);
    }

    private void loadItems() {
        List<Binder> allItems = CoreManager.getInstance().getTodoManager().getItems();
        this.todoItemsLiveData.setValue(allItems);
        this.refreshItems(false);
    }

    private void refreshItems(boolean timerTriggered) {
        List<Binder> allItems = this.todoItemsLiveData.l();
        List<Binder> visibleItems = new ArrayList<>();

        for (Binder item : allItems) {
            if (item.getType().equals("signature")) {
                SignatureFile signature = new SignatureFile();
                signature.setBinderId(item.getId());
                signature.setUserBinder(item.getUserBinder());
                if (this.isSignatureForMe(signature)) {
                    visibleItems.add(item);
                    if (item.getEnabledTime() == 0L) {
                        UserBinderUtils.setEnabledTime(item, signature.getUpdatedTime(), null);
                    }
                }
            } else {
                TodoItem todo = new TodoItem();
                todo.setBinderId(item.getId());
                todo.setUserBinder(item.getUserBinder());
                if (this.isVisibleTodo(todo)) {
                    long dueTime = todo.getDueTime();
                    long reminderTime = TimeUtil.getReminderTime(todo.getStartTime());
                    long enabledTime = item.getEnabledTime();
                    if (timerTriggered) {
                        if (dueTime != 0L && dueTime <= System.currentTimeMillis()) {
                            if (enabledTime == 0L) {
                                UserBinderUtils.setEnabledTime(item, todo.getDueTime(), null);
                            }
                        } else if (reminderTime != 0L && reminderTime <= System.currentTimeMillis()) {
                            // A reminder counts only when it is earlier than the due time. So with
                            // no due time (0), a passed reminder still yields the created time.
                            if (enabledTime == 0L && reminderTime < dueTime) {
                                UserBinderUtils.setEnabledTime(item, reminderTime, null);
                            } else if (enabledTime == 0L) {
                                UserBinderUtils.setEnabledTime(item, todo.getCreatedTime(), null);
                            }
                        }
                    } else if (enabledTime == 0L) {
                        UserBinderUtils.setEnabledTime(item, todo.getCreatedTime(), null);
                    }

                    visibleItems.add(item);
                }
            }
        }

        Collections.sort(visibleItems, this.itemComparator);
        // Items enabled after the current user's login count as pending.
        int unreadCount = 0;
        for (Binder item : visibleItems) {
            if (item.getEnabledTime() > AppSession.getInstance().getCurrentUser().getLoginTime()) {
                ++unreadCount;
            }
        }

        this.pendingCount.set(unreadCount);
        this.sortedItemsLiveData.postValue(visibleItems);
    }

    private Comparator<Binder> itemComparator = new Comparator<Binder>() {
        @Override
        public int compare(Binder a, Binder b) {
            if (b.getEnabledTime() == a.getEnabledTime()) {
                TodoItem todoA = new TodoItem();
                todoA.setBinderId(a.getId());
                todoA.setUserBinder(a.getUserBinder());
                TodoItem todoB = new TodoItem();
                todoB.setBinderId(b.getId());
                todoB.setUserBinder(b.getUserBinder());
                return todoA.getName().toLowerCase().compareTo(todoB.getName().toLowerCase());
            } else {
                return b.getEnabledTime() - a.getEnabledTime() <= 0L ? -1 : 1;
            }
        }
    };

    @Override
    public void onItemsUpdated(Collection<Binder> items) {
        // Cancelling the pending tick before refreshing makes the next timed pass come a full
        // minute after the latest change.
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.refreshItems(false);
        this.refreshHandler.sendEmptyMessageDelayed(0, 60000L);
    }

    @Override
    public void onConfigChanged() {
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.refreshItems(false);
        this.refreshHandler.sendEmptyMessageDelayed(0, 60000L);
    }

    @Override
    public void onItemsRemoved(Collection<Binder> items) {
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.todoItemsLiveData.l().removeAll(items);
        this.refreshItems(false);
        this.refreshHandler.sendEmptyMessageDelayed(0, 60000L);
    }

    @Override
    public void onItemsAdded(Collection<Binder> items) {
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.todoItemsLiveData.l().addAll(items);
        this.refreshItems(false);
        this.refreshHandler.sendEmptyMessageDelayed(0, 60000L);
    }
}
