/*
 * Base fragment that serves presenters as their MxView and defers dialog requests made while it is
 * paused. showDialog2 shows a dialog in the child fragment manager at once, or while paused stores
 * it in a tag-keyed map that onResume drains in insertion order. The fragment also finishes the
 * host when the app delegate is not initialized, and hides the soft keyboard on pause. When
 * usesDataBinding returns true, it listens for the keyboard showing and hiding. A retained
 * instance keeps its child fragment manager across reattachment.
 */
package app.mvp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.LinkedHashMap;

import app.core2.ApplicationDelegate;
import app.image.SoftKeyboardListener;
import permission.PermissionHelper;

public abstract class MxFragment extends BaseFragment
        implements MxView, CommonDialog.DialogListener,
        CommonDialog.DialogViewProvider, SoftKeyboardListener.KeyboardCallback {
    private static final String TAG = "k";
    /**
     * Keyed by tag: a second request with the same tag replaces the first. Entries are held until
     * shown on resume.
     */
    private Map<String, DialogFragment> pendingDialogs = new LinkedHashMap<>();
    private boolean isPaused;
    public View rootView;
    private SoftKeyboardListener bindingHelper;
    private FragmentManager childFragmentManager;

    protected final PermissionHelper<BaseFragment> permissionHelper = PermissionHelper.forFragmentHost(this);

    /** rootView under the name Kotlin subclasses use (`mRootView`). */
    public View getMRootView() {
        return rootView;
    }

    public void setMRootView(View view) {
        rootView = view;
    }

    /**
     * Returns the cached child manager, fetching and caching it when none is cached; onDestroyView
     * clears the cache for instances that are not retained.
     */
    protected FragmentManager getChildFragmentManagerOrCreate() {
        if (childFragmentManager == null) {
            childFragmentManager = getChildFragmentManager();
        }
        return childFragmentManager;
    }

    /**
     * Returning true makes onCreateView attach a SoftKeyboardListener with this fragment as its
     * keyboard callback.
     */
    protected boolean usesDataBinding() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The same reflective restore as MxDialogFragment.onAttach: the cached manager goes back
        // into the framework field, a failure is only printed, and on the first attach the manager
        // is only cached.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is present during onCreate. Finishing does not end this method early, so
        // creation continues while the activity finishes.
        if (!ApplicationDelegate.isInitialized() && !getActivity().isFinishing()) {
            Log.w(TAG, "onCreate: finishing by user not logged in!");
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // BaseFragment runs onCreateViewLazy and returns the content it set (or the default).
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A new listener is attached each time the view is created with data binding on;
        // onDestroyView detaches it.
        if (usesDataBinding()) {
            bindingHelper = SoftKeyboardListener.attach(getActivity(), this);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.releaseView(rootView);
        // Cleared with the view unless retained, so getChildFragmentManagerOrCreate fetches the
        // manager again later.
        if (!getRetainInstance()) {
            childFragmentManager = null;
        }
        if (bindingHelper != null) {
            bindingHelper.detach();
        }
        ProgressHudManager.dismissIfOwner(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // The null check covers a pause after the host is gone. Otherwise the keyboard is hidden
        // using the activity's content root as the reference view.
        if (getActivity() != null) {
            AndroidUtils.hideSoftKeyboard2(getActivity(), getActivity().findViewById(android.R.id.content));
        }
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
        // A LinkedHashMap keeps each tag at its first position even when the tag's dialog is
        // replaced. For example, requests for tags a, b, a show the second a dialog first and then
        // b.
        for (Map.Entry<String, DialogFragment> entry : pendingDialogs.entrySet()) {
            String tag = entry.getKey();
            DialogFragment dlg = entry.getValue();
            // Uses the child manager, as showDialog2 does for immediate requests, so deferred and
            // immediate dialogs end up in the same manager.
            dlg.show(getChildFragmentManager(), tag);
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
        if ("permission_rationale_dialog".equals(dlg.getTag())) {
            permissionHelper.openAppSettings();
        }
    }

    @Override
    public View getDialogView(CommonDialog dialog) {
        return null;
    }

    @Override
    public void onKeyboardShow2(int keyboardSize) {
        setProgressVisible2(true);
    }

    @Override
    public void onKeyboardHide2(int keyboardSize) {
        setProgressVisible2(false);
    }

    protected void setProgressVisible2(boolean visible) {
        progressVisible = visible;
    }

    /**
     * Starts false and changes only through setProgressVisible2.
     */
    private boolean progressVisible = false;


    public void showDialog2(final DialogFragment dlg, final String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, isPaused);
        // While paused, the request is parked under its tag; otherwise it is shown in the child
        // manager at once.
        if (isPaused) {
            pendingDialogs.put(tag, dlg);
        } else {
            dlg.show(super.getChildFragmentManager(), tag);
        }
    }

}
