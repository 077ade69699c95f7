package app.cyneza;

import java.util.List;

import app.binder.PresenceInteractor;
import app.model.GroupRole;
import app.model.User;
import app.model.UserBinder;

/**
 * Another user's profile screen (com.belrazo.mepsdk.profile.ProfileDetailFragment) as its two
 * presenters see it: the UserProfileView that UserProfilePresenter drives and the UserPresenceView
 * of its presence presenter, each event handed to the screen's own method of the same meaning.
 */
public interface ProfileDetailView extends UserProfileView, UserPresenceView {

    /** The profile as the signed-in viewer may see it. */
    void showUserInfo(User viewer);

    void closeProfile();

    void showError();

    void showChatCreateError(int errorCode, String message);

    /** The client distribution lists the user is on. */
    void showCdlRoles(List<GroupRole> roles);

    void setClientTeamsEditable(boolean editable);

    /** Opens the meet screen for a call with the user in that (possibly null) meet binder. */
    void navigateToCallNow(UserBinder binder, User user);

    /** Opens the call screen of the call just started with the user. */
    void navigateToCall(User user);

    void showConnecting();

    /** Re-reads the org settings that the viewer's own profile shows. */
    void updateGeneralSettings();

    void showPresenceInfo(PresenceInteractor.PresenceData presence);

    @Override
    default void showUser(User user) {
        showUserInfo(user);
    }

    @Override
    default void showRelationDeleted() {
        closeProfile();
    }

    @Override
    default void showMeetError() {
        showError();
    }

    @Override
    default void showChatError(int errorCode, String message) {
        showChatCreateError(errorCode, message);
    }

    @Override
    default void showRecentMeets(List<GroupRole> roles) {
        showCdlRoles(roles);
    }

    @Override
    default void setCallEnabled(boolean b) {
        setClientTeamsEditable(b);
    }

    @Override
    default void openMeet(UserBinder meetInfo, User userObject) {
        navigateToCallNow(meetInfo, userObject);
    }

    @Override
    default void showMeetCreated(User user) {
        navigateToCall(user);
    }

    @Override
    default void showProgress() {
        showConnecting();
    }

    @Override
    default void onCallEnded() {
        updateGeneralSettings();
    }

    @Override
    default void onPresenceChanged(PresenceInteractor.PresenceData presence) {
        showPresenceInfo(presence);
    }
}
