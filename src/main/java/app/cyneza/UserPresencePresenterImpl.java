/*
 * Tracks one user's presence for a UserPresenceView through the org manager's PresenceManager.
 * attachView runs a one-off query, then registers a batch listener. Batch updates are filtered to
 * this user's id and forwarded to the view. refreshPresence repeats the one-off query. detachView
 * and destroy both unregister the listener and clear the view.
 */
package app.cyneza;

import app.binder.PresenceInteractor.PresenceData;
import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.model.User;

import com.belrazo.util.Log;

public class UserPresencePresenterImpl implements UserPresencePresenter {
    private static final String TAG = "U0";
    private User userObject;
    private final PresenceManager binderService;
    private UserPresenceView view;
    /**
     * Shared by the attach and refresh queries. Results reach the view only while one is attached,
     * and errors are only logged.
     */
    private final ResultCallback2<PresenceData> presenceCallback = new ResultCallback2<PresenceData>() {
        @Override
        public void onResult(PresenceData result) {
            if (view != null) {
                view.onPresenceChanged(result);
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            // The User object itself fills the id placeholder in the log line.
            Log.d(TAG, "query user(id={}) presence status failed, code={}, msg={}", userObject, errorCode, message);
        }
    };

    private final PresenceManager.PresenceUpdateListener binderListener = presenceList -> {
        // Updates arriving after detach are dropped. Otherwise the first entry whose userId equals
        // this user's id is forwarded, and batches without it are ignored.
        if (view == null) {
            return;
        }
        PresenceData data = null;
        for (PresenceData presenceData : presenceList) {
            if (userObject.getUserId().equals(presenceData.userId)) {
                data = presenceData;
                break;
            }
        }
        if (data != null) {
            view.onPresenceChanged(data);
        }

    };

    public UserPresencePresenterImpl(User userObject) {
        this.userObject = userObject;
        // The org manager serves as the PresenceManager for queries and batch listeners.
        this.binderService = MepCoreManager.getInstance().getOrgManager();
    }

    @Override
    public void attachView(UserPresenceView view) {
        this.view = view;
        // The one-off query gives the current status; the listener then delivers later batches.
        binderService.queryPresence(userObject, presenceCallback);
        binderService.addBatchListener(binderListener);
    }

    @Override
    public void detachView() {
        // The listener is removed before the view is cleared, so no further batches are checked
        // for this presenter.
        binderService.removeBatchListener(binderListener);
        this.view = null;
    }

    @Override
    public void destroy() {
        binderService.removeBatchListener(binderListener);
        this.view = null;
    }

    @Override
    public void refreshPresence() {
        binderService.queryPresence(userObject, presenceCallback);
    }

    @Override
    public void setData(Void v) {}
}
