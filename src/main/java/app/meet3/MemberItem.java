/*
 * Wraps one member for the participant list, with an optional joined flag and a display name that
 * is computed once and cached for sorting and binding.
 */
package app.meet3;

import app.image.UserNames;

import app.model.User;

public class MemberItem<T extends User> {
    private T user;
    private Boolean joined = null;
    private String cachedName;

    public MemberItem(T user) {
        this.user = user;
    }

    public static MemberItem<User> of(User m) {
        return new MemberItem<>(m);
    }

    /**
     * A null user caches an empty string. A null name from the lookup is not cached, so the next
     * call looks it up again.
     */
    public String getDisplayName() {
        if (cachedName != null) {
            return cachedName;
        } else {
            if (user == null) {
                cachedName = "";
            } else {
                if (user instanceof User) {
                    User u = (User) user;
                    cachedName = UserNames.getPlainContactName(u);
                }
            }
        }
        return cachedName;
    }

    public T getUser() {
        return user;
    }

    public Boolean getJoined() {
        return joined;
    }

    public void setJoined(Boolean joined) {
        this.joined = joined;
    }
}
