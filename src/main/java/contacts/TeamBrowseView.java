/*
 * View contract for browsing contacts and teams: it receives full, filtered and paged user lists,
 * team and client-group lists, presence refreshes for lists and search results, errors and the
 * refresh state.
 */
package contacts;

import app.binder.PresenceInteractor;
import app.model.User;
import app.model.UserTeam;
import app.mvp.MxView;

import java.util.Collection;
import java.util.List;

public interface TeamBrowseView extends MxView {

    void notifyPresenceUpdatedForSearchResult(Collection<PresenceInteractor.PresenceData> results);

    void showItem(User contact);

    void notifyPresenceUpdated(List<? extends User> contacts);

    void showError(int code, String message);

    void setTeamListItems(List<UserTeam> teams, List<UserTeam> clientGroups);

    void showFilteredItems(List<? extends User> filtered);

    /**
     * hasMore tells the view whether another page can be requested.
     */
    void showItemsPage(List<? extends User> users, boolean hasMore);

    void setListItems(List<? extends User> users);

    void setRefreshing(boolean refreshing);

}
