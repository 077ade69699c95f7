/*
 * Loads a binder's feed items for one entity and hands them to a PageDataListener. bindEntity
 * builds a Board from the entity's object id and wraps it in a BinderInteractor. attachView stores
 * the listener and asks that service for an Activity2, and loadPages then binds a flow interactor
 * to it, with this object as both action and item listener. Items reach the listener only through
 * onItemsLoaded and onItemsUpdated, and only while it is attached. bindEntity must run before
 * attachView, otherwise no service exists and nothing loads.
 */
package com.belrazo.binder.ui.page;

import app.binder.BinderFlowInteractorImpl;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.binder.TransactionListView;
import app.model.Activity2;
import app.model.Board;
import app.model.EntityBase;
import app.model.Feed2;

import java.util.List;

public class PagePresenterImpl implements PagePresenter, TransactionListView.ActionListener, TransactionListView.ItemsListener {

    private EntityBase entity;
    private PageDataListener listener;
    private TransactionListView listView;

    private BinderService service;

    private Board board;

    /**
     * Cancels any previous interactor first, so at most one is bound at a time.
     */
    private void loadPages(Activity2 activity) {

        if (listView != null) {
            listView.cancel();
            listView = null;
        }

        listView = new BinderFlowInteractorImpl();
        listView.bindTransaction(activity, this, this);
        listView.loadItems(new ResultCallback2<List<Feed2>>() {
            @Override
            public void onResult(List<Feed2> result) {

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public void onItemsLoaded(List<Feed2> feeds) {
        if (listener != null)
            listener.onPagesLoaded(feeds);
    }

    @Override
    public void onItemsUpdated(List<Feed2> feeds) {
        if (listener != null)
            listener.onPagesUpdated(feeds);
    }

    @Override
    public void onUsersLoaded(List<Feed2> feeds) {

    }

    /**
     * Both the service and the interactor are nulled, so a later attachView stores the listener
     * but loads nothing.
     */
    @Override
    public void onDestroy() {
        if (service != null) {
            service.disconnect();
            service = null;
        }

        if (listView != null) {
            listView.cancel();
            listView = null;
        }
    }

    /**
     * Only the listener is cleared; the service and interactor keep running until onDestroy.
     */
    @Override
    public void onDestroyView() {
        this.listener = null;
    }

    @Override
    public void attachView(PageDataListener view) {
        this.listener = view;

        if (service != null) {
            service.createBinder(entity, new ResultCallback2<Activity2>() {
                @Override
                public void onResult(Activity2 activity) {
                    // A null activity leaves loading unstarted.
                    if (activity != null)
                        loadPages(activity);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * The entity must be non-null, since its object id is read at once.
     */
    @Override
    public void bindEntity(EntityBase entity) {
        this.entity = entity;

        board = new Board();
        board.setObjectId(entity.getObjectId());

        service = new BinderInteractor(board);
    }
}
