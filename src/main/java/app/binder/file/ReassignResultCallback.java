/*
 * Handles the presenter's answer to a reassign request. Success clears the selected and current
 * signee from the fragment state and shows a snackbar; failure shows the retry dialog, with retry
 * only for code 3000.
 */
package app.binder.file;

import com.belrazo.mepsdk.R;

import app.binder.ResultCallback2;

import app.image.SnackbarUtils;

class ReassignResultCallback implements ResultCallback2<Void> {
    final ReassignCallback callback;

    ReassignResultCallback(ReassignCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Void result) {
        callback.fragment.state.selectedSignee = null;
        callback.fragment.state.currentSignee = null;
        SnackbarUtils.showFromResource(
                callback.fragment.rootView,
                R.string.Reassigned,
                -1
        );
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        callback.showReassignError(errorCode == 3000);
    }
}
