package app.binder;

import app.model.BizGroupMember;
import app.model.EntityBase;
import app.model.User;
import app.model.UserTeam;

import java.util.Collection;
import java.util.List;

/**
 * @hide
 *
 * This interface supports the channel operations.
 */
public interface ChannelInteractor {

    /**
     * Each callback receives the channels that changed in one notification.
     */
    interface ChannelListener {

        /**
         * Notify the channels were added.
         *
         * @param channels - the added channels
         */
        void onChannelsAdded(Collection<UserTeam> channels);

        /**
         * Notify the channels were removed.
         *
         * @param channels - the removed channels
         */
        void onChannelsRemoved(Collection<UserTeam> channels);

        /**
         * Notify the channels were updated.
         *
         * @param channels - the updated channels
         */
        void onChannelsUpdated(Collection<UserTeam> channels);
    }

    /**
     * Register the channel listener.
     *
     * @param listener - the listener to be added
     */
    void addListener(ChannelListener listener);

    /**
     * Clear all the channels information and resources.
     */
    void clear();

    /**
     * User can use the API to add managers to a channel.
     *
     * @param members - the managers to be added
     * @param channel - the channel
     * @param callback - callback function carrying the result of the operation.
     */
    void addManagers(List<String> members, UserTeam channel, ResultCallback2<Void> callback);

    /**
     * Find the channel.
     *
     * @param uniqueID - Unique ID of the channel
     *
     * @return the corresponding channel object
     */
    User findChannel(String uniqueID);

    /**
     * Get the cached channels.
     *
     * @return the cached channels
     */
    Collection<UserTeam> getCachedChannels();

    /**
     * Get the channel.
     *
     * @param uniqueId - the channel unique ID
     * @return channel information
     */
    User getChannel(String uniqueId);

    /**
     * User can use the API to load boards under channel
     *
     * @param callback - callback function carrying the result of the operation.
     */
    void loadBoards(ResultCallback2<Collection<UserTeam>> callback);

    /**
     * User can use the API to load all the channels.
     *
     * @param callback - callback function carrying the result of the operation.
     */
    void loadAllChannels(ResultCallback2<Collection<UserTeam>> callback);

    /**
     * User can use the API to load members of the channel.
     *
     * @param channel - the channel
     * @param callback - callback function carrying the result of the operation.
     */
    void loadMembers(UserTeam channel, ResultCallback2<List<BizGroupMember>> callback);

    /**
     * User can use the API to fetch the members of the channel
     *
     * @param channel - the channel
     * @param callback - callback function carrying the result of the operation.
     * @param includeTeamMembers - whether to include team members or not.
     */
    void fetchMembers(UserTeam channel, ResultCallback2<List<BizGroupMember>> callback, boolean includeTeamMembers);

    /**
     * Loads channels that are archived, delivered as a collection through the callback.
     */
    void loadArchivedChannels(ResultCallback2<Collection<UserTeam>> callback);

    /**
     * Subscribe to the teams the user manages
     *
     * @param listener - the listener for later changes
     * @return the managed teams known so far
     */
    Collection<UserTeam> subscribeManagedTeams(ChannelListener listener);

    /**
     * Download the channel's cover image.
     *
     * @param id - the file id
     * @param listener - the file download listener
     */
    void downloadCover(String id, EntityBase.OnDownloadListener listener);

    /**
     * User can use the API to remove channel.
     *
     * @param user - the user to be removed
     * @param channel - the channel
     * @param callback - callback function carrying the result of the operation.
     */
    void removeChannel(User user, UserTeam channel, ResultCallback2<Void> callback);

    /**
     * User can use the API to add members to the channel.
     *
     * @param members - the members to be added
     * @param channel - the channel
     * @param callback - callback function carrying the result of the operation.
     */
    void addMembers(List<String> members, UserTeam channel, ResultCallback2<Void> callback);

    /**
     * User can use the API to remove managers from the channel.
     *
     * @param contactIDs - the managers to be removed
     * @param channel - the channel
     * @param callback - callback function carrying the result of the operation.
     */
    void removeManagers(List<String> contactIDs, UserTeam channel, ResultCallback2<Void> callback);
}
