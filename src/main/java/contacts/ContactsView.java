/*
 * Contract for a view that displays a list of users and a list of group members.
 */
package contacts;

import app.mvp.MxView;

import app.model.BizGroupMember;
import app.model.User;

import java.util.List;

public interface ContactsView extends MxView {

    void showContacts(List<? extends User> items);

    void showTeams(List<BizGroupMember> members);
}
