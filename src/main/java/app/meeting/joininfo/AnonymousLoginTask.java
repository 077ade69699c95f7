/*
 * Runs when queued by JoinMeetPresenter.loadMeet through waitForConnection: fetches an anonymous
 * user id, then hands the presenter, meet id and password on to AnonymousUserCallback for the
 * anonymous meet query.
 */
package app.meeting.joininfo;

import app.binder.MyProfileInteractorImpl;

import chat.session.CallbackTask;

class AnonymousLoginTask extends CallbackTask<String, Void> {
    final JoinMeetPresenter presenter;
    final String meetId;
    final String password;
    AnonymousLoginTask(JoinMeetPresenter presenter, Void param, String meetId, String password) {
        super(param);
        this.presenter = presenter;
        this.meetId = meetId;
        this.password = password;
    }
    @Override
    public void run(String timezone) {
        MyProfileInteractorImpl.getInstance().fetchAnonymousUserId(new AnonymousUserCallback(this));
    }
}
