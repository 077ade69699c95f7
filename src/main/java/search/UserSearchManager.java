package search;

import java.util.List;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.collab.UserDirectory;
import app.model.User;

/**
 * Looks up users of the directory by a keyword (a name, an email or a phone number): from the
 * local contact caches when the profile allows it, otherwise by the org member search.
 */
public final class UserSearchManager {
    private static final UserSearchManager INSTANCE = new UserSearchManager();

    private UserSearchManager() {
    }

    public static UserSearchManager getInstance() {
        return INSTANCE;
    }

    public void searchUsers(String keyword, final ResultCallback2<List<User>> callback) {
        UserDirectory directory = MepCoreManager.getInstance().getUserDirector();
        if (directory == null) {
            if (callback != null) {
                callback.onError(-1, "No user directory");
            }
            return;
        }
        // Members of the org are searched too (isDse), not only the user's own relations.
        directory.searchUsersPaged(keyword, null, 0L, false, false, false, true, new UserDirectory.MemberListCallback() {
            @Override
            public void onSuccess(List<User> users, boolean hasNext, long count) {
                if (callback != null) {
                    callback.onResult(users);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (callback != null) {
                    callback.onError(errorCode, error);
                }
            }
        });
    }
}
