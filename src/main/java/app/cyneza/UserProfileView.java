/*
 * Screen contract for a user profile: it renders user details, internal teams, recent meets and
 * call availability, reports meet and chat outcomes, and opens meets or chats.
 */
package app.cyneza;

import app.model.GroupRole;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;
import app.mvp.MxView;

import java.util.List;

public interface UserProfileView extends MxView {
    void showChatError(int errorCode, String message);

    void showUser(User user);

    void showRelationDeleted();

    void showInternalTeams(List<UserTeam> internalTeams);

    void setCallEnabled(boolean b);

    void showRecentMeets(List<GroupRole> roles);

    void openMeet(UserBinder meetInfo,User userObject);

    void showMeetCreated(User user);

    void showProgress();

    void onCallEnded();

    void showMeetError();

    void openChat(String result);
}
