/*
 * Wraps a single UserBinder that is fixed at construction and exposes it read-only.
 */
package app.events2;

import app.model.UserBinder;

public class ItemHolder {

    private UserBinder item;

    public ItemHolder(UserBinder item) {
        this.item = item;
    }

    public UserBinder getItem() {
        return item;
    }
}
