package contacts;

import androidx.annotation.NonNull;

import app.mvp.MxView;

import app.model.BizGroupMember;
import app.model.UserTeam;

import java.util.List;

/**
 * View for a team's member preview, where only part of the list may be shown.
 */
public interface TeamMemberListView extends MxView {

    /**
     Show a team's member list and the total member count.

     @param members a list of members to show
     @param showViewAll if true, show a "view all" button which opens the complete member list.
     @param count the count of the team members.
     */

    void showMemberList(@NonNull List<BizGroupMember> members, boolean showViewAll, int count);

    /**
     Refresh the visible list of Team Members.

     @param members The members, may be null
     */
    void showMembers(List<BizGroupMember> members);


    /**
     Show a single team.
     */
    void showTeam(@NonNull UserTeam team);

}
