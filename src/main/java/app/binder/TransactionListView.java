/*
 * Contract for a transaction list screen. bindTransaction attaches an activity together with
 * load-state and item listeners, the load methods answer through ResultCallback2, and cancel takes
 * no callback.
 */
package app.binder;

import app.model.Activity2;
import app.model.Feed2;

import java.util.List;

public interface TransactionListView {

    void bindTransaction(Activity2 activity, ActionListener callback, ItemsListener listener);

    void loadItems(ResultCallback2<List<Feed2>> callback);

    void loadTransactions(ResultCallback2<Void> callback);

    void setTemplate(boolean isTemplate, ResultCallback2<Void> callback);

    void cancel();

    interface ItemsListener {
        void onItemsLoaded(List<Feed2> feeds);

        void onItemsUpdated(List<Feed2> feeds);

        void onUsersLoaded(List<Feed2> feeds);
    }

    interface ActionListener {
        void onLoadStarted();

        void onLoadFinished();

        void onLoadFailed();
    }
}
