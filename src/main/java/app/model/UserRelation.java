package app.model;

/**
 * A user seen through a relation, adding relation status, group status and invite time.
 */
public final class UserRelation extends User {

    public UserRelation(String itemId, String objectId) {
        super(itemId, objectId);
    }

    public int getRelationStatus() {
        return getInt("relation_status");
    }

    public int getGroupUserStatus() {
        return getInt("group_user_status");
    }

    /**
     * Group user status 40 is the only value reported as blocked.
     */
    public boolean isBlocked() {
        return getGroupUserStatus() == 40;
    }

    public long getInvitedTime() {
        return getLong2("invited_time");
    }

    @Override
    public String toString() {
        return "UserRelation{"
                + "mItemId='" + id + '\''
                + ", mUserId='" + getUserId() + '\''
                + ", mStatus='" + getRelationStatus() + '\''
                + '}';
    }

    /**
     * Get the order number of the contact.
     *
     * @return the order number, or Integer.MAX_VALUE if it is not a number
     */
    public int getOrderNumber() {
        try {
            String orderString = super.getString("order_number");
            return Integer.parseInt(orderString);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** An invitation not yet accepted (relation status 100; 200 is an accepted relation). */
    public boolean isPending() {
        return getRelationStatus() == 100;
    }

    /** The related user is gone from the org. */
    public boolean isRemoved() {
        return isDeleted();
    }
}
