package contacts;

import app.cyneza.UserProfilePresenter;
import app.model.User;

/**
 * Adds nothing to UserProfilePresenter but the Presenter's setData, which is its bindUser; only
 * its type differs.
 */
public class TeamProfileHost extends UserProfilePresenter {

    @Override
    public void setData(User user) {
        bindUser(user);
    }
}
