/*
 * Base dialog fragment that serves presenters as their MxView, forwards permission results to its
 * PermissionHelper, and defers dialogs requested through showDialog3 while it is paused. Deferred
 * dialogs are kept by tag. On resume they are shown through getFragmentManager, the same manager
 * that immediate requests use, so they sit beside this dialog rather than inside it. A retained
 * instance keeps its child fragment manager when it is attached again.
 */
package app.mvp;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import mvp.BaseDialogFragment;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.HashMap;

import permission.PermissionHelper;

public abstract class MxDialogFragment extends BaseDialogFragment
        implements MxView, CommonDialog.DialogListener, CommonDialog.DialogViewProvider {
    private static final String TAG = "l";
    public View rootView;
    /**
     * Tag-keyed: the same tag overwrites.
     */
    private HashMap<String, DialogFragment> pendingDialogs = new HashMap<>();
    private boolean isPaused;
    private FragmentManager childFragmentManager;

    protected final PermissionHelper<BaseDialogFragment> permissionHelper = PermissionHelper.forDialogFragmentHost(this);

    /**
     * Fetches the child manager once and caches it; for a retained instance, onAttach writes this
     * cached manager back into the fragment.
     */
    protected FragmentManager getChildFragmentManagerOrCreate() {
        if (childFragmentManager == null) {
            childFragmentManager = getChildFragmentManager();
        }
        return childFragmentManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A retained instance outlives its host. On the next attach, the cached child manager is
        // written into the framework's private field by reflection, so child fragments stay with
        // this fragment. On the first attach the manager is only cached. If the field cannot be
        // found or set, the stack trace is printed and the attach continues.
        if (getRetainInstance()) {
            if (childFragmentManager != null) {
                // Restore the retained child fragment manager into the framework field
                try {
                    Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
                    field.setAccessible(true);
                    field.set(this, childFragmentManager);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                childFragmentManager = getChildFragmentManager();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.releaseView(rootView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set after super.onPause, so a request made during the superclass pause work is still
        // shown at once.
        isPaused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // Each deferred dialog is shown under its own tag and the map is then cleared. If a tag
        // was requested twice while paused, only the later dialog appears.
        for (Map.Entry<String, DialogFragment> entry : pendingDialogs.entrySet()) {
            String tag = entry.getKey();
            DialogFragment dlg = entry.getValue();
            dlg.show(getFragmentManager(), tag);
        }
        pendingDialogs.clear();
    }

    @Override
    public void ensureFloatView() {
        ProgressHudManager.showSpinner(getActivity());
    }

    @Override
    public void hideFloatingView() {
        ProgressHudManager.dismiss2();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDialogShow(CommonDialog dialog) {

    }

    @Override
    public void onDialogHide(CommonDialog dialog) {

    }

    @Override
    public void onDialogDismissed(CommonDialog dlg) {
        // Only an exact tag match opens app settings.
        if ("permission_rationale_dialog".equals(dlg.getTag())) {
            permissionHelper.openAppSettings();
        }
    }

    @Override
    public View getDialogView(CommonDialog dialog) {
        // Supplies no view unless a subclass overrides this method.
        return null;
    }

    public void showDialog3(final DialogFragment dlg, final String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, isPaused);
        if (isPaused) {
            // A later request with the same tag replaces the earlier one before that one is ever
            // shown.
            pendingDialogs.put(tag, dlg);
        } else {
            dlg.show(super.getFragmentManager(), tag);
        }
    }


}
