/*
 * Presenter contract for pending invites that adds per-item edit permission and resend.
 */
package invite.pending;

import app.mvp.Presenter;

public interface PendingInvitesActions extends Presenter<PendingInvitesView, PendingCountListener> {
    boolean canEdit(PendingItem item);

    void onResendInvite(PendingItem item);
}
