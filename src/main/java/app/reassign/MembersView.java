/*
 * Contract the member presenter uses to replace or redraw the member list.
 */
package app.reassign;

import app.mvp.MxView;

import app.model.BoardUserGroup;

import java.util.List;

public interface MembersView extends MxView {

    void setListItems(List<BoardUserGroup> members);

    void refreshList();
}
