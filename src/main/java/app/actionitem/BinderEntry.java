/*
 * One row of the binder list: a user relation, a binder, or both, set through plain setters and
 * left null when absent.
 */
package app.actionitem;

import app.model.UserBinder;
import app.model.UserRelation;

public class BinderEntry {

    private UserRelation user;
    private UserBinder binder;

    public UserRelation getUser() {
        return user;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public void setUser(UserRelation user) {
        this.user = user;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }
}
