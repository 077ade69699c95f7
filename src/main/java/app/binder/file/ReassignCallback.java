/*
 * Receives the user picked in the reassign contact picker and sends a reassign request to the
 * fragment's presenter. The binder, step item and current signee come from the fragment's shared
 * state. A failed pick shows either a generic error dialog or a retry dialog, and retry restarts
 * the reassign for the same selected signee. The presenter's own result goes to
 * ReassignResultCallback, which reuses showReassignError.
 */
package app.binder.file;

import android.content.DialogInterface;

import app.model.BoardUserGroup;
import app.model.User;

import app.binder.ResultCallback2;

import app.image.ErrorHandler;

import com.belrazo.binder.ui.util.AndroidUtils;

class ReassignCallback implements ResultCallback2<User> {
    final SignStatusFragment fragment;

    ReassignCallback(SignStatusFragment fragment) {
        this.fragment = fragment;
    }

    private void retryReassign(DialogInterface dialog, int which) {
        fragment.startReassign(fragment.state.selectedSignee);
    }

    final void showReassignError(boolean showRetry) {
        AndroidUtils.showRetryDialog(
                fragment.requireActivity(),
                showRetry,
                (dialog, which) -> retryReassign(dialog, which),
                null
        );
    }

    @Override
    public void onResult(User selectedUser) {
        // Stays empty unless the picked user is an org-type group, so a plain user target sends an
        // empty group id.
        String newGroupId = "";

        if (selectedUser instanceof BoardUserGroup && ((BoardUserGroup) selectedUser).isOrgType()) {
            newGroupId = selectedUser.getGroupId();
        }

        fragment.presenter.reassignSignee(
                fragment.state.binderId,
                fragment.state.stepItemId,
                fragment.state.selectedSignee,
                fragment.state.currentSignee.getUserId(),
                selectedUser.getUserId(),
                fragment.state.currentSignee.getGroupId(),
                newGroupId,
                new ReassignResultCallback(this)
        );
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Code 120 gets the generic error dialog; every other code gets the retry dialog, with its
        // retry button only for 3000.
        if (errorCode == 120) {
            ErrorHandler.showErrorDialog(fragment.requireActivity());
        } else {
            boolean showRetry = errorCode == 3000;
            showReassignError(showRetry);
        }
    }
}
