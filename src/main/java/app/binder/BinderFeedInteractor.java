/*
 * Contract for working with the feeds of one attached board. It covers sending, editing and
 * deleting messages and their URL previews, reactions, voice messages and comments, as well as
 * paging through feeds and reporting changes through FeedListener. The default methods at the end
 * are alternative names that call the abstract ones directly, so an implementation only has to
 * provide the abstract set.
 */
package app.binder;

import app.update.DataListener;
import app.copy.CopyItem;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.Folder;
import app.model.Task2;
import app.model.UserBinder;
import app.model.Board;
import app.copy.CopyManager;

import flow.TextMessagePayload;

import java.util.Collection;
import java.util.List;

public interface BinderFeedInteractor {
    /**
     * Returns the Feed2 directly rather than through a callback, unlike most methods here.
     */
    Feed2 getBinderById(String binderId);

    void registerCallback(CopyManager callback);

    void cleanup();

    void updateTextMessage(Feed2 feed, String text, String token, List<String> taskIds, boolean pinned, String priority, CopyItem options, TextMessagePayload forwardActions, String replyToFeedId, ResultCallback2<Void> callback);

    void sendTextMessage(String binderId, String text, List<String> taskIds, String token, EntityBase extras, CopyItem options, TextMessagePayload forwardActions, String replyTo, boolean pinned, String priority, ResultCallback2<Feed2> callback);

    void sendVoiceMessage(Feed2 feed, String reason, long duration, String messageType, EntityBase binder, CopyItem options, ResultCallback2<Void> callback);

    void sendVoiceMessageSimple(Feed2 feed, String reason, long target, String token, ResultCallback2<Void> callback);

    void deleteFeedFile(Feed2 feed, ResultCallback2<Void> callback);

    void sendSimpleTextMessage(String binderId, String text, List<String> taskIds, String token, String reason, boolean pinned, String priority, ResultCallback2<Feed2> callback);

    void updateReactions(Feed2 feed, String moduleType, boolean update, ResultCallback2<Void> callback);

    void updateUrlPreview(Feed2 feed, String type, CopyItem options, ResultCallback2<Void> callback);

    void deleteUrlPreview(Feed feed, ResultCallback2<Void> callback);

    void deleteComment(Feed feed, ResultCallback2<Void> callback);

    void copyFeedResource(Feed2 feed, UserBinder binder, Folder target, String token, ResultCallback2<Void> callback);

    void subscribePendingInvites(ResultCallback2<Collection<Feed2>> callback);

    void subscribeAllFeeds(ResultCallback2<Collection<Feed2>> callback);

    /**
     * Deprecated, but still abstract, so every implementation has to provide it.
     */
    @Deprecated
    void createTodo(String key, String token, List<String> taskIds, ResultCallback2<Task2> callback);

    void createInstantComment(String binderId, String type, String token, String reason, CopyItem entityItem, int text, ResultCallback2<Void> callback);

    /**
     * The listener passed here is a FeedListener. Its methods receive lists of created, updated
     * and deleted Feed2 objects, and it also has a call for too many feeds.
     */
    void attach(Board binder, FeedListener feedListener);

    void setUrlPreviewProcessor(DataListener<TextMessagePayload> listener);

    void retryFeed(Feed2 feed, boolean favorite, ResultCallback2<Void> callback);

    void setFeedStatus(Feed2 feed, int status, ResultCallback2<Void> callback);

    void setFavorite(Feed2 feed, boolean favorite, ResultCallback2<Void> callback);

    /**
     * feedId, count and threshold are boxed, so callers can pass null; how null is treated is up
     * to the implementation.
     */
    void getFeedsByPagination(Long feedId, Integer count, Integer threshold, ResultCallback2<Collection<Feed2>> callback);

    void sendInstantComment(String binderId, String type, String token, String reason, CopyItem entityItem, ResultCallback2<Void> callback);

    void createWebappToken(Feed2 feed, ResultCallback2<String> callback);

    /**
     * Change callbacks for the attached board's feeds. Every method except onTooManyFeeds receives
     * the affected Feed2 list.
     */
    public interface FeedListener {
        /**
         * Triggered when new feeds are created.
         */
        void onFeedsCreated(List<Feed2> feeds);
        /**
         * Triggered when the existing feeds are updated.
         */
        void onFeedsUpdated(List<Feed2> feeds);
        /**
         * Triggered when the existing feeds are deleted.
         */
        void onFeedsDeleted(List<Feed2> feeds);

        /**
         * Triggered when there are too many new feeds.
         */
        void onTooManyFeeds();
    }

    /**
     * Empty marker interface with no methods.
     */
    public interface FeedMarker {
    }

    // The names other screens call these by.

    default void init(Board binder, FeedListener feedListener) {
        // Same as attach, with the same arguments.
        attach(binder, feedListener);
    }

    /** The text of the feed's message (its board comment), as the core holds it; error 404 without a comment. */
    default void getFeedText(Feed2 feed, ResultCallback2<String> callback) {
        // A null feed and a feed without a board comment take the same path: onError with code 404
        // and "no message", and onResult is not called. The callback itself must be non-null.
        Feed comment = feed == null ? null : feed.getBoardComment();
        if (comment == null) {
            callback.onError(404, "no message");
            return;
        }
        // The comment's text is passed on unchanged.
        callback.onResult(comment.getText());
    }

    default void setCustomListener(CopyManager sender) {
        // Same as registerCallback, with the same argument.
        registerCallback(sender);
    }

    /** Sends a text message (with an optional URL preview) to the attached binder: sendInstantComment. */
    default void forwardTextMessage(String text, String rawText, String urlPreview, String appBoardId, CopyItem copyItem, ResultCallback2<Void> callback) {
        sendInstantComment(text, rawText, urlPreview, appBoardId, copyItem, callback);
    }
}
