/*
 * Shows modal dialogs from any Context by starting this activity in a new task and passing the
 * dialog's parameters as intent extras. Callbacks and custom views cannot go in a Bundle, so they
 * are kept in static collections keyed by their hashCode, and only that int travels in the intent.
 * onCreate runs on a fresh start or on the recreate that onNewIntent triggers. It drops the other
 * pending callbacks and their fragments, then hands the extras to an AlertDialogFragment tagged
 * with the callback hash. The fragment builds the dialog, sends each button click to the callback
 * found by that hash, and then dismissDialog finishes the activity and removes the callback and
 * views from the static collections.
 */
package com.belrazo.binder.ui.util;

import app.image.FragmentUtil;
import app.mvp.MxActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class MXProxyAuthorizationDialog extends MxActivity {
    private static MXProxyAuthorizationDialog currentInstance = null;
    /**
     * Theme passed to AlertDialogBuilder for every dialog kind the fragment builds.
     */
    private static int themeResId = R.style.MXAlertDialog;

    private final static String logTag = MXProxyAuthorizationDialog.class.getSimpleName();
    /**
     * Callbacks waiting for a click, matched by hashCode against the int carried in the intent and
     * the fragment; shared by every launch, so onCreate prunes it down to the callback of the
     * dialog being shown.
     */
    private static Vector<MXProxyAuthorizationDialog.ActionCallback> pendingCallbacks = new Vector<>();
    /**
     * Custom views keyed by their hashCode, so a view can reach the fragment through an int extra;
     * entries are removed when a dialog is dismissed or replaced.
     */
    private static HashMap<Integer, View> customViews = new HashMap<>();

    static void releaseCustomView(int hashid) {
        MXProxyAuthorizationDialog.removeCustomView(hashid);
    }

    /**
     * Linear search returning the first callback whose hashCode equals hashid, or null; a hashid
     * of 0 (no callback extra) finds nothing unless some callback hashes to 0.
     */
    private static MXProxyAuthorizationDialog.ActionCallback findCallback(int hashid) {
        for (MXProxyAuthorizationDialog.ActionCallback cb : pendingCallbacks) {
            if (cb.hashCode() == hashid) return cb;
        }
        return null;
    }

    /**
     * Removes the first callback with a matching hashCode; nothing happens when none matches.
     */
    private static void removeCallback(int hashid) {
        if (findCallback(hashid) != null) pendingCallbacks.remove(findCallback(hashid));
    }

    private static void removeCustomView(int hashid) {
        if (customViews != null) customViews.remove(hashid);
    }

    /**
     * Starts an alert (type 0) in which the title argument fills the message field; the title
     * field is left empty, and the alert builder reads only the message anyway.
     */
    public static void showDialog(Context ctx, String title, int oktext, MXProxyAuthorizationDialog.ActionCallback callback) {
        startDialogActivity(ctx, 0, null, title, oktext, callback);
    }

    /**
     * customizeView must be non-null because its hashCode is taken; callback may be null, in which
     * case no callback hash extra is written and the buttons only dismiss.
     */
    public static void showCustomViewDialog(Context ctx, String title, View customizeView, int oktext, ConfirmListener callback) {
        Intent intent = new Intent(ctx, MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle extras = new Bundle();
        extras.putInt("@alert_dialog_type@", AlertDialogFragment.DIALOG_TYPE_CUSTOMIZE_VIEW);

        if (title != null) extras.putString("@alert_dialog_param_title@", title);
        extras.putInt("@alert_dialog_param_positive_msg@", oktext);

        // The view itself stays in the static map; only its hashCode goes into the extras, and the
        // fragment looks it up again in createCustomViewDialog.
        customViews.put(customizeView.hashCode(), customizeView);
        extras.putInt("@mxalertactivity_customize_view_hashid@", customizeView.hashCode());

        intent.putExtras(extras);

        if (callback != null) {
            pendingCallbacks.add(callback);
            intent.putExtra("@mxalertactivity_callback_hashid@", callback.hashCode());
        }

        ctx.startActivity(intent);
    }

    public static void show(Context ctx, String message, int oktext, ActionCallback callback) {
        showDialog(ctx, message, oktext, callback);
    }

    /**
     * A dialog around the view (e.g. the proxy credentials form): onConfirm for the OK button,
     * onAction for cancel.
     */
    public static void showWithView(Context ctx, String title, View view, int oktext, ConfirmCallback callback) {
        // A null callback or one already implementing ConfirmListener is passed as is; any other
        // ConfirmCallback is wrapped, so the wrapper's hashCode, not the caller's object, is what
        // is stored in pendingCallbacks and matched later.
        showCustomViewDialog(ctx, title, view, oktext, callback == null || callback instanceof ConfirmListener
                ? (ConfirmListener) callback : new ConfirmListener() {
                    @Override
                    public void onAction() {
                        callback.onAction();
                    }

                    @Override
                    public void onConfirm() {
                        callback.onConfirm();
                    }
                });
    }

    /**
     * The type selects the builder branch in AlertDialogFragment.onCreateDialog; a null title or
     * message is left out of the extras rather than stored as null.
     */
    private static void startDialogActivity(Context ctx, int type, String title, String message, int oktext, MXProxyAuthorizationDialog.ActionCallback callback) {
        Log.d(logTag, "showDialog type=" + type + " title=" + title + " message=" + message);
        Intent intent = new Intent(ctx, MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle extras = new Bundle();
        extras.putInt("@alert_dialog_type@", type);
        if (title != null) extras.putString("@alert_dialog_param_title@", title);
        if (message != null) extras.putString("@alert_dialog_param_message@", message);
        extras.putInt("@alert_dialog_param_positive_msg@", oktext);

        intent.putExtras(extras);

        if (callback != null) {
            pendingCallbacks.add(callback);
            intent.putExtra("@mxalertactivity_callback_hashid@", callback.hashCode());
        }

        ctx.startActivity(intent);
    }

    /**
     * The fragment tag is the callback hash as text, which is how onCreate and releaseReplacedView
     * find and remove the dialog of a replaced request.
     */
    private void showFragmentDialog(int hashid, Bundle args) {
        Log.d(logTag, "showNormalDialog args=" + args);
        FragmentManager fm = getSupportFragmentManager();
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setCallbackHashId(hashid);
        dialog.setArguments(args);
        dialog.show(fm, String.valueOf(hashid));
    }

    protected boolean isDialogActivity() {
        return true;
    }

    /**
     * Releases the custom view held by the fragment tagged tag, unless that fragment had no view
     * (id 0) or its view is the one the new request reuses; for example, reopening with the same
     * view keeps it in the map.
     */
    private void releaseReplacedView(String tag, int keepViewHashId) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null || f.getArguments() == null) return;
        int viewHashId = f.getArguments().getInt("@mxalertactivity_customize_view_hashid@", 0);
        if (viewHashId != 0 && viewHashId != keepViewHashId) releaseCustomView(viewHashId);
    }

    /**
     * Base callback; every cancel or OK path that has no more specific method calls onAction.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * An alert's listener that only hears it being closed.
     */
    public interface SimpleCallback extends ActionCallback {
        /**
         * Default onAction forwards to onCancel, so the generic click handlers reach onCancel.
         */
        void onCancel();

        @Override
        default void onAction() {
            onCancel();
        }
    }

    /**
     * Expected by the confirm and custom-view dialogs, whose OK handlers cast the found callback
     * to this type.
     */
    public interface ConfirmCallback extends ActionCallback {
        void onConfirm();
    }

    public interface ConfirmListener extends ConfirmCallback {
    }

    /**
     * Expected by list dialogs; onItemSelected receives the string resource id of the chosen item.
     */
    public interface ItemSelectCallback extends ActionCallback {
        void onItemSelected(int itemid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and cleared in onDestroy, so it refers to the live activity only while it
        // exists.
        currentInstance = this;

        Log.d(logTag, "onCreate");

        Intent intent = super.getIntent();
        if (intent == null) return;
        // Handle a fresh start or a new dialog request delivered through onNewIntent().
        if (intent.getBooleanExtra("@extra_new_dialog@", false) || savedInstanceState == null) {
            // Removing the marker makes a later recreate, such as a rotation, leave the restored
            // fragment alone instead of adding a second dialog.
            intent.removeExtra("@extra_new_dialog@");

            // In a case there are MULTIPLE calls to showDialog re-entrantly, we retain only one.
            int desired_hashId = intent.getIntExtra("@mxalertactivity_callback_hashid@", 0);
            // For each other callback, its fragment is removed and its custom view released unless
            // the new request uses the same view; the matching callback is then kept alone in the
            // list.
            ActionCallback desired_callback = null;
            for (ActionCallback cb : pendingCallbacks) {
                if (cb.hashCode() != desired_hashId) {
                    releaseReplacedView(String.valueOf(cb.hashCode()), intent.getIntExtra("@mxalertactivity_customize_view_hashid@", 0));
                    FragmentUtil.removeFragmentByTag(getSupportFragmentManager(), String.valueOf(cb.hashCode()));
                }
                else desired_callback = cb;
            }
            // When the request carried no callback, or its callback is not found, the list is not
            // pruned and keeps the other entries.
            if (desired_callback != null) {
                pendingCallbacks.clear();
                pendingCallbacks.add(desired_callback);
            }

            // Then bring it up.
            showFragmentDialog(desired_hashId, intent.getExtras());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) return;
        // The marker lets onCreate tell a new request apart from an ordinary recreate, since after
        // recreate savedInstanceState is not null.
        intent.putExtra("@extra_new_dialog@", true);
        // Given the same action, but has extra keys to mark this is a new dialog argument.
        setIntent(intent);
        // Give it a recreate.
        recreate();
    }

    /**
     * Dialog Fragment
     */
    public static class AlertDialogFragment extends DialogFragment {
        /**
         * View taken from customViews for a custom-view dialog; dismissDialog releases its map
         * entry.
         */
        private View customView;
        /**
         * View used as the custom title of a list dialog; released from customViews in
         * dismissDialog.
         */
        private View listView;
        private androidx.appcompat.app.AlertDialog dialog;

        /**
         * Hash of the callback to look up on a click; 0 when the request had none, so the handlers
         * find nothing and only dismiss.
         */
        private int callbackHashId = 0;

        private Dialog createAlertDialog(Bundle args) {
            Log.d(logTag, "createAlertDialog args=" + args);

            String message = args.getString("@alert_dialog_param_message@");
            int ok_msg = args.getInt("@alert_dialog_param_positive_msg@");
            // A zero positive-text resource, for example from showDialog(ctx, msg, 0, cb), falls
            // back to the platform's OK string.
            if (ok_msg == 0)
                ok_msg = android.R.string.ok;

            dialog = new AlertDialogBuilder(getActivity(), themeResId)
                    .setMessage(message)
                    .setPositiveButton(ok_msg, (DialogInterface.OnClickListener) (dialog, which) -> onOkClicked(dialog, which))
                    .create();
            return dialog;
        }

        private Dialog createConfirmDialog(Bundle args) {
            String title = args.getString("@alert_dialog_param_title@");
            String message = args.getString("@alert_dialog_param_message@");
            int ok_msg = args.getInt("@alert_dialog_param_positive_msg@");
            // -1 means the negative text was not supplied, so the module's Cancel string is used;
            // the positive text has no such default.
            int cancel_msg = args.getInt("@alert_dialog_param_negative_msg@", -1);
            if (cancel_msg == -1)
                cancel_msg = R.string.Cancel;

            androidx.appcompat.app.AlertDialog dialog = new AlertDialogBuilder(getActivity(), themeResId)
                    .setMessage(message)
                    .setPositiveButton(ok_msg, (DialogInterface.OnClickListener) (dialog1, which) -> onConfirmClicked(dialog1, which))
                    .setNegativeButton(cancel_msg, (DialogInterface.OnClickListener) (dialog12, which) -> onConfirmCancelClicked(dialog12, which))
                    .create();
            if (!TextUtils.isEmpty(title))
                dialog.setTitle(title);
            return dialog;
        }

        private Dialog createCustomViewDialog(Bundle args) {
            String title = args.getString("@alert_dialog_param_title@");
            int hashid  = getArguments().getInt("@mxalertactivity_customize_view_hashid@");
            customView = customViews.get(hashid);

            int ok_msg = args.getInt("@alert_dialog_param_positive_msg@");
            int cancel_msg = R.string.Cancel;

            androidx.appcompat.app.AlertDialog dialog = new AlertDialogBuilder(getActivity(), themeResId)
                    .setPositiveButton(ok_msg, (DialogInterface.OnClickListener) (dialog1, which) -> onCustomViewConfirmClicked(dialog1, which))
                    .setNegativeButton(cancel_msg, (DialogInterface.OnClickListener) (dialog12, which) -> onCustomViewCancelClicked(dialog12, which))
                    .create();
            if (!TextUtils.isEmpty(title))
                dialog.setTitle(title);
            if (customView != null) {
                ViewParent parent = customView.getParent();
                // A View can have only one parent, so a view reused from an earlier dialog is
                // detached first; this removes all of that parent's children, not just this view.
                if (parent instanceof ViewGroup)
                    ((ViewGroup) parent).removeAllViews();
                dialog.setView(customView);
            }
            this.dialog = dialog;
            return dialog;
        }

        private Dialog createListDialog(Bundle args) {
            ArrayList<Integer> items = args.getIntegerArrayList("@alert_dialog_param_items@");
            String title = args.getString("@alert_dialog_param_title@");
            int hashid  = getArguments().getInt("@mxalertactivity_customize_view_hashid@");
            listView = customViews.get(hashid);

            // Items are string resource ids; the clicked index maps back to them, so with items
            // [A, B] a click on the second row passes B to onItemSelected.
            String[] str_items = new String[items.size()];
            for (int i = 0; i < items.size(); ++i) str_items[i] = getString(items.get(i));

            dialog = new AlertDialogBuilder(getActivity(), themeResId)
                    .setItems(str_items, (DialogInterface.OnClickListener) (dialog, which) -> onListItemClicked(items, dialog, which))
                    .setNegativeButton(getText(R.string.Cancel), (DialogInterface.OnClickListener) (dialog, which) -> onListCancelClicked(dialog, which))
                    .create();
            if (listView != null) {
                ViewParent parent = listView.getParent();
                if (parent instanceof ViewGroup)
                    ((ViewGroup) parent).removeAllViews();
                dialog.setCustomTitle(listView);
            } else dialog.setTitle(title);

            // Orientation stays locked while the list is shown, and both list handlers unlock it
            // before dismissing.
            AndroidUtils.lockOrientation(true, getActivity());
            return dialog;
        }

        private void onOkClicked(DialogInterface dialog, int which) {
            MXProxyAuthorizationDialog.ActionCallback cb = findCallback(callbackHashId);
            if (cb != null)
                ((ActionCallback)cb).onAction();
            dismissDialog();
        }

        private void onConfirmClicked(DialogInterface dialog, int which) {
            ConfirmCallback callback = (ConfirmCallback) findCallback(callbackHashId);
            if (callback != null)
                callback.onConfirm();
            dismissDialog();
        }

        private void onConfirmCancelClicked(DialogInterface dialog, int which) {
            MXProxyAuthorizationDialog.ActionCallback cb = findCallback(callbackHashId);
            if (cb != null)
                ((ActionCallback)cb).onAction();
            dismissDialog();
        }

        private void onCustomViewConfirmClicked(DialogInterface dialog, int which) {
            // With no pending callback the dialog just dismisses; otherwise onConfirm is called
            // before the shared dismiss.
            if (findCallback(callbackHashId) == null) {
                dismissDialog();
                return;
            }
            ConfirmCallback callback = (ConfirmCallback) findCallback(callbackHashId);
            if(callback != null) {
                callback.onConfirm();
            }
            dismissDialog();
        }

        private void onCustomViewCancelClicked(DialogInterface dialog, int which) {
            ActionCallback cb = (ActionCallback)findCallback(callbackHashId);
            if (cb != null) {
                cb.onAction();
            }
            dismissDialog();
        }

        private void onListItemClicked(ArrayList<Integer> items, DialogInterface dialog, int which) {
            AndroidUtils.lockOrientation(false, getActivity());
            ActionCallback cb = (ActionCallback)findCallback(callbackHashId);
            if (cb != null)
                ((ItemSelectCallback)cb).onItemSelected(items.get(which));
            dismissDialog();
        }

        private void onListCancelClicked(DialogInterface dialog, int which) {
            // Unlocks the orientation locked in createListDialog before the callback runs and the
            // activity finishes.
            AndroidUtils.lockOrientation(false, getActivity());

            ActionCallback cb = (ActionCallback)findCallback(callbackHashId);
            if (cb != null)
                cb.onAction();
            dismissDialog();
        }

        public void dismissDialog() {
            // Each dialog lives in its own activity, so closing it means finishing that activity,
            // with no exit animation.
            getActivity().finish();
            getActivity().overridePendingTransition(0,0);
            // Clears the static entries for this dialog so the callback and views are not kept
            // after it closes.
            removeCallback(callbackHashId);

            if (listView != null) releaseCustomView(listView.hashCode());
            if (customView != null) releaseCustomView(customView.hashCode());
        }

        /**
         *  Called by the hosting activity to assign the callback hash-id before the dialog is shown.
         */
        public void setCallbackHashId(int hashid) {
            callbackHashId = hashid;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(logTag, "showNormalDialog savedInstance=" + savedInstanceState);

            // The hash-id should be kept in "instanceState".
            if (savedInstanceState != null)
                callbackHashId = savedInstanceState.getInt("@mxalertactivity_callback_hashid@");
            // A fragment without arguments cannot build a dialog, so the host activity is finished
            // instead.
            if (getArguments() == null)
                getActivity().finish();
        }

        @Override
        public void onDestroy() {
            // Drops the dialog's hold on the custom view and custom title, since the same view
            // objects can be placed into a later dialog.
            if (dialog != null) {
                dialog.setView(null);
                dialog.setCustomTitle(null);
            }
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("@mxalertactivity_callback_hashid@", callbackHashId);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog ret = null;
            // The type comes from the extras set in startDialogActivity or showCustomViewDialog;
            // for any unlisted value ret stays null.
            int mDialogType = getArguments().getInt("@alert_dialog_type@");
            Log.d(logTag, "onCreateDialog args=" + getArguments());
            switch (mDialogType) {
                case AlertDialogFragment.DIALOG_TYPE_ALERT:
                    ret = createAlertDialog(getArguments());
                    break;
                case AlertDialogFragment.DIALOG_TYPE_CONFIRM:
                    ret = createConfirmDialog(getArguments());
                    break;
                case AlertDialogFragment.DIALOG_TYPE_LIST:
                    ret = createListDialog(getArguments());
                    break;
                case AlertDialogFragment.DIALOG_TYPE_CUSTOMIZE_VIEW:
                    ret = createCustomViewDialog(getArguments());
                    break;
                default:
                    break;
            }

            // Back presses and outside touches are ignored, so the dialog ends only through a
            // button handler, each of which calls dismissDialog.
            if (ret != null) {
                ret.setCanceledOnTouchOutside(false);
                setCancelable(false);
            }
            return ret;
        }

        // Dialog types carried in "@alert_dialog_type@"
        public static final int DIALOG_TYPE_ALERT = 0;
        /**
         * Values must match what the launchers write into the dialog type extra; showDialog uses 0
         * and showCustomViewDialog uses 3.
         */
        public static final int DIALOG_TYPE_CONFIRM = 1;
        public static final int DIALOG_TYPE_LIST = 2;
        public static final int DIALOG_TYPE_CUSTOMIZE_VIEW = 3;
    }
}
