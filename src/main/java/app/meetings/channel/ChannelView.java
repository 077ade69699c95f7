/*
 * Callbacks that ChannelPresenter uses to report created channels, errors, registration lookups,
 * the welcome text and ACL data changes to its screen.
 */
package app.meetings.channel;

import app.model.BizGroupMember;
import app.model.UserBinder;
import app.mvp.MxView;

public interface ChannelView extends MxView {
    void onChannelCreated(final UserBinder userBinder);

    void onChannelError(final int errorCode, final String errorMsg);

    void onMemberRegistered(final BizGroupMember groupMember);

    void showWelcomeMessage(final String message);

    void onDataChanged();
}
