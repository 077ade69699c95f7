package app.members;

import app.item.ChatMember;

/**
 * A change of a chat's members that the host's member hook is told about: who, and whether the
 * member joined, was updated or left.
 */
public class MemberChange {

    public enum Type {
        JOINED,
        UPDATED,
        LEFT
    }

    private final Type type;
    private final ChatMember member;

    public MemberChange(Type type, ChatMember member) {
        this.type = type;
        this.member = member;
    }

    public Type getType() {
        return type;
    }

    public ChatMember getMember() {
        return member;
    }

    @Override
    public String toString() {
        return "MemberChange{type=" + type + ", member=" + member + "}";
    }
}
