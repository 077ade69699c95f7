/*
 * Shows modal alerts as an activity of their own. Each static show method packs the dialog type,
 * title, message and button string ids into intent extras, keeps the listener in a static list and
 * passes only its hashCode, then starts this activity in a new task. onCreate, or onNewIntent when
 * the intent reaches a running instance, builds an AlertDialogFragment tagged with that hash. The
 * fragment picks the dialog shape from the type extra and finds the listener again by hash when a
 * button is pressed. It calls the listener and then finishes the activity. The listener list, the
 * custom view map and the current instance are static state shared by all of this, and onDestroy
 * empties the list.
 */
package com.belrazo.binder.ui.util;

import app.core2.ApplicationDelegate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.branding.BrandingManager;
import app.image.FragmentUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MXAlertDialog extends AppCompatActivity {
    private static final String TAG = "MXAlertDialog";

    /**
     * Extra keys under which the launchers store dialog parameters; the fragment reads them back
     * from its arguments, which are the same extras bundle.
     */
    private static final String KEY_DIALOG_TYPE = "@alert_dialog_type@";
    private static final String KEY_DIALOG_PARAM_TITLE = "@alert_dialog_param_title@";
    private static final String KEY_DIALOG_PARAM_MESSAGE = "@alert_dialog_param_message@";
    private static final String KEY_DIALOG_PARAM_POSITIVE_MESSAGE =
            "@alert_dialog_param_positive_msg@";
    private static final String KEY_DIALOG_PARAM_NEGATIVE_MESSAGE =
            "@alert_dialog_param_negative_msg@";
    private static final String KEY_DIALOG_PARAM_ITEMS = "@alert_dialog_param_items@";

    /**
     * Marks that no negative button text was given; startAlertActivity then leaves the key out,
     * and createTwoButtonDialog's default of this value makes it fall back to R.string.Cancel.
     */
    private static final int NEGATIVE_MESSAGE_ID_UNDEFINED = -1;

    /**
     * Values of KEY_DIALOG_TYPE, chosen between in onCreateDialog; any other value gets the simple
     * dialog.
     */
    private static final int DIALOG_TYPE_SIMPLE = 0;
    private static final int DIALOG_TYPE_TWO_BUTTON = 1;
    private static final int DIALOG_TYPE_LIST = 2;
    private static final int DIALOG_TYPE_CUSTOM_VIEW = 3;

    /**
     * Extra keys for a listener's hashCode and a view's hashCode; the objects themselves stay in
     * the static collections below, since only the integer travels in the intent.
     */
    private static final String KEY_MXALERTACTIVITY_CALLBACK_HASHID =
            "@mxalertactivity_callback_hashid@";
    private static final String KEY_MXALERTACTIVITY_CUSTOMIZE_VIEW_HASHID =
            "@mxalertactivity_customize_view_hashid@";

    /**
     * Instance last created, kept so dismissAlertByListener can finish it from outside; cleared in
     * onDestroy.
     */
    private static MXAlertDialog alertActivity;
    /**
     * Listeners waiting for their dialog, matched by hashCode; a Vector, so each single add,
     * remove or lookup is synchronized.
     */
    private static Vector<Callback> callbacks = new Vector<>();
    /**
     * Views for list and custom dialogs, keyed by the hash read from
     * KEY_MXALERTACTIVITY_CUSTOMIZE_VIEW_HASHID; dismissAndFinish removes entries by view
     * hashCode.
     */
    private static HashMap<Integer, View> customViews = new HashMap<>();

    /**
     * Launches a two-button dialog. Title and message are stored even when null, and a negativeRes
     * equal to NEGATIVE_MESSAGE_ID_UNDEFINED leaves the negative key out so the dialog shows
     * R.string.Cancel. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
     */
    public static void startAlertActivity(Context context, String title,
            String msg, int positiveRes, int negativeRes,
            ConfirmCallback confirmCallback) {
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIALOG_TYPE, DIALOG_TYPE_TWO_BUTTON);
        bundle.putString(KEY_DIALOG_PARAM_TITLE, title);
        bundle.putString(KEY_DIALOG_PARAM_MESSAGE, msg);
        bundle.putInt(KEY_DIALOG_PARAM_POSITIVE_MESSAGE, positiveRes);
        if (negativeRes != NEGATIVE_MESSAGE_ID_UNDEFINED) {
            bundle.putInt(KEY_DIALOG_PARAM_NEGATIVE_MESSAGE, negativeRes);
        }
        intent.putExtras(bundle);
        // Without a listener no hash extra is written, so the activity reads the default 0 and the
        // button handlers look up that value instead.
        if (confirmCallback != null) {
            callbacks.add(confirmCallback);
            intent.putExtra(KEY_MXALERTACTIVITY_CALLBACK_HASHID, confirmCallback.hashCode());
        }
        context.startActivity(intent);
    }

    public static void showConfirmAlert(Context context, String title,
            String msg, int positiveRes,
            ConfirmCallback confirmCallback) {
        // The negative id is left undefined, so this confirm alert gets the default Cancel button
        // next to the positive one.
        startAlertActivity(context, title, msg, positiveRes, NEGATIVE_MESSAGE_ID_UNDEFINED,
                confirmCallback);
    }

    /**
     * Shared launcher for the one-button alerts; a null context only logs a warning. Unlike
     * startAlertActivity it skips a null title or message and writes no negative key.
     */
    private static void showAlertDialog(Context context, int style, String title,
                                        String msg, int positiveRes, Callback callback) {

        if (context == null) {
            Log.w(TAG, "showDialog: no context!");
            return;
        }

        Log.d(TAG, "showDialog type=" + style + " title=" + title + " message=" + msg);

        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIALOG_TYPE, style);
        if (title != null) {
            bundle.putString(KEY_DIALOG_PARAM_TITLE, title);
        }
        if (msg != null) {
            bundle.putString(KEY_DIALOG_PARAM_MESSAGE, msg);
        }
        bundle.putInt(KEY_DIALOG_PARAM_POSITIVE_MESSAGE, positiveRes);
        intent.putExtras(bundle);
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(KEY_MXALERTACTIVITY_CALLBACK_HASHID, callback.hashCode());
        }
        context.startActivity(intent);
    }

    /**
     * Passes the whole intent extras as arguments and tags the fragment with the hash as text,
     * e.g. hash 12345 gives tag "12345"; onNewIntent finds and removes dialogs by this tag.
     */
    private void showNormalDialog(int callbackHashId, Bundle extras) {
        Log.d(TAG, "showNormalDialog args=" + extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        AlertDialogFragment dialog;
        dialog = new AlertDialogFragment();
        dialog.setCallbackHashId(callbackHashId);
        dialog.setArguments(extras);
        dialog.show(fragmentManager, String.valueOf(callbackHashId));
    }

    /**
     * Finishes the current alert activity, whatever dialog it shows, and drops this listener
     * without calling it; a null or unregistered listener leaves the list as it was.
     */
    public static void dismissAlertByListener(Callback listener) {
        Log.i(TAG, "dismissAlertByListener: gAlertActivity={}", alertActivity);
        if (alertActivity != null) {
            alertActivity.finish();
            alertActivity = null;
        }
        if (callbacks != null) {
            callbacks.remove(listener);
        }
    }

    public static void showMessageAlert(Context context, String message, int positiveRes,
            Callback callback) {
        // A null title means createSimpleDialog shows the message with no title.
        showAlertDialog(context, DIALOG_TYPE_SIMPLE, null, message, positiveRes,
                callback);
    }

    public static void showSimpleAlert(Context context, String message,
            Callback callback) {
        // Passes 0 as the button id, which createSimpleDialog turns into android.R.string.ok.
        showAlertDialog(context, DIALOG_TYPE_SIMPLE, null, message,
                0, callback);
    }

    public static void showTitledAlert(Context context, String title,
            String message, int positiveRes,
            Callback callback) {
        showAlertDialog(context, DIALOG_TYPE_SIMPLE, title, message, positiveRes,
                callback);
    }

    /**
     * Linear search that returns the first listener whose hashCode equals the given value, or null
     * when none does.
     */
    private static Callback findCallbackByHashId(int callbackHashId) {
        for (Callback entry : callbacks) {
            if (entry.hashCode() == callbackHashId) {
                return entry;
            }
        }
        return null;
    }

    private static void removeCallbackByHashId(int callbackHashId) {
        // remove(Object) takes out the first element equal to the one found, so with two matching
        // listeners only the first goes.
        if (findCallbackByHashId(callbackHashId) != null) {
            callbacks.remove(findCallbackByHashId(callbackHashId));
        }
    }

    private static void removeCustomViewByHashId(int viewHashId) {
        if (customViews != null) {
            customViews.remove(viewHashId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so dismissAlertByListener can reach this instance while it runs.
        alertActivity = this;
        Log.d(TAG, "onCreate");

        Intent intent = super.getIntent();
        // Only on a fresh start: after recreation the FragmentManager restores the dialog fragment
        // itself, and showing another would stack a second copy.
        if (intent != null && savedInstanceState == null) {
            int callbackHashId = intent.getIntExtra(KEY_MXALERTACTIVITY_CALLBACK_HASHID, 0);
            showNormalDialog(callbackHashId, intent.getExtras());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        alertActivity = null;
        // Every registered listener is dropped here, not only the one of the dialog that was
        // showing.
        callbacks.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);

        // A new request reaching the running instance removes each fragment tagged with another
        // registered listener's hash, so one alert stays visible; a fragment already present for
        // the incoming hash is kept and sets found. E.g. with listeners A and B registered and an
        // intent for B, A's dialog is removed and B's is shown unless it already exists.
        boolean found = false;
        int callbackHashId = intent.getIntExtra(KEY_MXALERTACTIVITY_CALLBACK_HASHID, 0);
        Iterator<Callback> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            Callback entry = iterator.next();
            int entryHashId = entry.hashCode();
            if (entryHashId != callbackHashId) {
                FragmentUtil.removeFragmentByTag(getSupportFragmentManager(),
                        String.valueOf(entryHashId));
            } else {
                found = FragmentUtil.findFragmentByTag(
                        getSupportFragmentManager(), String.valueOf(callbackHashId)) != null;
            }
        }
        // When no fragment exists yet under the incoming hash, a new dialog is built from this
        // intent's extras.
        if (!found) {
            showNormalDialog(callbackHashId, intent.getExtras());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ApplicationDelegate is told of this activity only while it is resumed; it is set back to
        // null on pause.
        ApplicationDelegate.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationDelegate.setCurrentActivity(this);
    }

    /**
     * Builds its dialog from the arguments bundle. The listener hash is kept across recreation
     * through onSaveInstanceState, because setCallbackHashId is not called again when the system
     * restores the fragment.
     */
    public static class AlertDialogFragment extends DialogFragment {
        private int callbackHashId = 0;

        /**
         * Holds the simple, custom and list dialogs so onDestroy can detach their views; the
         * two-button dialog is returned without being stored here.
         */
        private AlertDialog alertDialog;
        /**
         * Views taken from customViews; dismissAndFinish removes their map entries by their
         * hashCode.
         */
        private View customView;

        private View listCustomView;

        private Dialog createSimpleDialog(Bundle arguments) {
            Log.d(TAG, "createAlertDialog args=" + arguments);

            String msg = arguments.getString(KEY_DIALOG_PARAM_MESSAGE);
            String title = arguments.getString(KEY_DIALOG_PARAM_TITLE);
            int positiveRes = arguments.getInt(KEY_DIALOG_PARAM_POSITIVE_MESSAGE);

            // 0 means no button text was given, as from showSimpleAlert, so the platform OK string
            // is used.
            if (positiveRes == 0) {
                positiveRes = android.R.string.ok;
            }
            // Each dialog is built on a context wrapped in the theme resource that BrandingManager
            // returns for this context.
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            ContextThemeWrapper newContext = new ContextThemeWrapper(requireContext(), themeRes);
            AlertDialogBuilder builder = new AlertDialogBuilder(newContext)
                    .setMessage(msg)
                    .setPositiveButton(getString(positiveRes),
                            (dialog, which) -> onSimplePositiveClicked(dialog, which));
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            alertDialog = builder.create();
            return alertDialog;
        }

        private Dialog createTwoButtonDialog(Bundle arguments) {
            String title = arguments.getString(KEY_DIALOG_PARAM_TITLE);
            String msg = arguments.getString(KEY_DIALOG_PARAM_MESSAGE);
            int positiveRes = arguments.getInt(KEY_DIALOG_PARAM_POSITIVE_MESSAGE);
            // A missing key yields the undefined marker, which picks R.string.Cancel for the
            // negative button below.
            int negativeRes = arguments.getInt(KEY_DIALOG_PARAM_NEGATIVE_MESSAGE,
                    NEGATIVE_MESSAGE_ID_UNDEFINED);
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            ContextThemeWrapper newContext = new ContextThemeWrapper(requireContext(), themeRes);
            AlertDialog twoButtonDialog = new AlertDialogBuilder(newContext)
                    .setMessage(msg)
                    .setPositiveButton(ApplicationDelegate.getString2(positiveRes),
                            (dialog1, which) -> onTwoButtonConfirmClicked(dialog1, which))
                    .setNegativeButton(
                            ApplicationDelegate.getString2(
                                    (negativeRes == NEGATIVE_MESSAGE_ID_UNDEFINED)
                                            ? R.string.Cancel : negativeRes), (dialog12, which) -> {
                        onTwoButtonNegativeClicked(dialog12, which);
                    })
                    .create();
            // A null or empty title leaves the dialog without a title.
            if (!TextUtils.isEmpty(title)) {
                twoButtonDialog.setTitle(title);
            }
            return twoButtonDialog;
        }

        private Dialog createCustomViewDialog(Bundle arguments) {
            String title = arguments.getString(KEY_DIALOG_PARAM_TITLE);
            // The view hash comes from getArguments(), the same bundle onCreateDialog passes in; a
            // missing key reads as 0.
            int customViewHashId = getArguments().getInt(KEY_MXALERTACTIVITY_CUSTOMIZE_VIEW_HASHID);
            customView = customViews.get(customViewHashId);
            int positiveRes = arguments.getInt(KEY_DIALOG_PARAM_POSITIVE_MESSAGE);
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            ContextThemeWrapper newContext = new ContextThemeWrapper(requireContext(), themeRes);
            alertDialog = new AlertDialogBuilder(newContext)
                    .setPositiveButton(ApplicationDelegate.getString2(positiveRes),
                            (dialog, which) -> onCustomPositiveClicked(dialog, which))
                    .setNegativeButton(R.string.Cancel,
                            (dialog, which) -> onCustomNegativeClicked(dialog, which))
                    .create();



            if (!TextUtils.isEmpty(title)) {
                alertDialog.setTitle(title);
            }

            // A view can have only one parent, so before setView it is taken out of any earlier
            // parent; removeAllViews empties that whole parent, not only this view.
            if (customView != null) {
                ViewParent parent = customView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeAllViews();
                }

                alertDialog.setView(customView);
            }

            return alertDialog;
        }

        private Dialog createListDialog(Bundle arguments) {
            // Items are string resource ids and must be present; each is shown as its text, while
            // the chosen id, not the text, goes to onItemSelected.
            final ArrayList<Integer> items = arguments.getIntegerArrayList(KEY_DIALOG_PARAM_ITEMS);
            String title = arguments.getString(KEY_DIALOG_PARAM_TITLE);
            int customViewHashId = getArguments().getInt(KEY_MXALERTACTIVITY_CUSTOMIZE_VIEW_HASHID);
            listCustomView = customViews.get(customViewHashId);

            String[] itemIds = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                itemIds[i] = getString(items.get(i));
            }

            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            ContextThemeWrapper newContext = new ContextThemeWrapper(requireContext(), themeRes);
            alertDialog = new AlertDialogBuilder(newContext)
                    .setItems(itemIds, (dialog, which) -> onListItemClicked(items, dialog, which))
                    .setNegativeButton(getText(R.string.Cancel),
                            (dialog, which) -> onListCancelClicked(dialog, which))
                    .create();

            // A view, when found, replaces the title text as the whole title area; otherwise the
            // plain title is used.
            if (listCustomView != null) {
                ViewParent parent = listCustomView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeAllViews();
                }
                alertDialog.setCustomTitle(listCustomView);
            } else {
                alertDialog.setTitle(title);
            }
            // Called with true while the list dialog is built; each list button calls it with
            // false before telling its listener.
            AndroidUtils.lockOrientation(true, getActivity());
            return alertDialog;
        }

        /**
         * Each handler looks the listener up again by hash, calls it only if it is still
         * registered, then finishes the activity.
         */
        private void onSimplePositiveClicked(DialogInterface dialog, int which) {
            if (findCallbackByHashId(callbackHashId) != null) {
                findCallbackByHashId(callbackHashId).onDismiss();
            }
            dismissAndFinish();
        }

        /**
         * The cast requires a ConfirmCallback, which startAlertActivity's parameter type gives for
         * two-button launches.
         */
        private void onTwoButtonConfirmClicked(DialogInterface dialog, int which) {
            if (findCallbackByHashId(callbackHashId) != null) {
                ((ConfirmCallback) findCallbackByHashId(callbackHashId)).onConfirm();
            }
            dismissAndFinish();
        }

        private void onTwoButtonNegativeClicked(DialogInterface dialog, int which) {
            if (findCallbackByHashId(callbackHashId) != null) {
                findCallbackByHashId(callbackHashId).onDismiss();
            }
            dismissAndFinish();
        }

        /**
         * As with two-button dialogs, the listener must be a ConfirmCallback for the cast to work.
         */
        private void onCustomPositiveClicked(DialogInterface dialog, int which) {
            if (findCallbackByHashId(callbackHashId) != null) {
                ((ConfirmCallback) findCallbackByHashId(callbackHashId)).onConfirm();
            }
            dismissAndFinish();
        }

        private void onCustomNegativeClicked(DialogInterface dialog, int which) {
            if (findCallbackByHashId(callbackHashId) != null) {
                findCallbackByHashId(callbackHashId).onDismiss();
            }
            dismissAndFinish();
        }

        /**
         * which is the row position, so items.get(which) maps it back to the resource id, e.g. row
         * 1 of ids [A, B] passes B; the listener must be an ItemCallback.
         */
        private void onListItemClicked(ArrayList<Integer> items, DialogInterface dialog, int which) {
            AndroidUtils.lockOrientation(false, getActivity());
            if (findCallbackByHashId(callbackHashId) != null) {
                ((ItemCallback) findCallbackByHashId(callbackHashId)).onItemSelected(
                        items.get(which));
            }
            dismissAndFinish();
        }

        private void onListCancelClicked(DialogInterface dialog, int which) {
            AndroidUtils.lockOrientation(false, getActivity());
            if (findCallbackByHashId(callbackHashId) != null) {
                findCallbackByHashId(callbackHashId).onDismiss();
            }
            dismissAndFinish();
        }

        /**
         * overridePendingTransition(0, 0) right after finish turns off the exit animation; the
         * listener and views are then dropped so the static collections no longer keep them.
         */
        void dismissAndFinish() {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            MXAlertDialog.removeCallbackByHashId(callbackHashId);
            if (listCustomView != null) {
                MXAlertDialog.removeCustomViewByHashId(listCustomView.hashCode());
            }
            if (customView != null) {
                MXAlertDialog.removeCustomViewByHashId(customView.hashCode());
            }
        }

        /**
         * Set only by showNormalDialog before show; after recreation onCreate takes the value from
         * the saved state.
         */
        public void setCallbackHashId(int callbackId) {
            this.callbackHashId = callbackId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "showNormalDialog savedInstance=" + savedInstanceState);
            // A restored fragment has lost the field set by showNormalDialog, so the hash comes
            // back from the bundle written in onSaveInstanceState.
            if (savedInstanceState != null) {
                callbackHashId = savedInstanceState.getInt(KEY_MXALERTACTIVITY_CALLBACK_HASHID);
            }
            // pj reads the dialog type from the arguments, so without them the object returned by
            // getActivity() is finished instead.
            if (getArguments() == null) {
                getActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            // Detaches the custom view and custom title so the dialog stops holding them, letting
            // the same view be attached to a later dialog.
            if (alertDialog != null) {
                alertDialog.setView(null);
                alertDialog.setCustomTitle(null);
            }
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the listener hash for onCreate to read back when the fragment is recreated.
            outState.putInt(KEY_MXALERTACTIVITY_CALLBACK_HASHID, callbackHashId);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The type is read from the arguments, which the FragmentManager keeps, so recreation
            // builds the same kind of dialog.
            int dialogType = getArguments().getInt(KEY_DIALOG_TYPE);
            Dialog dialog;
            Log.d(TAG, "onCreateDialog args=" + getArguments());
            switch (dialogType) {
                case DIALOG_TYPE_SIMPLE:
                    dialog = createSimpleDialog(getArguments());
                    break;
                case DIALOG_TYPE_TWO_BUTTON: //two button
                    dialog = createTwoButtonDialog(getArguments());
                    break;
                case DIALOG_TYPE_LIST: //list menu
                    dialog = createListDialog(getArguments());
                    break;
                case DIALOG_TYPE_CUSTOM_VIEW: //customized view
                    dialog = createCustomViewDialog(getArguments());
                    break;
                default:
                    dialog = createSimpleDialog(getArguments());
                    break;
            }
            // touching outside does not cancel the dialog
            dialog.setCanceledOnTouchOutside(false);
            // Also blocks the back key, so the user can close the alert only through a button,
            // which calls the listener and dismissAndFinish.
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * Callback for the AlertDialog
     */
    public interface Callback {
        /**
         * Called when the user closes the alert dialog with its cancel or single OK button.
         */
        void onDismiss();
    }

    /**
     * The positive button of two-button and custom dialogs casts the listener to this type; their
     * negative button calls onDismiss instead.
     */
    public interface ConfirmCallback extends Callback {
        /**
         * Called when the user confirms the alert dialog with its positive button.
         */
        void onConfirm();
    }

    /**
     * List dialogs cast their listener to this type when an item is clicked; their Cancel button
     * calls onDismiss.
     */
    public interface ItemCallback extends Callback {
        /**
         * Called when the user picks a list item; receives the string resource id of that item.
         */
        void onItemSelected(int itemResId);
    }

    /*
     * The same alerts under the names the app calls them by. All of them show through this
     * activity; a listener hears the button (ConfirmCallback: onConfirm for the positive one,
     * onDismiss for the other).
     */

    public static void showAlert(Context context, String message) {
        // No listener is registered, so nothing is told when the alert closes.
        showSimpleAlert(context, message, null);
    }

    public static void showAlert(Context context, String message, Callback callback) {
        showSimpleAlert(context, message, callback);
    }

    public static void showAlert(Context context, String message, int positiveRes, Callback callback) {
        showMessageAlert(context, message, positiveRes, callback);
    }

    public static void showAlert(Context context, String title, String message, int positiveRes, Callback callback) {
        showTitledAlert(context, title, message, positiveRes, callback);
    }

    public static void show(Context context, String message, Callback callback) {
        showSimpleAlert(context, message, callback);
    }

    public static void show(Context context, String title, String message, int positiveRes, ConfirmCallback callback) {
        // Goes through showConfirmAlert, so the negative button is the default Cancel.
        showConfirmDialog(context, title, message, positiveRes, callback);
    }

    public static void showInfo(Context context, String message, int positiveRes, Callback callback) {
        showMessageAlert(context, message, positiveRes, callback);
    }

    public static void showMessage(Context context, String message, Callback callback) {
        showSimpleAlert(context, message, callback);
    }

    public static void showErrorDialog(Context context, String message, Callback callback) {
        showSimpleAlert(context, message, callback);
    }

    public static void showDialogWithAction(Context context, String message, int positiveRes, Callback callback) {
        showMessageAlert(context, message, positiveRes, callback);
    }

    public static void showDialog(Context context, String message, int buttonRes, Callback callback) {
        showMessageAlert(context, message, buttonRes, callback);
    }

    /**
     * A message shown while work goes on; dismiss(callback) closes it.
     */
    public static void showProgress(Context context, String message, Callback callback) {
        // The same one-button alert as showSimpleAlert; it stays until its OK button is pressed or
        // dismiss(callback) finishes the activity.
        showSimpleAlert(context, message, callback);
    }

    public static void dismiss(Callback callback) {
        // Finishes whichever alert is showing, not only the one tied to this callback.
        dismissAlertByListener(callback);
    }

    public static void dismissAlert(Callback callback) {
        dismissAlertByListener(callback);
    }

    public static void dismissDialog(Callback callback) {
        dismissAlertByListener(callback);
    }

    public static void showConfirmDialog(Context context, String title, String message, int positiveRes,
            ConfirmCallback callback) {
        showConfirmAlert(context, title, message, positiveRes, callback);
    }

    public static void showConfirm(Context context, String title, String message, int positiveRes, int negativeRes,
            ConfirmCallback callback) {
        // This wrapper and the public showAlertDialog pass a negative button id through;
        // NEGATIVE_MESSAGE_ID_UNDEFINED still yields Cancel.
        startAlertActivity(context, title, message, positiveRes, negativeRes, callback);
    }

    public static void showAlertDialog(Context context, String title, String message, int positiveRes,
            int negativeRes, ConfirmCallback callback) {
        // An overload of the private showAlertDialog by parameter list; this public one opens the
        // two-button dialog.
        startAlertActivity(context, title, message, positiveRes, negativeRes, callback);
    }

    /** Hears the OK of a one-button alert. */
    public interface OnOkListener extends Callback {
        /**
         * Called through the default onDismiss, which the single button of a simple alert
         * triggers.
         */
        void onOk();

        @Override
        default void onDismiss() {
            onOk();
        }
    }

    /** Hears the button of a one-button alert. */
    public interface AlertListener extends Callback {
        /**
         * Called through the default onDismiss when the alert's button closes it.
         */
        void onButtonClicked();

        @Override
        default void onDismiss() {
            onButtonClicked();
        }
    }

    /** Hears the alert being closed. */
    public interface DismissListener extends Callback {
        /**
         * Called through the default onDismiss when a button closes the alert.
         */
        void onDismissed();

        @Override
        default void onDismiss() {
            onDismissed();
        }
    }

    /** Hears the button of an alert. */
    public interface DialogListener extends Callback {
        /**
         * Called through the default onDismiss when a button closes the alert.
         */
        void onClosed();

        @Override
        default void onDismiss() {
            onClosed();
        }
    }

    /** Hears the positive button of a two-button alert; the other closes it only. */
    public interface ConfirmListener extends ConfirmCallback {
        /**
         * Called through onConfirm for the positive button; onNegative, empty unless overridden,
         * runs through onDismiss for the negative one.
         */
        void onPositive();

        /** The negative (cancel) button. */
        default void onNegative() {
        }

        @Override
        default void onConfirm() {
            onPositive();
        }

        @Override
        default void onDismiss() {
            onNegative();
        }
    }

    /**
     * Adds nothing to ConfirmListener; implementers supply onPositive and may override onNegative.
     */
    public interface ButtonListener extends ConfirmListener {
    }

    /**
     * Adds nothing to ConfirmListener; implementers supply onPositive and may override onNegative.
     */
    public interface ActionCallback extends ConfirmListener {
    }

    /** Hears the two buttons of an alert; closing it another way counts as the negative one. */
    public interface OnButtonClickListener extends ConfirmCallback {
        /**
         * Called through onConfirm for the positive button; onNegativeClick, empty unless
         * overridden, runs through onDismiss.
         */
        void onPositiveClick();

        default void onNegativeClick() {
        }

        @Override
        default void onConfirm() {
            onPositiveClick();
        }

        @Override
        default void onDismiss() {
            onNegativeClick();
        }
    }
}
