/*
 * Presenter contract, despite its View name, that drives a TeamBrowseView. It fetches contacts by
 * scope, teams and relation contacts, pages and searches them, filters by ids and toggles inactive
 * and client users. Presence loading works on any list of User subtypes.
 */
package contacts;

import app.model.User;
import app.mvp.Presenter;

import java.util.List;

public interface TeamDetailsView extends Presenter<TeamBrowseView, Void> {

    void setIncludeInactive(boolean includeInactive);

    void setIncludeClients(boolean includeClients);

    void loadSearchNextPage(String keyword, boolean force);

    void loadNextPage(boolean searchMode);

    void loadClientsNextPage(boolean availableClients);

    void setSearchMode(boolean searchMode);

    void fetchContacts(ContactScope type, boolean refresh, boolean excludeBots);

    void setFilterIds(List<String> ids);

    <T extends User> void loadPresence(final List<T> members);

    void search(String keyword, boolean force, boolean excludeBots, ContactScope type, boolean availableClients);

    void fetchTeamList();

    void fetchRelationContacts(boolean refresh, boolean excludeBots, boolean availableClients);

}
