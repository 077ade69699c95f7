/*
 * View contract for the clients screen: it receives a user's presence, the team member list and
 * the binder user from its presenter.
 */
package app.cyneza;

import app.binder.PresenceInteractor;
import app.model.UserEntity;
import app.model.UserTeam;
import app.mvp.MxView;

import java.util.List;

public interface ClientsView extends MxView {

    void showPresence(PresenceInteractor.PresenceData presence, UserEntity user);

    void showMembers(List<UserTeam> members);

    void showBinder(UserEntity binder);
}
