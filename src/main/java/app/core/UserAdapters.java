/*
 * Static helpers that wrap parts of a UserBinder in app-facing types. They return null when the
 * binder has no category, or when its board has no user group.
 */
package app.core;

import app.item.CategoryItem;
import app.model.BoardUserGroup;
import app.model.Category;
import app.model.UserBinder;
import app.peer.Peer;

public class UserAdapters {
    public static CategoryItem wrapUser(UserBinder userBinder) {
        Category category = userBinder.getCategory();
        if (category == null) {
            return null;
        }
        return new app.chat.Category(category);
    }

    public static Peer wrapTeam(UserBinder userBinder) {
        BoardUserGroup group = userBinder.getBoardBinder().getBoard().getUserGroup();
        if (group != null) {
            return new app.core.ParcelableUser(group);
        }
        return null;
    }
}
