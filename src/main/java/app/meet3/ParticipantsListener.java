/*
 * Callbacks the participants presenter uses to close the screen and to deliver member lists.
 */
package app.meet3;

import app.mvp.MxView;

import java.util.List;

public interface ParticipantsListener extends MxView {
    void onClose();

    void onMembersChanged(List<MemberItem> memberItems);

    void onMembersLoaded(List<MemberItem> memberItems);
}
