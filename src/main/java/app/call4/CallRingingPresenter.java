/*
 * Presenter contract for the ringing screen, adding a reject action.
 */
package app.call4;

import app.mvp.Presenter;

import app.call3.Call;

public interface CallRingingPresenter extends Presenter<CallRingingView, Call> {
    void rejectCall();

}
