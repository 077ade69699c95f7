/*
 * Keeps a pinned-item list view in step with a PinRepository built for one space. setData builds
 * the repository; attachView then registers this presenter as its change listener and fills the
 * view with the repository's current items. From then on the change callbacks forward created,
 * updated and deleted batches to the view while one is attached. detachView resets and drops the
 * repository, and removeBookmark asks it to clear a pin and tells the view when that succeeds.
 */
package app.conversation2;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.collab.ChangeListener;
import app.collab.PinRepository;
import app.model.FeedReference;
import app.update.TracerManager;

import java.util.Collection;
import java.util.List;

class ConversationPresenter implements PinListPresenter, ChangeListener<FeedReference> {
    private static final String TAG = "m";
    private PinRepository service;
    private PinListView view;

    private String spaceId;

    /**
     * Each change callback does nothing while no view is attached, so events that arrive after
     * detachView are dropped.
     */
    @Override
    public void onItemsCreated(Collection<FeedReference> items) {
        if (view != null) {
            view.appendItems(items);
        }
    }

    @Override
    public void onItemsUpdated(Collection<FeedReference> items) {
        if (view != null) {
            view.onItemsRemoved(items);
        }
    }

    @Override
    public void onItemsDeleted(Collection<FeedReference> items) {
        if (view != null) {
            view.removeItems(items);
        }
    }

    /**
     * setData must have run first: service is only created there, so attaching without it fails
     * on the null service.
     */
    @Override
    public void attachView(PinListView view) {
        this.view = view;

        view.ensureFloatView();
        service.addListener(this);
        // The listener is registered before the snapshot is read, so changes made after this point
        // reach the view through the callbacks.
        List<FeedReference> snapshot = service.getItems();
        if (null != this.view) {
            this.view.setItems(snapshot);
            this.view.hideFloatingView();
        }
    }

    @Override
    public void detachView() {
        // Resets and drops the repository, so a later attach needs another setData call to
        // build a new one.
        if (service != null) {
            service.reset();
            service = null;
        }
        this.view = null;
    }

    @Override
    public void destroy() {

    }


    @Override
    public void removeBookmark(String binderId, String itemId) {
        if(service != null) {
            // Passes false as the new pin state; the view hears of success only if it is still
            // attached, and failures are only logged.
            service.updatePinStatus2(binderId, itemId, false, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    if(view != null) {
                        view.onBookmarkRemoved();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                }
            });
        }
    }

    @Override
    public void setData(String spaceId) {
        this.spaceId = spaceId;
        // Each call builds a fresh repository for the given space, and attachView must follow for
        // this presenter to listen to it.
        this.service = new PinRepository(TracerManager.getTracer(), this.spaceId);
    }

}
