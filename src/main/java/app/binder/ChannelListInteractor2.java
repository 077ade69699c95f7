/*
 * Contract for fetching a group's channels as a list of BinderEntity objects, delivered
 * asynchronously through a ResultCallback2.
 */
package app.binder;

import app.model.BinderEntity;

import java.util.List;

public interface ChannelListInteractor2 {
    void retrieveChannels3(String groupObject, ResultCallback2<List<BinderEntity>> listener);
}
