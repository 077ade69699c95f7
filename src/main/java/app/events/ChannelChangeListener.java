package app.events;

import java.util.List;

/**
 * Told about changes of a channel list (the org's ACD / service request channels): channels added,
 * deleted, or updated in place.
 */
public interface ChannelChangeListener<T> {
    void onChannelsAdded(List<T> added);

    void onChannelsDeleted(List<T> deleted);

    void onChannelsUpdated(List<T> updated);
}
