/*
 * Builds a chat member from a BoardUserGroup, passing the user part to ParcelableUser. The access
 * level, the invitation state and the presence status are each resolved once in the constructor
 * from plain values of the group entry. The resolved values are then exposed only through
 * toString.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.core.ParcelableUser;
import app.model.BoardUserGroup;

import com.belrazo.util.Log;

import app.item.ChatItem;
import app.item.ChatMember;

/**
 * 聊天成员
 */
public class ChatMemberImpl extends ParcelableUser implements ChatMember
{
    private final String chatId;

    // 成员的访问权限
    private final ChatItem.AccessType accessType;

    // 成员的邀请状态
    private final ChatItem.MemberStatus memberStatus;

    // 状态
    private final ChatMember.Status status;

    public ChatMemberImpl(@NonNull BoardUserGroup boardUserGroup)
    {
        super(boardUserGroup);

        // Access type and invitation state are resolved before the chat id is read; none of these
        // steps depends on another.
        accessType = resolveAccessType(boardUserGroup);
        memberStatus = resolveMemberStatus(boardUserGroup);

        chatId = boardUserGroup.getObjectId();
        // The presence status is taken from the entry's sort order value, not from its status
        // value.
        status = resolveStatus(boardUserGroup.getSortOrder());

        Log.d("ChatMember", "ChatMemberImpl: chat id={}", chatId);
    }

    /**
     * 获取访问权限
     *
     * @param boardUserGroup 群组成员
     *
     * @return 访问权限
     */
    private ChatItem.AccessType resolveAccessType(@NonNull BoardUserGroup boardUserGroup)
    {
        // The checks run in order and the first match wins: an entry with both inherited and
        // direct access becomes OWNER. An entry with none of the three flags stays NONE.
        ChatItem.AccessType type = ChatItem.AccessType.NONE;

        if (boardUserGroup.isInheritedAccess())
        {// 所有权
            type = ChatItem.AccessType.OWNER;
        }
        else if (boardUserGroup.isDirectAccess())
        {// 编辑
            type = ChatItem.AccessType.EDITOR;
        }
        else if (boardUserGroup.isFullAccess())
        {// 查看
            type = ChatItem.AccessType.VIEWER;
        }

        return type;
    }

    /**
     * 获取成员的邀请状态
     *
     * @param boardUserGroup 群组成员
     *
     * @return 邀请状态
     */
    private ChatItem.MemberStatus resolveMemberStatus(@NonNull BoardUserGroup boardUserGroup)
    {
        // Only status 0 makes a member; any other code, for example 1, leaves INVITED.
        ChatItem.MemberStatus status = ChatItem.MemberStatus.INVITED;

        if (boardUserGroup.getStatus() == 0)
        {// 已是群组成员
            status = ChatItem.MemberStatus.MEMBER;
        }

        return status;
    }

    /**
     * 解析状态
     *
     * @param statusValue 状态码
     *
     * @return 指定状态码中表示的状态
     */
    private static ChatMember.Status resolveStatus(int statusValue)
    {
        // Maps the codes -1, 100, 200, 300 and 400 to Unknown, Online, Busy, Offline and
        // OutOfOffice. Any other value, such as 250, matches no case and returns null, so callers
        // must allow a null status.
        ChatMember.Status status = null;

        switch (statusValue)
        {
            case -1:
                status = ChatMember.Status.Unknown;
                break;

            case 100:
                status = ChatMember.Status.Online;
                break;

            case 300:
                status = ChatMember.Status.Offline;
                break;

            case 200:
                status = ChatMember.Status.Busy;
                break;

            case 400:
                status = ChatMember.Status.OutOfOffice;
                break;
        }

        return status;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "ChatMemberImpl{" +
                "mMemberAccessType=" + accessType +
                ", mMemberStatus=" + memberStatus +
                ", mChatId='" + chatId + '\'' +
                ", mStatus=" + status +
                '}';
    }

}
