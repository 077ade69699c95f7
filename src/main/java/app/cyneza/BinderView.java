/*
 * View contract for a binder screen. It inherits the presence callback and the contact list from
 * UserPresenceView and ContactListView. It adds the calls a presenter uses to push the avatar,
 * progress state, messages given by string resource id, and the lists of clients, members, teams
 * and contacts.
 */
package app.cyneza;

import android.graphics.Bitmap;

import app.actionitem.AppEntry;
import app.binder.PresenceInteractor;
import app.model.Feed2;
import app.model.UserBinder;
import app.model.UserEntity;

import java.util.Collection;
import java.util.List;

public interface BinderView extends UserPresenceView, ContactListView {

    void showAvatar(Bitmap avatar, boolean isValid);

    void showPresence(PresenceInteractor.PresenceData presence, UserEntity user);

    void showProgress();

    void hideProgress();

    void showErrorResId(int resId);

    void showMessageResId(int resId);

    void showClients(List<AppEntry> clients);

    void showBinder(UserEntity binder);

    void showMembers(Collection<UserBinder> members);

    void showTeams(List<Feed2> teams);

    void showContacts2(List<AppEntry> contacts);
}
