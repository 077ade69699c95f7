package app.team.contract;

import androidx.annotation.NonNull;

import app.mvp.MxView;

import app.model.UserBinder;

import java.util.Collection;

/**
 * View for the channel selection screen: a full list of channels, then channels added, removed
 * and updated.
 */
public interface MembersView extends MxView {

    void showUpdatedChannels(@NonNull Collection<UserBinder> list);

    void showChannels(@NonNull Collection<UserBinder> list);

    void showRemovedChannels(@NonNull Collection<UserBinder> list);

    void showAddedChannels(@NonNull Collection<UserBinder> list);

    /**
     * Tells whether more items can be loaded.
     */
    void setHasMore(boolean hasMore);
}
