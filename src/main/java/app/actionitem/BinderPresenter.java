package app.actionitem;

import app.model.UserBinder;
import app.model.UserRelation;

import java.util.List;

/**
 * The presenter of the dashboard's "Your team" list (BinderListPresenter): the user's direct
 * chats with their members, ordered and filtered, with the members' presence and a call action.
 */
public interface BinderPresenter {
    /** Starts listening to the user's chats and relations (no argument needed). */
    void initialize(Void key);

    /** Stops listening. */
    void cleanup();

    void attachView(Attachment view);

    void detachView();

    boolean hasEntries();

    /** Restricted: only the entries the user may reach (e.g. internal members) are listed. */
    void setRestricted(boolean restricted);

    /** Asks for the presence of the given entries' members; the view's refreshPresence follows. */
    void queryPresence(List<BinderEntry> entries);

    /** Starts an audio call with the member of the chat. */
    void startCall(UserBinder binder, UserRelation user);

    int getUnreadCount();
}
