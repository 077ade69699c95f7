/*
 * Loads the item history of one binder feed, filters the member states, and passes them to a
 * ReadReceiptsView, then forwards later per-item updates to the same view. The calls must run in
 * the order setData, attachView, then loadReceipts. attachView needs the board to create the
 * BinderInteractor and register this object for its events, and loadReceipts returns early until
 * that service exists. Most binder event callbacks only forward to BinderCallbackLogs.
 */
package com.belrazo.binder.ui.chat;

import app.binder.BinderCallbackLogs;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Feed2;

import java.util.Iterator;
import java.util.List;

public class ReadReceiptsPresenterImpl implements ReadReceiptsPresenter, BinderService.BinderEventListener {

    private ReadReceiptsView view;

    /**
     * Created in attachView and set back to null by detachView after disconnecting.
     */
    private BinderService receiptsManager;

    private Board feed;

    @Override
    public void onItemsAdded(List list) {
        BinderCallbackLogs.onBinderMembersDeleted(this, list);
    }

    @Override
    public void onSyncStarted() {
        BinderCallbackLogs.onBinderUpdated(this);
    }

    /**
     * Live change for one member; the adapter applies it only when the read time differs.
     */
    @Override
    public void onItemUpdated(BinderService.ItemState itemState) {
        if (view != null) {
            view.onReceiptChanged(itemState);
        }
    }

    @Override
    public void onItemsRemoved(List list) {
        BinderCallbackLogs.onBinderMembersUpdated(this, list);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        BinderCallbackLogs.onBinderLoadError(this, errorCode, errorMessage);
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMessage) {
        BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, errorMessage);
    }

    @Override
    public void loadReceipts(Feed2 feed) {
        // Returns silently before attachView or after detachView.
        if (receiptsManager == null)
            return;
        // The floating view stays up until the fetch answers; both the success path and onError
        // hide it.
        if (view != null)
            view.ensureFloatView();
        receiptsManager.fetchItemHistory(feed, new ResultCallback2<List<BinderService.ItemState>>() {
            @Override
            public void onResult(List<BinderService.ItemState> result) {
                // A null result, or a view already cleared by destroy, ends here without hiding
                // the floating view or touching the list.
                if (result != null) {
                    // Read once into a local so every call below uses the same reference.
                    ReadReceiptsView v = view;
                    if(v != null){
                        // Drop disabled, support, external admin and team admin members
                        Iterator<BinderService.ItemState> it = result.iterator();
                        while (it.hasNext()){
                            BoardUserGroup item = it.next().item;
                            if(item.isDisabled() || item.isSupportUser() ||item.isExternalAdmin() ||item.isTeamAdmin()){
                                // The result list is edited in place, so showReceipts receives
                                // this same list object.
                                it.remove();
                            }
                        }
                        v.hideFloatingView();
                        v.showReceipts(result);
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (view != null)
                    view.hideFloatingView();
            }
        });
    }

    @Override
    public void onMemberTyping(BoardUserGroup member, long timestamp) {
        BinderCallbackLogs.onBinderMemberTyping(this, member, timestamp);
    }

    @Override
    public void onUpToDate(boolean success) {
        BinderCallbackLogs.onBinderLoadSuccess(this, success);
    }

    @Override
    public void onBinderDeleted() {
        BinderCallbackLogs.onBinderDeleted(this);
    }

    @Override
    public void detachView() {
        if (receiptsManager != null) {
            receiptsManager.disconnect();
            receiptsManager = null;
        }
    }

    /**
     * Only clears the view; the binder service stays connected until detachView.
     */
    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void onBinderLoaded() {
        BinderCallbackLogs.onBinderSessionsUpdated(this);

    }

    @Override
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    @Override
    public void onUpToDateFailed(int errorCode, String errorMessage) {
        BinderCallbackLogs.onBinderLoadFailed(this, errorCode, errorMessage);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }

    @Override
    public void onMembersCreated(List list) {
        BinderCallbackLogs.onBinderMembersCreated(this, list);
    }

    @Override
    public void onPermissionChanged(int permissionType) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, permissionType);
    }

    @Override
    public void setData(Board feed) {
        this.feed = feed;
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogs.onBinderUpToDate(this);
    }

    @Override
    public void attachView(ReadReceiptsView v) {
        view = v;
        receiptsManager = new BinderInteractor(feed);
        receiptsManager.setBinderCallbacks(this);
        // Dereferences feed, so a null board from setData throws NullPointerException here.
        receiptsManager.fetchBinderById(feed.getObjectId(), null);
    }

    @Override
    public void onBinderUpdated() {
        BinderCallbackLogs.onBinderThumbnailUpdated(this);
    }
}
