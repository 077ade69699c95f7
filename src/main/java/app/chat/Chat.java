/*
 * Adapts a UserBinder into the ChatItem the chat screens consume. Every field is derived once in
 * the constructor, from binder getters or helper formatters, and never recomputed. The binder
 * itself is kept, and it alone decides identity, hashing and parceling. A parceled Chat carries
 * only the binder's id and object id, and the receiving side rebuilds a new Chat from a fresh
 * binder that holds just those two values.
 */
package app.chat;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.ParcelableUser;
import app.core.UserAdapters;
import app.image.ActivityTextFormatter;
import app.image.BinderUtil;
import app.model.UserBinder;

import app.item.CategoryItem;
import app.item.ChatItem;
import app.item.ChatMember;
import app.peer.Peer;

import java.util.Objects;

/**
 * Encapsulator of UserBinder
 */
public class Chat implements ChatItem
{
    private final String chatId;
    private final boolean individualChat;
    private final boolean owner;
    private final String topic;
    private final long lastFeedTimestamp;
    private final int unreadFeedCount;
    private final String lastFeedContent;
    private final Peer lastFeedMember;
    private final CategoryItem category;
    private final int feedCount;
    private final int openTodosCount;
    private final int assignToMeTodosCount;
    private final boolean hidden;
    private final boolean pinned;
    private final boolean readOnly;
    private final Peer lastFeedMemberInfo;
    private final long createTime;
    private final long lastUpdated;
    private final long lastAccessed;
    private final boolean open;
    private final ChatMember currentMember;
    private final UserBinder userBinder;
    /**
     * Unlike the other fields this one is not final; it starts as the binder's revision number.
     */
    private long modifiedTime;

    public Chat(@NonNull UserBinder userBinder)
    {
        modifiedTime = userBinder.getRevision();
        this.userBinder = userBinder;
        chatId = userBinder.getBoardId();
        individualChat = userBinder.isConversation();
        topic = BinderUtil.getMeetDisplayName(userBinder);
        owner = userBinder.isOwner();
        // A last-feed time of zero or below counts as "no feed yet" and falls back to the creation
        // time: a binder with last feed time 0 and creation time 1000 yields 1000.
        lastFeedTimestamp = userBinder.getLastFeedTimestamp() > 0 ? userBinder.getLastFeedTimestamp() : userBinder.getCreatedTime();
        unreadFeedCount = userBinder.getFeedUnreadCount();
        lastFeedContent = ActivityTextFormatter.getLastActivityText(userBinder);
        lastFeedMember = UserAdapters.wrapTeam(userBinder);
        category = UserAdapters.wrapUser(userBinder);
        feedCount = userBinder.getTotalTodos();
        openTodosCount = userBinder.getTotalOpenTodos();
        assignToMeTodosCount = userBinder.getTotalUnread();
        hidden = userBinder.isFavorite();
        // Any push notification level other than 0 sets this flag; only level 0 leaves it false.
        pinned = userBinder.getPushNotificationLevel() != 0;
        readOnly = userBinder.isExternal();
        // Only status code 0 counts as open; any other code gives false.
        open = userBinder.getStatus() == 0;
        lastFeedMemberInfo = new ParcelableUser(userBinder.getSession());
        createTime = userBinder.getCreatedTime();
        lastUpdated = userBinder.getBoardTotalSignatures();
        lastAccessed = userBinder.getUserBoardWaitingSignatures();
        // This must stay after the userBinder assignment, because findChatMember reads that field
        // rather than the constructor argument.
        currentMember = findChatMember();
    }

    /**
     * Finds the other participant of a one-to-one chat. It only looks when the binder is a
     * conversation with exactly two members, then takes the first member that is not the current
     * user and wraps it in ChatMemberImpl. A group of three, a non-conversation, or a two-member
     * list made up only of the current user gives null.
     */
    @Nullable
    private ChatMember findChatMember()
    {
        return userBinder.isConversation() && userBinder.getTotalMembers() == 2 ?
                userBinder.getBoardBinder().getMembers().stream()
                .filter(f -> !f.isMyself2())
                .map(ChatMemberImpl::new).findFirst().orElse(null) : null;
    }

    private static final String logTag = ChatItem.class.getSimpleName();

    /**
     * Rebuilds a Chat from the two strings that writeToParcel wrote, reading the id first and then
     * the object id. Every other field of the new Chat is derived from a binder that holds only
     * those two values.
     */
    public static final Creator<ChatItem> CREATOR
            = new Creator<ChatItem>() {

        @Override
        public ChatItem createFromParcel(Parcel source) {
            String id = source.readString();
            String oId = source.readString();
            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(oId);
            return new Chat(binder);
        }

        @Override
        public ChatItem[] newArray(int size) {
            return new ChatItem[size];
        }
    };

    public UserBinder getUserBinder()
    {
        return userBinder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        return chatId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopic()
    {
        return topic;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "Chat{" +
                "mId='" + chatId + '\'' +
                ", mIsIndividualChat=" + individualChat +
                ", mTopic='" + topic + '\'' +
                ", mIsOwner=" + owner +
                ", mLastFeedTimeStamp=" + lastFeedTimestamp +
                ", mUnreadFeedCount=" + unreadFeedCount +
                ", mLastFeedContent='" + lastFeedContent + '\'' +
                ", mLastFeedMember=" + lastFeedMember +
                ", mCategory=" + category +
                ", mOpenTodosCount=" + openTodosCount +
                ", mAssignToMeTodosCount=" + assignToMeTodosCount +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the id and the object id are written, in the order createFromParcel reads them back;
     * adding or reordering writes here needs the same change in CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userBinder.getId());
        dest.writeString(userBinder.getObjectId());
    }

    /**
     * Two chats are equal when their binders are equal; none of the derived fields are compared,
     * and hashCode below hashes the same single value to stay consistent.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Chat item = (Chat)o;
        return userBinder.equals(item.userBinder);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(userBinder);
    }
}
