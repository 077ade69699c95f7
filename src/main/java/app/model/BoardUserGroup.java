/*
 * Models one member entry of a board, which is either a single user, an org-type team (member type
 * 1) or an invited member (type 2), with every field read by key from the store. Access is an
 * integer: 100 is tested by isFullAccess, 200 by isDirectAccess, 300 by isInheritedAccess, and
 * canEdit compares against 200. An id written as "${...}" is kept as a custom id, which then
 * overrides getUserId and so also feeds getEffectiveId and equals. The team membership, the
 * deleted flag and the sequence are cached on the instance after first use. Most of the later
 * members are aliases that hand on to these readers.
 */
package app.model;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

public class BoardUserGroup extends User {

    /**
     * Held only on this instance; it is set by callers and never read from the store.
     */
    private int sortOrder2 = 0;
    
    /**
     * Filled by setId, the two-argument constructor or setCustomId. When non-empty it replaces the
     * stored user id.
     */
    private String customId = null;

    /**
     * Null until getSequence first runs. Only getSequence assigns it, so later store changes to
     * the sequence are not picked up.
     */
    private Long cachedUpdatedTime;
    
    /**
     * Created on first use from this entry's objectId and id, and kept afterwards even if the id
     * changes.
     */
    private UserTeam membership;

    /**
     * Once this becomes true it stays true; while false it is read from the store again.
     */
    private boolean boardUserDeleted;

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public boolean isInvitedType() {
        return super.getMemberType() == 2;
    }

    public boolean isOrgType() {
        return super.getMemberType() == 1;
    }

    /**
     * True only for a customer user whose access type is 300, and never for an org-type entry.
     */
    public boolean isInheritedAndShared() {
        return isCustomerUser() && isInheritedAccess();
    }

    public boolean isInheritedAccess() {
        // Org-type entries are never counted as inherited, whatever their access type is.
        if (isOrgType()) {
            return false;
        }

        return getAccessType() == 300;
    }

    public boolean isFullAccess() {
        return getAccessType() == 100;
    }

    public boolean isFromTeam(){
        return super.getBoolean("is_from_team");
    }

    public UserTeam getMembership() {
        if (membership == null ) {
            membership = new UserTeam(getObjectId(), getId());
        }
        return membership;
    }

    /**
     * Returns the membership's member count. getMembership creates the membership when it is
     * missing.
     */
    public int getMembershipStatus() {
        if (getMembership() != null) {
            return getMembership().getMembersCount();
        } else {
            return 0;
        }
    }

    public String getTeamName() {
        return super.getString("team_name");
    }

    @Override
    public String getUserGroupId() {
        // Member type 4 takes its group id from "org_id"; every other type reads
        // "board_user_group_id".
        if (super.getMemberType() == 4) {
            return super.getString("org_id");
        } else {
            return super.getString("board_user_group_id");
        }
    }

    @Override
    public String getGroupId() {
        return super.getString("group_id");
    }

    /**
     * Example: an org entry returns "group_id", while a user entry created with id "${role}"
     * returns "${role}" through getUserId.
     */
    public String getEffectiveId() {
        return isOrgType() ? getGroupId() : getUserId();
    }

    public List<String> getTeams(){
        return super.getStringList("teams");
    }

    public boolean hasClientInFlexibleTeam() {
        return super.getBoolean("has_client_in_flexible_team");
    }

    public boolean isAwaitingApproval() {
        return getUserGroupStatus() == 30;
    }

    public boolean isBoardUserDeleted() {
        // Because false is also the unread state, a member that is not deleted triggers a store
        // read on every call.
        if(boardUserDeleted == false){
            boardUserDeleted = getBoolean("is_board_user_deleted");
        }
        return boardUserDeleted;
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong2("first_unread_feed_timestamp");
    }

    public long getCreatedTime2() {
        return super.getLong2("created_time");
    }

    public long getLastAccessedTime() {
        return super.getLong2("last_accessed_time");
    }

    public long getInvitedTime(){
        return getLong2("invited_time");
    }

    public boolean isOrgDeleted() {
        return isOrgType() && isBoardUserDeleted();
    }

    public boolean isDirectAccess() {
        return getAccessType() == 200;
    }

    public int getUserGroupStatus() {
        return super.getInt("user_group_status");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getRequestingUserStatus() {
        return getInt("requesting_user_status");
    }

    public int getAosmValue() {
        return getInt("aosm");
    }

    public boolean isOwnerDelegate() {
        return super.getBoolean("is_owner_delegate");
    }

    public long getUpdatedTime() {
        return getLong2("updated_time");
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    @Override
    public String getUserId() {
        // Example: after setId("${approver}"), this returns "${approver}" instead of the stored
        // user id.
        if(TextUtils.isEmpty(customId)) {
            return super.getUserId();
        } else {
            return customId;
        }
    }

    @Override
    public void setId(String id) {
        super.setId(id);
        // A later setId with an ordinary id does not clear a custom id that was set earlier.
        if (id != null && id.startsWith("${") && id.endsWith("}")) {
            customId = id;
        }
    }

    @Override
    public long getSequence(){
        // Computed once and then reused. Org entries take the sequence from their team membership;
        // all others use the User sequence.
        if(cachedUpdatedTime == null){
            if(isOrgType()){
                cachedUpdatedTime = getMembership().getSequence();
            }else{
                cachedUpdatedTime = super.getSequence();
            }
        }
        return cachedUpdatedTime;
    }

    public int getSortOrder2() {
        return sortOrder2;
    }

    public void setSortOrder2(int sortOrder2) {
        this.sortOrder2 = sortOrder2;
    }

    @Deprecated
    public BoardUserGroup() {

    }

    public BoardUserGroup(String objectId, String itemId) {
        super(objectId, itemId);
        // Applies the same "${...}" check as setId, so both ways of creating an entry agree on the
        // custom id.
        if (itemId != null && itemId.startsWith("${") && itemId.endsWith("}")) {
            customId = itemId;
        }
    }

    /**
     * Requires the exact same class. Two org entries are equal when their group ids match. Any
     * other pairing compares user ids, with custom ids included, and two null ids match. If
     * neither test holds, the result falls back to User.equals.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        User other = (User) object;
        if (isOrgType() && ((BoardUserGroup) other).isOrgType()) {
            BoardUserGroup orgObject = (BoardUserGroup) other;
            if (Objects.equals(getGroupId(), orgObject.getGroupId())) {
                return true;
            }
        } else {
            if (Objects.equals(getUserId(), other.getUserId())) {
                return true;
            }
        }
        return super.equals(object);
    }

    @Override
    public boolean isMyself2() {
        // A team entry is never reported as the current user.
        if (isOrgType()) {
            return false;
        }

        return super.isMyself2();
    }

    @Override
    public boolean isLocked() {
        // Locked needs both conditions at once: a deleted board member and a disabled user.
        return isBoardUserDeleted() && isDisabled();
    }

    /**
     * A single user, as opposed to a team (org type) or a role placeholder.
     */
    public boolean isUserType() {
        return !isOrgType() && !isRoleType();
    }

    /**
     * A role placeholder of a flow ("${role}"), filled by whoever takes the role.
     */
    public boolean isRoleType() {
        return isPlaceholder();
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field, or reads the member's own field.
     */

    /**
     * A team that is a member of the board (org type).
     */
    public boolean isTeam() {
        return isOrgType();
    }

    /**
     * A user who joined as part of a team.
     */
    public boolean isUserGroup() {
        return isFromTeam();
    }

    public UserTeam getTeam() {
        return getMembership();
    }

    public String getTeamId() {
        return getGroupId();
    }

    /** The member's name: the team's for a team, the user's otherwise. */
    public String getGroupName() {
        return isOrgType() ? getTeamName() : getDisplayName();
    }

    public int getType() {
        return getMemberType();
    }

    public long getSequenceId() {
        return getSequence();
    }

    public boolean isSelf() {
        return isMyself2();
    }

    @Override
    public boolean isDeleted() {
        return isBoardUserDeleted();
    }

    public boolean isRemoved() {
        return isBoardUserDeleted();
    }

    public boolean isDeletedUser() {
        return isBoardUserDeleted();
    }


    public boolean isPending() {
        return isInvitedType();
    }

    public boolean isInvited() {
        return isInvitedType();
    }

    /**
     * Joined means the member is neither invited nor deleted. An org-type team can therefore count
     * as joined.
     */
    public boolean isJoined() {
        return !isInvitedType() && !isBoardUserDeleted();
    }

    public boolean isRequesting() {
        return isAwaitingApproval();
    }

    public boolean isPendingOrLocked() {
        return isPending() || isLocked();
    }

    public boolean isEditor() {
        return isDirectAccess();
    }

    /**
     * Example: access 100 for a member who is not the owner gives true; the board owner with
     * access 100 gives false.
     */
    public boolean isViewer() {
        return isFullAccess() && !isOwner();
    }

    /** An owner or editor of the board: access type 300 (owner) or 200 (editor), as the pager's privileges read it. */
    public boolean canEdit() {
        // Example: access 300 passes because 300 >= 200, access 200 passes, and access 100 passes
        // only if isOwner is true.
        return isOwner() || getAccessType() >= 200;
    }

    public boolean isDelegate() {
        return isOwnerDelegate();
    }

    public boolean isSupportMember() {
        return isSupportUser();
    }

    public boolean isOrgSupport() {
        return super.getBoolean("is_org_support");
    }

    public String getSupportName() {
        return super.getString("support_name");
    }

    public boolean isSystemAdded() {
        return super.getBoolean("is_system_added");
    }

    public boolean isTimezoneEnabled() {
        return super.getBoolean("enable_timezone");
    }

    public long getReadTimestamp() {
        return super.getLong2("read_timestamp");
    }


    public boolean isCurrentUser() {
        return isMyself2();
    }

    public String getNickname() {
        return super.getString("nickname");
    }


    public boolean isPendingMember() {
        return isPending();
    }

    public boolean isTeamMember() {
        return isFromTeam();
    }

    public List<String> getTeamIds() {
        return getTeams();
    }


    /**
     * The team id of a team member entry, else the user id (see getEffectiveId).
     */
    public String getTeamIdOrUserId() {
        return getEffectiveId();
    }


    public boolean isClientTeam() {
        // Only org-type entries consult the membership, so a plain user never reaches
        // getMembership here.
        return isOrgType() && getMembership().isClientTeam();
    }


    /**
     * The board's admin: a member who can edit it, its owner or an editor (MemberPermissions: an
     * owner transfers the board to an admin other than herself).
     */
    public boolean isAdmin() {
        return canEdit();
    }


    /**
     * A member entry the board still holds: it has an id and is not deleted.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(getId()) && !isDeleted();
    }
}
