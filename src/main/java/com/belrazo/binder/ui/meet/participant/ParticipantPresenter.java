/*
 * Declares what the participant screen can ask of its presenter: muting and unmuting itself, one
 * participant or everyone, changing host or presenter, removing and re-inviting participants,
 * looking up RSVP status and reading the team list.
 */
package com.belrazo.binder.ui.meet.participant;

import app.mvp.Presenter;

import com.belrazo.meetsdk.MeetParticipant;

import app.binder.ResultCallback2;
import app.model.BoardUserGroup;
import app.model.SessionRoster;

import java.util.List;

public interface ParticipantPresenter extends Presenter<ParticipantView, Void> {

    void muteMyself();

    void assignPresenter(SessionRoster roster);

    boolean isMeetingActive();

    void removeParticipant(SessionRoster roster);

    void unmuteMyself();

    void updateRole(SessionRoster roster);

    void muteAll();

    void reInvite(SessionRoster roster);

    void mute(SessionRoster roster);

    void retrieveMembersRSVPStatus(List<MeetParticipant> rosters, ResultCallback2<List<MeetParticipant>> callback);

    List<BoardUserGroup> getTeams();

    void unmuteParticipant(SessionRoster roster);

    void unmuteAll();
}
