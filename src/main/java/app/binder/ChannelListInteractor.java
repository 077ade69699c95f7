/*
 * Declares how a caller binds to a group, fetches or subscribes to its channel binders, and hears
 * about added, updated and deleted binders through ChannelListListener.
 */
package app.binder;

import app.model.BinderEntity;

import java.util.List;

public interface ChannelListInteractor {

    public static interface ChannelListListener {
        void onChannelsUpdated(List<BinderEntity> items);

        void onChannelsAdded(List<BinderEntity> items);

        void onChannelsDeleted(List<BinderEntity> items);
    }

    void reset();

    void subscribe4(final ResultCallback2<List<BinderEntity>> callback);

    void bind(String groupId, ChannelListListener listener);

    void retrieveChannels2(final ResultCallback2<List<BinderEntity>> callback);
}
