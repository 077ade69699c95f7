package app.call2;

import app.model.User;
import app.model.UserBinder;

/**
 * The presenter of the ringing screen (CallPresenter): the meet that rings, its members, and the
 * answers the user gives (decline, decline with a message).
 */
public interface RingingPresenter {
    void bindMeet(UserBinder meet);

    void attachView(CallView view);

    void detachView();

    void destroy();

    boolean isHostUser(User user);

    boolean isCurrentUser(User user);

    /** Whether I joined the meet already (from another device). */
    boolean isJoined();

    /** Declines the ring; closeImmediately closes the screen without waiting for the server. */
    void decline(boolean closeImmediately);

    /** Declines with a message (or a voice memo) sent to the caller's chat. */
    void declineWithMessage(String text, boolean isVoiceMemo);
}
