/*
 * Wraps a User or UserTeam for the people list and adds per-row state: selected, enabled and
 * pinned flags, plus a name used for sorting. Equality and hashing follow the wrapped object's id.
 * Two wrappers of the same user or team therefore match in lists and removals even when they are
 * different instances. getName derives its text from a user's sort key or a team's group name.
 * setNameCached lets a caller reuse that text across many calls, as the adapter does while
 * sorting.
 */
package contacts;

import androidx.annotation.Nullable;

import app.model.ApiObject;
import app.model.User;
import app.model.UserTeam;

import app.util.StringUtils;

import contacts.ContactsPresenter.SortableContact;

import java.util.Objects;

public class PeopleItem<T extends ApiObject> {

    private T item;
    private boolean selected = false;
    private boolean enabled = true;
    /**
     * When true, getName reuses cachedName once it is non-empty; when false, getName recomputes on
     * every call.
     */
    private boolean hasCachedName = false;
    private String cachedName = "";
    private boolean pinned = false;

    /**
     * Leaves item null. Such an instance equals only itself, and its getName returns an empty
     * string.
     */
    public PeopleItem() {
        super();
    }

    private void setItem(T item) {
        this.item = item;
    }

    /**
     * Returns null for null input and for any object that is neither a User nor a UserTeam, so
     * callers must null-check.
     */
    public static PeopleItem wrap(ApiObject obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof User) {
            return new PeopleItem((User) obj);
        } else if (obj instanceof UserTeam) {
            return new PeopleItem((UserTeam) obj);
        }
        return null;
    }

    private PeopleItem(T item) {
        setItem(item);
    }

    /**
     * Users yield SortableContact.buildSortKey, which need not be the displayed name, and teams
     * yield their group name. An empty cached value is recomputed even when caching is on.
     */
    public String getName() {
        if (!hasCachedName) {
            if (item instanceof User) {
                cachedName = SortableContact.buildSortKey((User) item);
            } else if (item instanceof UserTeam) {
                cachedName = ((UserTeam) item).getGroupName();
            }
        } else if (StringUtils.isNullOrEmpty(cachedName)) {
            if (item instanceof User) {
                cachedName = SortableContact.buildSortKey((User) item);
            } else if (item instanceof UserTeam) {
                cachedName = ((UserTeam) item).getGroupName();
            }
        }
        return cachedName;
    }

    public T getItem() {
        return item;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNameCached(boolean nameCached) {
        this.hasCachedName = nameCached;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // Items of different kinds, or with no wrapped User or UserTeam, are never equal unless
        // they are the same instance.
        if (obj instanceof PeopleItem) {
            ApiObject apiObject = getItem();
            ApiObject otherobj = ((PeopleItem) obj).getItem();
            if (apiObject instanceof User && otherobj instanceof User) {
                return Objects.equals(((User) apiObject).getUserId(), ((User) otherobj).getUserId());
            } else if (apiObject instanceof UserTeam && otherobj instanceof UserTeam) {
                return Objects.equals(((UserTeam) apiObject).getGroupId(), ((UserTeam) otherobj).getGroupId());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal items hash alike.
        if (item instanceof User) {
            return Objects.hashCode(((User) item).getUserId());
        } else if (item instanceof UserTeam) {
            return Objects.hashCode(((UserTeam) item).getGroupId());
        }
        return super.hashCode();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
