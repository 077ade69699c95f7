/*
 * Adapts PermissionHelper to a BaseFragment host: the fragment issues requests and rationale
 * checks, and the rationale is an alert built on its activity with Settings bound to the fragment
 * and a Dismiss button, shown through the fragment's showDialog under one fixed tag.
 */
package permission;

import app.mvp.BaseFragment;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.R;

import com.belrazo.binder.ui.common.AlertDialogFragment.AlertDialogBuilder;

class FragmentPermissionHelper extends PermissionHelper<BaseFragment> {

    FragmentPermissionHelper(BaseFragment host) {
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
        // Without an attached activity the alert can't be built, so the rationale is skipped while
        // the caller's callback is still told of the denial.
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(rationale)
            .setPositiveButtonForFragment(R.string.Settings, getHost())
            .setNegativeButton(R.string.Dismiss);
        getHost().showDialog(builder.build(), "permission_rationale_dialog");
    }

    @Override
    FragmentActivity getHostActivity() {
        return getHost().getActivity();
    }
}
