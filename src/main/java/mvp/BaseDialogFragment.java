package mvp;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import permission.PermissionHelper;

/**
 * Base of the app's dialog fragments (MxDialogFragment): it shows CommonDialogs on its own
 * FragmentManager, keeping those asked for after the state was saved until it resumes, hears their
 * events, and opens the app settings from the permission rationale dialog.
 */
public abstract class BaseDialogFragment extends DialogFragment
        implements CommonDialog.DialogListener, CommonDialog.DialogViewProvider {
    private static final String TAG = "BaseDialogFragment";

    private final Map<String, DialogFragment> queuedDialogs = new LinkedHashMap<>();
    protected final PermissionHelper<BaseDialogFragment> basePermissionHelper = PermissionHelper.forDialogFragmentHost(this);

    /** The activity hosting the dialog (as BaseFragment's). */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public void showAlertDialog(DialogFragment dialog, String tag) {
        Log.i(TAG, "showAlertDialog(), tag={}", tag);
        if (isStateSaved() || !isAdded()) {
            queuedDialogs.put(tag, dialog);
        } else {
            dialog.show(getParentFragmentManager(), tag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Map.Entry<String, DialogFragment> entry : queuedDialogs.entrySet()) {
            entry.getValue().show(getParentFragmentManager(), entry.getKey());
        }
        queuedDialogs.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        basePermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDialogShow(CommonDialog dialog) {
    }

    @Override
    public void onDialogHide(CommonDialog dialog) {
    }

    @Override
    public void onDialogDismissed(CommonDialog dialog) {
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            basePermissionHelper.openAppSettings();
        }
    }

    @Override
    public View getDialogView(CommonDialog dialog) {
        return null;
    }
}
