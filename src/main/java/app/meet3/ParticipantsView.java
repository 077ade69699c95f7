/*
 * Presenter contract for the participants screen, adding restart state and presence queries for
 * the visible members.
 */
package app.meet3;

import app.mvp.Presenter;

import app.model.UserBinder;

import java.util.List;

public interface ParticipantsView extends Presenter<ParticipantsListener, UserBinder> {
    void setRestarted(boolean restarted);

    void queryPresence(List<MemberItem> items);
}
