/*
 * Adapts PermissionHelper to a BaseActivity host, using ActivityCompat for requests and rationale
 * checks and building the rationale alert directly on the activity, with the activity bound to the
 * Settings button.
 */
package permission;

import app.mvp.BaseActivity;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.R;

import com.belrazo.binder.ui.common.AlertDialogFragment.AlertDialogBuilder;

class DialogPermissionHelper extends PermissionHelper<BaseActivity> {

    DialogPermissionHelper(BaseActivity host) {
        super(host);
    }

    @Override
    void dispatchRequest(int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(getHost(), permissions, requestCode);
    }

    @Override
    boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    void showRationaleDialog(String rationale) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHost());
        builder.setMessage(rationale)
            .setPositiveButton(R.string.Settings, getHost())
            .setNegativeButton(R.string.Dismiss);
        // The tag appends the builder's hash code, so it varies per builder instead of being one
        // fixed string for every rationale shown in a single result.
        getHost().showDialogOrQueue(builder.build(),
                String.format("%s_%s", "permission_rationale_dialog", builder.hashCode()), true);
    }

    @Override
    FragmentActivity getHostActivity() {
        return getHost();
    }
}
