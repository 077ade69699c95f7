/*
 * Shares one chat view model across the process, holding a single binder's chat state. getInstance
 * creates the static instance on first use and, when asked for a binder whose getId2 differs,
 * swaps the binder and resets the type data. Holders are counted only through incrementRef;
 * getInstance does not count them. Each onCleared lowers the count, and reaching zero drops the
 * binder and the static instance. The chat type and timestamp are computed from the current binder
 * on each call.
 */
package com.belrazo.binder.ui.chat;

import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Board;

import app.image.BinderUtil;

import app.collab.ConversationManager;

import app.model.BoardUserGroup;

public class BinderChatViewModel extends ViewModel {
    /**
     * Process-wide instance returned by every getInstance call until onCleared brings the holder
     * count to zero.
     */
    private static BinderChatViewModel instance;
    private int refCount = 0;

    private ObservableBoolean observableFlag;
    private MutableLiveData<Integer> typeData;
    private MutableLiveData<Integer> pendingCount;
    private Board binder = null;

    public static synchronized BinderChatViewModel getInstance(Board binder) {
        if (instance == null) {
            instance = new BinderChatViewModel(binder);
        } else {
            // A different binder, or a null on either side, resets the type data to 0; the
            // holders already counted keep their count.
            if (!instance.isSameBinder(binder)) {
                instance.setBinder(binder);
            }
        }
        return instance;
    }

    private BinderChatViewModel(Board binder) {
        observableFlag = new ObservableBoolean();
        this.setBinder(binder);
    }

    private void setBinder(Board binder) {
        this.binder = binder;
        // The same LiveData object is reused across binder swaps, so observers already attached
        // keep receiving values; only the value goes back to 0. setValue must run on the main
        // thread, so a binder swap must too.
        if (typeData == null) {
            this.typeData = new MutableLiveData<>();
        }
        this.typeData.setValue(0);
    }

    /**
     * Two distinct Board objects with equal getId2 count as the same binder, so getInstance leaves
     * the state untouched for them.
     */
    private boolean isSameBinder(Board newBinder) {

        if (newBinder != null && this.binder != null) {
            return TextUtils.equals(newBinder.getId2(), this.binder.getId2());
        } else {
            return false;
        }
    }

    /**
     * Returns -1 with no binder, or when the channel is active but has no primary user. It returns
     * 10 when that user's status is 10 and 0 for any other status; an inactive channel yields
     * BinderUtil's channel status.
     */
    public int getChatType() {
        if (binder == null) {
            return -1;
        } else if (BinderUtil.isChannelActive(binder)) {
            BoardUserGroup boardUserGroup = ConversationManager.findPrimaryUser(binder);
            if (boardUserGroup == null) {
                return -1;
            }
            if (boardUserGroup.getStatus() == 10) {
                return 10;
            } else {
                return 0;
            }
        }
        return BinderUtil.getChannelStatus(binder);
    }

    public long getBinderTimestamp() {
        if (binder != null) {
            return BinderUtil.getChannelLastActivity(binder);
        }
        // 0 stands for no binder.
        return 0;
    }

    public MutableLiveData<Integer> getTypeData() {
        // Normally already created by setBinder; this only covers a null field.
        if (typeData == null) {
            typeData = new MutableLiveData<>();
        }
        return typeData;
    }

    /**
     * The number of pending (not yet accepted) client requests the chat shows; 0 hides them.
     */
    public MutableLiveData<Integer> getPendingCount() {
        if (pendingCount == null) {
            pendingCount = new MutableLiveData<>();
        }
        return pendingCount;
    }

    public boolean isObservableFlagSet() {
        return observableFlag.get();
    }

    public void setObservableFlag(boolean setFlag) {
        observableFlag.set(setFlag);
    }

    public void incrementRef() {
        refCount++;
    }

    @Override
    public void onCleared() {
        // Holders that never called incrementRef push the count below zero, so it is clamped back
        // to 0. For example, two incrementRef calls give 2: the first onCleared leaves 1 and keeps
        // the instance, and the second reaches 0. The next getInstance then builds a new instance
        // with a new flag and new LiveData.
        refCount--;
        if (refCount <= 0) {
            refCount = 0;
            binder = null;
            instance = null;
        }
    }


}
