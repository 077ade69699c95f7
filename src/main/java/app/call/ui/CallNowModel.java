/*
 * Presenter contract for the start-meeting screen: it starts the call with topic, binder, join
 * options and members, and reports video state, selected members, call members and attendees.
 */
package app.call.ui;

import app.api.MeetService;
import app.feed.model.ContactInfo;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;

import app.mvp.Presenter;

import com.belrazo.binder.ui.vo.EntityVO;

import java.util.List;

public interface CallNowModel extends Presenter<ShareView, List<EntityVO>> {

    boolean isVideoEnabled();

    void startCall(String meetTopic, UserBinder defaultBoard, MeetService.JoinOptions joinOptions, List<ContactInfo<?>> members);

    List<ContactInfo<?>> getSelectedMembers();

    List<BoardUserGroup> getCallMembers();

    List<User> getAttendees();
}
