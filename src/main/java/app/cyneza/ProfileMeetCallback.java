/*
 * Receives the result of an audio call started by UserProfilePresenter. On success it registers
 * the call with CallStateManager; either way, while the presenter still has a view, it shows the
 * created meet or an error and hides the floating view.
 */
package app.cyneza;

import app.controller.CallController;
import app.events3.Callback;
import meet.call.CallStateManager;

class ProfileMeetCallback implements Callback<CallController> {
    final UserProfilePresenter presenter;

    ProfileMeetCallback(UserProfilePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(CallController call) {
        // The call is registered before the view check, so it is tracked even after the
        // presenter's view has been cleared by destroy.
        CallStateManager.getInstance().setCall(call);

        if (presenter.view != null) {
            presenter.view.showMeetCreated(presenter.userObject);
            presenter.view.hideFloatingView();

        }
    }

    @Override
    public void onError(int errorCode, String reason) {
        if (presenter.view != null) {
            presenter.view.showMeetError();
            presenter.view.hideFloatingView();

        }
    }
}
