/*
 * Wraps a board user or team for the conversation member list and derives its display name, status
 * flags and identity from the wrapped item. The no-argument constructor leaves the item null, so
 * every accessor also copes with a missing item. equals and hashCode use the same id choice, so
 * wrappers behave consistently as keys in hash-based collections.
 */
package app.conversation;

import app.image.UserNames;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.User;
import app.util.StringUtils;

import java.util.Objects;

public class ChatItemWrapper<T extends BoardUserGroup> {
    private T item;
    private boolean selected;
    private boolean visible;
    /**
     * When true, getName keeps the first non-empty name it computes instead of recomputing it on
     * every call.
     */
    private boolean nameOverridden;
    private String name;

    public ChatItemWrapper() {
        this.selected = false;
        this.visible = true;
        this.nameOverridden = false;
        this.name = "";
    }

    private ChatItemWrapper(T item) {
        this.selected = false;
        this.visible = true;
        this.nameOverridden = false;
        this.name = "";
        setItem(item);
    }

    private void setItem(T item) {
        this.item = item;
    }

    /**
     * Returns null for a null entity or for any entity that is not a BoardUserGroup, so callers
     * must check the result.
     */
    public static ChatItemWrapper wrap(EntityBase entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof BoardUserGroup) {
            return new ChatItemWrapper<>((BoardUserGroup) entity);
        }
        return null;
    }

    /**
     * Recomputes the name on each call unless the override flag is set and a name is already
     * cached. Example: with the flag set, the first call finds an empty name, computes it from the
     * item, and later calls return that cached value even if the item's name changes. Org-type
     * items use the team name and others go through UserNames. With no item, the name stays empty.
     */
    public String getName() {
        if (!this.nameOverridden || StringUtils.isNullOrEmpty(this.name)) {
            T t = this.item;
            if (t instanceof BoardUserGroup) {
                if (t.isOrgType()) {
                    this.name = this.item.getTeamName();
                } else {
                    this.name = UserNames.getTeamOrUserName(this.item);
                }
            }
        }
        return this.name;
    }

    public T getItem() {
        return this.item;
    }

    /**
     * T is bounded by BoardUserGroup, so the instanceof test fails only for a null item, which
     * counts as inactive.
     */
    public boolean isActive() {
        T t = this.item;
        if (t instanceof BoardUserGroup) {
            return !t.isBoardUserDeleted();
        }
        return false;
    }

    public boolean isOnline() {
        T t = this.item;
        if (t instanceof BoardUserGroup) {
            return ((User) t).isDisabled();
        }
        return false;
    }

    /**
     * True only for a non-team item that is the current user; false with no item.
     */
    public boolean isAccessible() {
        T t = this.item;
        if (!(t instanceof BoardUserGroup) || t.isOrgType()) {
            return false;
        }
        return this.item.isMyself();
    }

    /**
     * Org-type wrappers compare by group id, others by user id, and an org-type wrapper never
     * equals a non-org one. A wrapper without an item equals only another wrapper without one.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChatItemWrapper)) {
            return false;
        }
        T thiz = getItem();
        BoardUserGroup thatUser = ((ChatItemWrapper) other).item;
        if (thiz == null || thatUser == null) {
            return thiz == thatUser;
        }
        if (thiz.isOrgType() && thatUser.isOrgType()) {
            return Objects.equals(thiz.getGroupId(), thatUser.getGroupId());
        } else if (thiz.isOrgType() || thatUser.isOrgType()) {
            return false;
        } else {
            return Objects.equals(thiz.getUserId(), thatUser.getUserId());
        }
    }

    public boolean isMuted() {
        T t = this.item;
        if (t instanceof BoardUserGroup) {
            return t.isInheritedAccess();
        }
        return false;
    }

    public void setNameOverridden(boolean nameOverridden) {
        this.nameOverridden = nameOverridden;
    }

    /**
     * Hashes by group id for org-type items and by user id otherwise, matching equals.
     */
    @Override
    public int hashCode() {
        T t = this.item;
        if (t == null) {
            return 0;
        }
        return t.isOrgType() ? Objects.hashCode(t.getGroupId()) : Objects.hashCode(t.getUserId());
    }

    /** The current user (never a team). The settings member list puts it first. */
    public boolean isSelf() {
        return isAccessible();
    }

    /** A user of the workspace, as opposed to a team. */
    public boolean isMember() {
        return item != null && !item.isOrgType();
    }

    /** Invited and not joined yet. */
    public boolean isPending() {
        return item != null && item.isPending();
    }

    /** Removed from the workspace. */
    public boolean isRemoved() {
        return item != null && item.isBoardUserDeleted();
    }
}
