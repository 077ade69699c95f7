/*
 * Abstract member-list callback that carries a display name and a contact scope.
 */
package contacts;

import app.collab.UserDirectory;

public abstract class TeamEntry implements UserDirectory.MemberListCallback {

    public TeamEntry(String name, ContactScope team) {
        this.name = name;
        this.team = team;
    }

    String name;
    ContactScope team;

}
