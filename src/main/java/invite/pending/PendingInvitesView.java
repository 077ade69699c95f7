package invite.pending;

import app.mvp.MxView;

import app.model.BizGroupMember;
import app.model.UserRelation;

import java.util.List;

public interface PendingInvitesView extends MxView {

    void showItems(List<PendingItem> items);

    void showInvite(UserRelation invite);

    void showMembers(List<BizGroupMember> members);

    /**
     * Shows the error alert for a failed invite action; Retry resends the item.
     */
    void showInviteFailed(int errorCode, PendingItem pendingItem);

    /**
     * Reports whether resending the invite for this item succeeded.
     */
    void showInviteState(PendingItem pendingItem, boolean isSuccess);
}
