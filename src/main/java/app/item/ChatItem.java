package app.item;

import android.os.Parcelable;

/**
 * A chat (workspace) as the host app sees it: its id and topic. AccessType and MemberStatus
 * describe a member's rights in it and whether the member has joined or is only invited.
 */
public interface ChatItem extends Parcelable {

    enum AccessType {
        NONE,
        OWNER,
        EDITOR,
        VIEWER
    }

    enum MemberStatus {
        MEMBER,
        INVITED
    }

    /**
     * The chat (binder) id.
     */
    String getId();

    String getTopic();
}
