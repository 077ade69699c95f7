/*
 * Loads the binders shared with one user or attached to one team, sorts them, and passes them to
 * the view. setData starts a transaction listener whose loaded, updated and removed callbacks each
 * trigger a full reload. setUser chooses the user or team source, and attachView stores the view
 * and loads. A 404 is shown as an empty list; other errors go to showError. detachView releases
 * the request objects, so later loads do nothing, and destroy drops the view so late callbacks are
 * ignored.
 */
package app.conversations;

import app.binder.BinderApi;
import app.binder.BizGroupInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.SharedBindersInteractor;
import app.binder.SharedBindersInteractorImpl;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;
import app.model.EntityBase;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;
import app.update.TracerManager;

import com.belrazo.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SharedConversationsPresenterImpl implements SharedConversationsPresenter, TransactionManager.ListCallback {
    private static final String TAG = "SharedConversationsPresenter";

    private SharedConversationsView view;
    private BinderApi teamRequest;
    private SharedBindersInteractor listRequest;
    private TransactionManager sharedRequest;
    private User userRelation;
    private UserTeam userTeam;
    /**
     * Ordering applied to every loaded result; see compareConversations.
     */
    Comparator<UserBinder> sortOrder = (o1, o2) -> compareConversations(o1, o2);

    @Override
    public void attachView(SharedConversationsView view) {
        this.view = view;
        this.view.ensureFloatView();

        loadConversations();
    }

    /**
     * The user source wins when both sources are set. The team source needs both teamRequest and
     * userTeam. With neither, nothing is requested and the view gets no callback.
     */
    public void loadConversations() {
        if (listRequest != null) {
            listRequest.retrieveSharedBinders(new ResultCallback2<List<UserBinder>>() {
                @Override
                public void onResult(List<UserBinder> result) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        // Sorts the result list in place, and only while a view is attached. The
                        // team branch below sorts before it checks the view.
                        Collections.sort(result, sortOrder);
                        view.showConversations(result);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                    if (view != null) {
                        // A 404 is treated as "nothing shared" and shown as an empty list, not as
                        // an error.
                        if (errorCode == 404) {
                            view.showConversations(Collections.emptyList());
                        } else {
                            view.showError(errorCode, error);
                        }
                    }
                }
            });
        } else if (teamRequest != null && userTeam != null) {
            teamRequest.fetchAttachmentsOf(userTeam, new ResultCallback2<List<UserBinder>>() {
                @Override
                public void onResult(List<UserBinder> result) {
                    Log.i(TAG, "onCompleted()");
                    Collections.sort(result, sortOrder);
                    if (view != null) {
                        view.showConversations(result);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                    if (view != null) {
                        if (errorCode == 404) {
                            view.showConversations(Collections.emptyList());
                        } else {
                            view.showError(errorCode, error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Any change to the transaction list reloads the whole shared list instead of applying the
     * change.
     */
    @Override
    public void onTransactionsLoaded(List<UserBinder> txs) {
        loadConversations();
    }

    @Override
    public void onTransactionsUpdated(List<UserBinder> txs) {
        loadConversations();
    }

    @Override
    public void onTransactionsRemoved(List<UserBinder> txs) {
        loadConversations();
    }

    /**
     * Clears the listRequest and teamRequest sources, so a later attachView loads nothing unless
     * setUser runs again.
     */
    @Override
    public void detachView() {
        if (listRequest != null) {
            listRequest.reset();
            listRequest = null;
        }

        if (sharedRequest != null) {
            sharedRequest.release();
            sharedRequest = null;
        }

        if (teamRequest != null) {
            teamRequest.dispose();
            teamRequest = null;
        }
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void setData(Void data) {
        // The listener registered here is what drives the reloads in the three onTransactions
        // callbacks.
        sharedRequest = new UserBindersInteractorImpl();
        sharedRequest.addListener(this);
        sharedRequest.listTransactions(true, null);
    }

    @Override
    public void setUser(EntityBase user) {
        if (user instanceof User) {
            userRelation = (User) user;
            listRequest = new SharedBindersInteractorImpl();
            listRequest.init(TracerManager.getTracer(), userRelation);
        } else if (user instanceof UserTeam) {
            userTeam = (UserTeam) user;
            teamRequest = new BizGroupInteractorImpl();
        }
    }

    /**
     * Puts conversations first, then relations with a non-zero social type, then relations with
     * social type 0, then everything else. Within each group the newest last-feed timestamp comes
     * first. Example: two conversations with timestamps 100 and 200 give Long.compare(200, 100) >
     * 0, so the one at 200 sorts ahead.
     */
    private static int compareConversations(UserBinder o1, UserBinder o2) {
        if (o1.isConversation() && o2.isConversation()) {
            return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());

        } else if (o1.isConversation()) {
            return -1;

        } else if (o2.isConversation()) {
            return 1;

        } else if (o1.isRelation() && o1.getSocialType() != 0 &&
                o2.isRelation() && o2.getSocialType() != 0) {
            return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());

        } else if (o1.isRelation() && o1.getSocialType() != 0) {
            return -1;

        } else if (o2.isRelation() && o2.getSocialType() != 0) {
            return 1;

        } else if (o1.isRelation() && o1.getSocialType() == 0 &&
                o2.isRelation() && o2.getSocialType() == 0) {
            return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());

        } else if (o1.isRelation() && o1.getSocialType() == 0) {
            return -1;

        } else if (o2.isRelation() && o2.getSocialType() == 0) {
            return 1;

        } else {
            return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
        }
    }
}
