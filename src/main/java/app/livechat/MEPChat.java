package app.livechat;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.util.Log;

import app.model.UserBinder;

import app.chatdata.ChatType;

import java.util.Objects;

import app.image.BinderUtil;

import app.chat.Chat;

import app.item.ChatItem;

/**
 * A data model representing a chat for MEP APIs.
 */
public class MEPChat implements Parcelable {
    /**
     * Identity is the chat id only; equals and hashCode ignore title, type and active.
     */
    private static final String TAG = "MEPChat";
    private final String id;
    private final ChatItem chat;
    private String title;
    private ChatType chatType;
    private boolean active;

    /**
     * The Creator that generates instances of Parcelable from a Parcel.
     */
    public static final Parcelable.Creator<MEPChat> CREATOR = new Parcelable.Creator<MEPChat>() {

        /**
         * Creates a new instance of MEPChat, instantiating it from the given Parcel whose
         * data had previously been written by writeToParcel(Parcel, int).
         *
         * @param parcel The Parcel to read the object's data from
         * @return Returns a new instance of the MEPChat class
         */
        @Override
        public MEPChat createFromParcel(Parcel parcel) {
            return new MEPChat(parcel);
        }

        /**
         * Creates a new array of MEPChat.
         *
         * @param size Size of the array
         * @return Returns an array of MEPChat with given size
         */
        @Override
        public MEPChat[] newArray(int size) {
            return new MEPChat[size];
        }
    };

    /**
     * Constructor.
     * @param chat The underlying chat object
     */
    public MEPChat(ChatItem chat) {
        this.chat = chat;
        this.id = chat.getId();
        this.title = chat.getTopic();
        assignType(chat);
        initActive(chat);
    }

    /**
     * Restores the chat from the parcel and recomputes every derived field, because writeToParcel
     * stores only the chat.
     */
    MEPChat(Parcel in) {
        this.chat = in.readParcelable(Chat.class.getClassLoader());
        this.id = chat.getId();
        this.title = chat.getTopic();
        assignType(chat);
        initActive(chat);
    }

    /**
     * Casts to Chat, so a ChatItem of another type fails here. Active means meet sending is not
     * blocked for the binder.
     */
    private void initActive(final ChatItem chat) {
        UserBinder userBinder = ((Chat) chat).getUserBinder();
        this.active = !BinderUtil.isMeetSendBlocked(userBinder);
    }

    /**
     * Leaves the chat type null when no rule matches. A social meet whose social type is neither
     * 10 nor 30 also gets no type.
     */
    private void assignType(final ChatItem chat) {
        UserBinder binder = ((Chat) chat).getUserBinder();
        if (binder == null) {
            Log.w(TAG, "assignType: invalid chat object!");
            return;
        }
        if (BinderUtil.isSocialMeet(binder)) {
            if (binder.getSocialType() == 10) {
                this.chatType = ChatType.WeChat;
            } else if (binder.getSocialType() == 30) {
                this.chatType = ChatType.WhatsApp;
            }
        } else {
            // Checks run in this order and the first match wins, for example a relation binder is
            // never typed as a conversation.
            if (binder.isRelation()) {
                this.chatType = ChatType.RelationChat;
            } else if (binder.isConversation()) {
                this.chatType = ChatType.PrivateChat;
            } else if (binder.isUserBoard()) {
                this.chatType = ChatType.FlowChat;
            } else if (binder.isOrdinaryBoard()) {
                this.chatType = ChatType.GroupChat;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the chat is written; the reading constructor must read exactly this one parcelable.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.chat, i);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MEPChat mepChat = (MEPChat) o;
        return Objects.equals(id, mepChat.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "MEPChat{" +
                "mId='" + id + '\'' +
                ", mType=" + chatType +
                ", mIsActive=" + active +
                '}';
    }

}
