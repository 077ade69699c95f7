/*
 * Represents one row of the pending list: an invitation, a member paired with a BoardUserGroup
 * that carries its invite time, or neither, which the adapter uses as its title placeholder. Name
 * and time come from the invite when there is one, otherwise from the member. equals and hashCode
 * follow the same choice, so two items built for the same invite or member match and can serve as
 * map keys across rebuilt lists; an item with neither matches only itself.
 */
package invite.pending;

import app.image.BinderUtil;
import app.image.UserNames;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.model.UserRelation;

@SuppressWarnings("WeakerAccess")
public class PendingItem {

    private UserBinder member;
    private UserRelation invite;
    private BoardUserGroup invitedTime;

    public PendingItem() {
    }

    public PendingItem(UserBinder member, BoardUserGroup invitedTime) {
        this.member = member;
        this.invitedTime = invitedTime;
    }

    public PendingItem(UserRelation invite) {
        this.invite = invite;
    }

    public BoardUserGroup getInvitedTime() {
        return invitedTime;
    }

    public String getDisplayName() {
        if (invite != null) {
            return UserNames.getPlainContactName(invite);
        }
        if (member != null) {
            return BinderUtil.getMeetDisplayName(member);
        }
        return "";
    }

    /**
     * For an invite, uses its own time when positive, then the group's time, then 0. Member items
     * need a non-null invitedTime here, and the placeholder gives 0.
     */
    public long getInvitedTimestamp() {
        if (invite != null) {
            long invitedTimeMSec = invite.getInvitedTime();
            if (invitedTimeMSec > 0) {
                return invitedTimeMSec;
            } else if (invitedTime != null) {
                return invitedTime.getInvitedTime();
            }
            return 0;
        }

        if (member != null) {
            return invitedTime.getInvitedTime();
        }

        return 0;
    }

    /**
     * Same order as getInvitedTimestamp, but an invite with no time at all falls back to its
     * created time. An invite with time 0, no group and created time 1000 sorts at 1000 while
     * displaying 0.
     */
    public long getSortTimestamp() {
        if (invite != null) {
            long invitedTimeMSec = invite.getInvitedTime();
            if (invitedTimeMSec > 0) {
                return invitedTimeMSec;
            } else if (invitedTime != null) {
                return invitedTime.getInvitedTime();
            } else {
                return invite.getCreatedTime(); // fallback when no invited time is set
            }
        }

        if (member != null) {
            return invitedTime.getInvitedTime();
        }

        return 0;
    }

    public UserBinder getMember() {
        return member;
    }

    public UserRelation getInvite() {
        return invite;
    }

    public void setInvitedTime(BoardUserGroup invitedTime) {
        this.invitedTime = invitedTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares only the invite, or only the member when there is no invite, with the other
        // item's same field. An invite item and a member item therefore differ by the equals
        // contract, because the other side's field is null.
        if (invite != null) {
            return invite.equals(((PendingItem) o).getInvite());
        } else if (member != null) {
            return member.equals(((PendingItem) o).getMember());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, keeping the two consistent; an item with
        // neither field falls back to identity.
        if (invite != null) {
            return invite.hashCode();
        } else if (member != null) {
            return member.hashCode();
        }
        return super.hashCode();
    }
}
