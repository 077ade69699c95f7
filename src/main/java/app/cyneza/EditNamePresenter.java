/*
 * Presenter contract for editing a user's name; it takes a User as data and saves display, first
 * and last names.
 */
package app.cyneza;

import app.model.User;
import app.mvp.Presenter;

public interface EditNamePresenter extends Presenter<EditNameView, User> {
    void saveName(String displayName, String firstName, String lastName);
}
