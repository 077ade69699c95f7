/*
 * Screen contract the presenter drives: show a meet, channel call or invite confirmation, report
 * join or end, and dismiss.
 */
package app.call2;

import app.mvp.MxView;
import app.model.UserBinder;
import app.model.UserRelation;

public interface CallView extends MxView {

    void showChannelCall(UserRelation relation);

    void setCurrentUserId(String userId);

    void showMeet(UserBinder meet);

    void showInviteSent();

    void dismiss();

    void onUserJoined();

    void onMeetEnded();
}
