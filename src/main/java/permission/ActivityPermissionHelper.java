/*
 * Adapts PermissionHelper to an AppCompatActivity host. Requests and rationale checks go through
 * ActivityCompat against the activity. Rationale text is shown in a PermissionRationaleDialog
 * added to the activity's support fragment manager, carrying the finishOnDismiss flag so that
 * dismissing the dialog can close the activity.
 */
package permission;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

class ActivityPermissionHelper extends PermissionHelper<AppCompatActivity> {
    /**
     * Passed to each rationale dialog; when true, the dialog finishes this activity on dismiss.
     */
    private boolean finishOnDismiss;

    public ActivityPermissionHelper(AppCompatActivity host, boolean finish) {
        super(host);
        this.finishOnDismiss = finish;
    }

    @Override
    public void dispatchRequest(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(getHost(), permissions, requestCode);
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    void showRationaleDialog(String rationale) {
        PermissionRationaleDialog.newInstance(rationale, finishOnDismiss)
                .show(getFragmentManager(), "RetionalDialogFragment");
    }

    @Override
    FragmentActivity getHostActivity() {
        return getHost();
    }

    public FragmentManager getFragmentManager() {
        return getHost().getSupportFragmentManager();
    }
}
