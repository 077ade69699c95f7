/*
 * Declares fetching a user's UserBinder list, after init supplies the ApiClient and the User.
 */
package app.binder;

import app.model.User;
import app.model.UserBinder;

import java.util.List;
import api.Remote.ApiClient;

public interface SharedBindersInteractor {

    void reset();

    void init(ApiClient connection, User user);

    void retrieveSharedBinders(final ResultCallback2<List<UserBinder>> callback);

}
