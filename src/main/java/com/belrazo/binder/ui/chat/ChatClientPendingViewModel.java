/*
 * Keeps one shared view model that tracks the pending count and time for a single ChatClient2, and
 * switches it to another client when getInstance gets a different id. A reference count, raised by
 * retain and lowered in onCleared, decides when the shared instance is dropped.
 */
package com.belrazo.binder.ui.chat;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.databinding.ObservableBoolean;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.ChatClient2;
import com.belrazo.binder.ui.util.ChatClientUtils;

/**
 * ViewModel for ChatClient pending status
 */

public class ChatClientPendingViewModel extends ViewModel {

    /**
     * This is a process-wide single instance; getInstance is synchronized so that concurrent
     * callers share it.
     */
    private static ChatClientPendingViewModel instance;

    private ChatClient2 client;
    private MutableLiveData<Integer> countData;
    private ObservableBoolean loading;
    private int refCount;

    private ChatClientPendingViewModel(ChatClient2 client) {
        this.refCount = 0;
        this.client = null;
        this.loading = new ObservableBoolean();
        setClient(client);
    }

    public synchronized static ChatClientPendingViewModel getInstance(ChatClient2 client) {
        if(instance == null) {
            instance = new ChatClientPendingViewModel(client);
        } else {
            // A different id, or null on either side, swaps the client, posts 0 to countData and
            // resets refCount to 0, so retains made for the old client no longer count.
            if(!instance.isSameClient(client)) {
                instance.setClient(client);
            }
        }

        return instance;
    }

    private void setClient(ChatClient2 client) {
        this.client = client;
        if(this.countData == null) {
            this.countData = new MutableLiveData<>();
        }
        // postValue works from any thread, but observers receive the 0 asynchronously.
        this.countData.postValue(0);
        this.refCount = 0;
    }

    private boolean isSameClient(ChatClient2 client) {
        if(client == null || this.client == null) {
            return false;
        }
        return TextUtils.equals(client.getId(), this.client.getId());
    }

    public int getCount() {
        // -1 means there is no client, which keeps it distinct from a real count of 0.
        return client != null ? ChatClientUtils.getPendingCount(client) : -1;
    }

    public long getTime() {
        return client != null ? ChatClientUtils.getPendingTime(client) : 0;
    }

    public MutableLiveData<Integer> getCountData() {
        if (countData == null) {
            countData = new MutableLiveData<>();
        }
        return countData;
    }

    public boolean isLoading() {
        return this.loading.get();
    }

    public void setLoading(boolean loading) {
        this.loading.set(loading);
    }

    public void retain() {
        this.refCount++;
    }

    @Override
    public void onCleared() {
        // After two retain calls, the first onCleared leaves refCount at 1 and keeps the instance,
        // and the second drops it; a negative count is clamped to 0.
        refCount--;
        if(refCount <= 0) {
            this.refCount = 0;
            this.client = null;
            instance = null;
        }
    }
}
