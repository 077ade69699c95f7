/*
 * Adapts PermissionHelper to a plain androidx Fragment: the fragment itself issues requests and
 * answers the rationale check, and the rationale dialog is added to its child fragment manager
 * with finishing on dismiss turned off.
 */
package permission;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

class ChildFragmentPermissionHelper extends PermissionHelper<Fragment> {

    public ChildFragmentPermissionHelper(Fragment host) {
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
        PermissionRationaleDialog.newInstance(rationale, false)
                .show(getHostChildFragmentManager(), "RetionalDialogFragment");
    }

    @Override
    FragmentActivity getHostActivity() {
        // Null while the fragment is detached; getRationaleText and openAppSettings then skip
        // their activity work.
        return getHost().getActivity();
    }

    public FragmentManager getHostChildFragmentManager() {
        return getHost().getChildFragmentManager();
    }
}
