/*
 * Declares the callbacks a presenter uses to update the participant screen: list contents, the
 * join, update and leave of single rosters, host and audio changes, plus messages, errors and
 * invite success.
 */
package com.belrazo.binder.ui.meet.participant;

import app.mvp.MxView;

import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.MeetParticipant;

import app.model.SessionRoster;

import java.util.List;

public interface ParticipantView extends MxView {

    void setAudioList(List<MeetParticipant> participants);

    void onHostChanged(boolean isHost);

    void onRostersChanged();

    void showMessage(int id);

    void showError(final int id);

    void onInviteSuccess();

    void setListItems(List<MeetParticipant> participants);

    void onParticipantUpdated(SessionRoster roster);

    void onParticipantJoined(SessionRoster roster);

    void onAudioStatusChanged(List<MeetAudio.NetworkInfo> infos);

    void onParticipantLeft(final SessionRoster roster);

}
