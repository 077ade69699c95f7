package contacts;

import app.model.User;
import app.mvp.Presenter;

import java.util.List;

/**
 * Despite the name, this is a presenter for TeamBrowseView with no argument type.
 */
public interface TeamDetailsView extends Presenter<TeamBrowseView, Void> {

    void setLoading(boolean loading);

    void setEnabled(boolean enabled);

    void showTeamName(String name, boolean editable);

    void setEditable(boolean editable);

    void setFavorite(boolean favorite);

    void setVisible(boolean visible);

    void showOwner(ContactScope contacts, boolean editable, boolean enabled);

    void showTags(List<String> tags);

    <T extends User> void loadPresence(final List<T> members);

    void showTeamDetails(String name, boolean editable, boolean enabled, ContactScope owner, boolean visible);

    void showEmptyState();

    void setControlsVisible(boolean showEdit, boolean showFavorite, boolean showVisible);

}
