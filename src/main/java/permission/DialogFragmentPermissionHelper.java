/*
 * Adapts PermissionHelper to a BaseDialogFragment host: the fragment issues requests and rationale
 * checks, and the rationale is an alert built on the host activity, with a Settings button tied to
 * the host fragment and a Dismiss button, handed to the host's showAlertDialog.
 */
package permission;

import mvp.BaseDialogFragment;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.R;

import com.belrazo.binder.ui.common.AlertDialogFragment.AlertDialogBuilder;

class DialogFragmentPermissionHelper extends PermissionHelper<BaseDialogFragment> {

    DialogFragmentPermissionHelper(BaseDialogFragment host) {
        super(host);
    }

    @Override
    void dispatchRequest(int requestCode, String[] permissions) {
        getHost().requestPermissions(permissions, requestCode);
    }

    @Override
    boolean shouldShowRationale(String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    void showRationaleDialog(String rationale) {
        FragmentActivity activity = getHost().getActivity();
        // A detached fragment has no activity to build the alert with, so no rationale is shown,
        // while handlePermissionResult still goes on to report the denial.
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(rationale)
            .setPositiveButtonForFragment(R.string.Settings, getHost())
            .setNegativeButton(R.string.Dismiss);
        getHost().showAlertDialog(builder.build(), "permission_rationale_dialog");
    }

    @Override
    FragmentActivity getHostActivity() {
        return getHost().getActivity();
    }
}
