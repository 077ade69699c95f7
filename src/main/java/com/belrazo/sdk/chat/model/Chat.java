package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

import java.util.Map;

/**
 * Chat is to store information of the particular chat.
 */
public interface Chat extends Parcelable {

    /**
     * Chat member access type definitions
     */
    enum MemberAccessType {
        /**
         * Access type unknown
         */
        NONE,

        /**
         * Access type is Owner, Usually can be admin of the chat.
         */
        OWNER,

        /**
         * Access type is Editor, Usually can read and create different items.
         */
        EDITOR,

        /**
         * Access type is Viewer, Usually can only read chat data.
         */
        VIEWER
    }

    /**
     * Chat member status definition
     */
    enum MemberStatus {
        /**
         * an invited member.
         */
        INVITED,

        /**
         * a normal member.
         */
        MEMBER
    }

    /**
     * Get the chat id.
     *
     * @return chat id.
     */
    String getId();

    /**
     * Check if the particular chat is an individual chat.
     *
     * @return true if individual chat.
     */
    boolean isIndividualChat();

    /**
     * See if the chat is favorite or not.
     *
     * @return <code>true</code> if favorite. <code>false</code> otherwise.
     */
    boolean isFavorite();

    /**
     * Category of the chat.
     *
     * @return category of the chat.
     */
    @Deprecated
    Category getCategory();

    /**
     * Get chat topic like chat name.
     *
     * @return chat topic.
     */
    String getTopic();

    /**
     * Get count of unread feeds for this chat.
     *
     * @return number of unread feeds.
     */
    int getUnreadFeedCount();

    /**
     * Get content of last feed to be shown on chat list
     *
     * @return last feed content
     */
    String getLastFeedContent();

    /**
     * Get timestamp of last feed to be shown on chat list
     *
     * @return last feed timestamp
     */
    long getLastFeedTimeStamp();

    /**
     * Get the last feed member who creates the feed
     *
     * @return the feed member
     */
    User getLastFeedMember();

    /**
     * Get total count of todos for this chat
     *
     * @return number of todos
     */
    int getTotalTodosCount();

    /**
     * Get count of todos assigned to current user for this chat
     *
     * @return number of todos assigned to current user
     */
    int getAssignToMeTodosCount();

    /**
     * Get count of open todos for this chat
     *
     * @return number of open todos
     */
    int getOpenTodosCount();

    /**
     * To know if the chat is still an invitation or got accepted.
     *
     * @return <code>true</code> if accepted.
     */
    boolean isAccepted();

    /**
     * Get the owner of the chat.
     *
     * @return owner of the chat.
     */
    User getOwner();

    /**
     * Get the peer chat member of an individual chat
     *
     * @return peer chat member of an individual chat (this can be null)
     */
    ChatMember getIndividualPeerMember();

    /**
     * Get detailed chat information.
     * It may be null if users do not open the chat yet.
     *
     * @return a detailed chat info
     */
    ChatDetail getChatDetail();

    /**
     * Get tags of the chat
     *
     * @return tags
     */
    Map<String, String> getTags();

    /**
     * Get created timestamp of the chat
     *
     * @return created timestamp
     */
    long getCreatedTime();

    /**
     * To know whether chat is muted by current user
     *
     * @return true if it is on mute, false otherwise
     */
    boolean isMute();

    /**
     * Mark as read the chat.
     *
     * @param callback Async callback.
     */
    void markAsRead(ApiCallback<Void> callback);

    /**
     * Move the chat to other category.
     *
     * @param callback Async callback.
     */
    void moveToCategory(Category category, ApiCallback<Void> callback);

    /**
     * Mark as favorite/un-favorite the chat.
     *
     * @param callback Async callback.
     */
    void markAsFavorite(boolean action, ApiCallback<Void> callback);

    /**
     * Set chat on mute or off mute.
     *
     * @param mute     true to mute, false otherwise.
     * @param callback Async callback.
     */
    void setMute(boolean mute, ApiCallback<Void> callback);

    /**
     * Get my turn signing files count of the chat
     * @Non-public
     */
    long getMyTurnSignFilesCount();

    /**
     * Get signing files count of the chat
     * @Non-public
     */
    long getSignFilesCount();

    /**
     * Download a chat cover image
     *
     * @param callback the callback to fetch the chat cover image.
     * @Non-public
     */
    void fetchCover(ApiCallback<String> callback);
}
