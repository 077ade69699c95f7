package contacts;

import app.cyneza.UserProfilePresenter;

/**
 * Adds nothing to UserProfilePresenter; only its type differs.
 */
public class TeamProfileHost extends UserProfilePresenter {

}
