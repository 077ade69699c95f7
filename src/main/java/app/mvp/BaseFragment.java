package app.mvp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import permission.PermissionHelper;

/**
 * Base of the app's fragments (MxFragment and the presenter fragments): it hosts CommonDialogs on
 * its child FragmentManager, keeping dialogs asked for after the state was saved until it resumes,
 * hears their events, and opens the app settings from the permission rationale dialog.
 */
public abstract class BaseFragment extends Fragment
        implements CommonDialog.DialogListener, CommonDialog.DialogViewProvider, AlertDialogFragment.DialogListener {
    private static final String TAG = "BaseFragment";
    private static final String KEY_PREVIOUS_PAGE_TAG = "base_fragment_previous_page_tag";
    private static final String KEY_SINGLE_INSTANCE = "base_fragment_single_instance";

    public View rootView;
    private final Map<String, DialogFragment> queuedDialogs = new LinkedHashMap<>();
    protected final PermissionHelper<BaseFragment> basePermissionHelper = PermissionHelper.forFragmentHost(this);

    private String previousPageTag;
    private boolean singleInstance;

    /** Set while the view is being created: setContentLayout inflates with them. */
    protected LayoutInflater inflater;
    private ViewGroup container;
    private View contentView;

    /**
     * This page's own back-stack name: its fragment tag.
     */
    public String getPageTag() {
        return getTag();
    }

    /**
     * The back-stack name of the page Back returns to ("previous_page_tag_activity": close the
     * activity); null when Back just pops.
     */
    public String getPreviousPageTag() {
        return previousPageTag;
    }

    public void setPreviousPageTag(String previousPageTag) {
        this.previousPageTag = previousPageTag;
    }

    public void setSingleInstance(boolean singleInstance) {
        this.singleInstance = singleInstance;
    }

    /**
     * A result the host activity hands on to the page on top; nothing by default.
     */
    public void onActivityResult(int requestCode, int resultCode, Bundle data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            previousPageTag = savedInstanceState.getString(KEY_PREVIOUS_PAGE_TAG, previousPageTag);
            singleInstance = savedInstanceState.getBoolean(KEY_SINGLE_INSTANCE, singleInstance);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PREVIOUS_PAGE_TAG, previousPageTag);
        outState.putBoolean(KEY_SINGLE_INSTANCE, singleInstance);
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    public Context getFragmentContext() {
        return getContext();
    }

    /**
     * Shows the dialog on the child FragmentManager, or after onResume when the state is saved.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}", tag);
        if (isStateSaved() || !isAdded()) {
            queuedDialogs.put(tag, dialog);
        } else {
            dialog.show(getChildFragmentManager(), tag);
        }
    }

    public void showDialog2(DialogFragment dialog, String tag) {
        showDialog(dialog, tag);
    }

    /**
     * What a presenter asks of its view (MxView): a toast, and the progress spinner.
     */
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    public void ensureFloatView() {
        ProgressHudManager.showSpinner(getActivity());
    }

    public void hideFloatingView() {
        ProgressHudManager.dismiss2();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Map.Entry<String, DialogFragment> entry : queuedDialogs.entrySet()) {
            entry.getValue().show(getChildFragmentManager(), entry.getKey());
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

    @Override
    public void onDialogShow(AlertDialogFragment dialog) {
        onDialogShow((CommonDialog) dialog);
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        onDialogDismissed((CommonDialog) dialog);
    }

    /** The positive button of an AlertDialogFragment this page listens to (override; call super). */
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
    }

    @Override
    public View getDialogView(AlertDialogFragment dialog) {
        return getDialogView((CommonDialog) dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        onCreateViewLazy(savedInstanceState);
        // A view set in the hook is the fragment's view; otherwise the default applies.
        return contentView == null ? super.onCreateView(inflater, container, savedInstanceState) : contentView;
    }

    /** Hook run each time the fragment's view is created: set the content and find its views. */
    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    /**
     * Inflates the layout as the fragment's view. Valid only during view creation (the inflater
     * is dropped with the view).
     */
    protected void setContentLayout(int layoutResId) {
        setContentView2(inflater.inflate(layoutResId, container, false));
    }

    protected void inflateLayout(int layoutResId) {
        setContentLayout(layoutResId);
    }

    protected void setContentView2(View root) {
        this.contentView = root;
    }

    protected View getContentView() {
        return contentView;
    }

    /** A view of the content, or null before the content is set. */
    protected View findViewById(int id) {
        return contentView != null ? contentView.findViewById(id) : null;
    }

    public View findViewInLayout(int id) {
        return findViewById(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        inflater = null;
        container = null;
        contentView = null;
    }
}
