/*
 * Presenter that loads channel entities from a ChannelRepository, links each one to its owning
 * UserBinder from the file repository, and pushes the results to an ActionItemView. setData must
 * run before attachView: it creates the repository and registers both listeners, and refresh does
 * nothing without the repository. Channel additions, updates and deletions are forwarded to the
 * matching view calls. Binder creation forces a full refresh.
 */
package app.actionitem;

import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.events.ChannelChangeListener;
import app.mep.channel.ChannelRepository;
import app.model.BinderEntity;
import app.model.UserBinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionItemPresenterImpl implements ActionItemPresenter, ChannelChangeListener<BinderEntity> {
    private ChannelRepository changeWatcher;
    private ActionItemView view;

    @Override
    public void setData(Void data) {
        this.changeWatcher = new ChannelRepository();
        changeWatcher.setOnChangedListener(this);
        MepCoreManager.getInstance().getFileRepository().addChangeListener(conversationListener);
    }

    @Override
    public void attachView(ActionItemView view) {
        this.view = view;
        refresh();
    }

    /**
     * Indexes binders by board id (a later duplicate id wins) and sets each channel's parent to
     * the binder whose board id equals the channel's getBinder value; channels without a match
     * keep their existing parent. The view receives the list whether or not linking happened.
     */
    private void refresh() {
        if (changeWatcher != null) {
            List<UserBinder> groups = MepCoreManager.getInstance().getFileRepository().getBinders();

            List<BinderEntity> items = changeWatcher.getChannels();

            if (groups != null && !items.isEmpty()) {
                Map<String, UserBinder> map = new HashMap<>();
                for (UserBinder entity : groups) {
                    map.put(entity.getBoardId(), entity);
                }

                for (BinderEntity item : items) {
                    UserBinder g = map.get(item.getBinder());
                    if (g != null) {
                        item.setParent(g);
                    }
                }
            }

            if (view != null) {
                view.showItems(items);
            }
        }
    }

    /**
     * Releases the watcher and the listener but keeps the view reference; destroy clears it, so
     * callbacks arriving in between still reach the view.
     */
    @Override
    public void detachView() {
        if (changeWatcher != null) {
            changeWatcher.release();
        }
        MepCoreManager.getInstance().getFileRepository().removeChangeListener(conversationListener);
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void onChannelsDeleted(List<BinderEntity> items) {
        if (view != null) {
            view.showFilteredItems(items);
        }
    }

    @Override
    public void onChannelsAdded(List<BinderEntity> items) {
        if (view != null) {
            view.showNewItems(items);
        }
    }

    @Override
    public void onChannelsUpdated(List<BinderEntity> items) {
        if (view != null) {
            view.showUpdatedItems(items);
        }
    }

    /**
     * Binder updates and deletions only ask the view to refilter with a null list, while creations
     * re-run the linking, since a new binder may be the parent of an existing channel.
     */
    ChangeListener<UserBinder> conversationListener = new ChangeListener<UserBinder>() {
        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            if (view != null) {
                view.showFilteredItems(null);
            }
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> items) {
            refresh(); //force to refresh all data
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            if (view != null) {
                view.showFilteredItems(null);
            }
        }
    };

}
