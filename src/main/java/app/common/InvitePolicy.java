package app.common;

import app.collab.MepCoreManager;
import app.model.GroupObject;

/** What the org allows when inviting people. */
public final class InvitePolicy {

    private InvitePolicy() {
    }

    /** The org does not let its members invite clients directly. */
    public static boolean isClientInviteBlocked() {
        GroupObject group = MepCoreManager.getInstance().getUserManager().getGroup();
        return group != null && !group.isClientInviteEnabled();
    }
}
