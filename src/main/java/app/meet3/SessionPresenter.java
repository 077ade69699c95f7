/*
 * Contract between the meeting detail view and its presenter, typed with MeetDetailListener as
 * view and UserBinder as data. AbstractSessionPresenter implements the member listing, change
 * checks and permission queries. Deleting, inviting, applying changes and recurring deletion are
 * left to its subclasses.
 */
package app.meet3;

import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.mvp.Presenter;

import java.util.List;
import java.util.Map;

public interface SessionPresenter extends Presenter<MeetDetailListener, UserBinder> {
    void deleteMeet();
    boolean isRecurring();
    void inviteMembers(List<ContactInfo<?>> invitees);
    void deleteRecurring(int saveType);
    String getOriginalBinderName();
    void setSaveType(int saveType);
    boolean isMeetInfoChanged(MeetInfo updated);
    boolean hasEditAccess();
    List<BoardUserGroup> getAllMembers();
    void updateMembers(MeetInfo meetInfo, List<ContactInfo<?>> listAddedMembers, List<BoardUserGroup> listRemovedUser);
    void updateExtraProperties(Map<String, String> meetSettings);
    void applyInvite(MeetInfo meetInfo, List<ContactInfo<?>> contactInfoList, List<BoardUserGroup> removedUserGroups, int revision);
    void applyChanges(MeetInfo meetInfo, List<ContactInfo<?>> added, List<ContactInfo<?>> removed,
                      List<BoardUserGroup> contactInfoList);
    List<ContactInfo> getMembersToNotify(List<BoardUserGroup> removedUserGroups);
    boolean canEditMeeting();
}
