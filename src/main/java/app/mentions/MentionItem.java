/*
 * Mutable value object for one row of the mentions list. It holds the ids of the feed, sender and
 * binder, the message id, the timestamp, the sender group, the feed content and a fallback binder
 * name. A new instance with no sender id serves as the adapter's trailing load-more placeholder.
 */
package app.mentions;

import app.model.BoardUserGroup;
import app.model.Feed;

public class MentionItem {
    private String feedId;
    /**
     * A null or empty sender id makes the adapter treat this item as the load-more placeholder
     * (view type 1).
     */
    private String senderId;
    private long binderId;
    private long position;
    /**
     * The adapter compares this value with the stored last-read timestamp to decide whether the
     * row is unread, and formats it as the row's date.
     */
    private long timestamp;
    private long messageId;
    private BoardUserGroup user;
    private Feed content;
    private String binderName;

    public BoardUserGroup getUser() {
        return user;
    }

    public Feed getContent() {
        return content;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getBinderName() {
        return binderName;
    }

    public String getFeedId() {
        return feedId;
    }

    public long getBinderId() {
        return binderId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setUser(BoardUserGroup user) {
        this.user = user;
    }

    public void setContent(Feed annotation) {
        this.content = annotation;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setBinderName(String binderName) {
        this.binderName = binderName;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Reports only the feed id, so two items with the same feed id print the same.
        return "BinderFeedWrapper{id='" + feedId + "'}";

    }
}
