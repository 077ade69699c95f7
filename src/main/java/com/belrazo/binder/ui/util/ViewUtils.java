package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.model.Folder;
import app.model.UserBinder;
import app.mvp.MxActivity;
import dialog.AlertDialogBuilder;

/**
 * AndroidUtils and UIDeviceHelper under the names some screens use (the static members of
 * AndroidUtils are reachable through this class too).
 */
public class ViewUtils extends AndroidUtils {

    public static boolean isNightMode(Context context) {
        return isDarkTheme(context);
    }

    public static boolean isRemoteService(Context context) {
        return isRemoteProcess(context);
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !isActivityDestroyed(activity);
    }

    /**
     * An activity that is not finishing, a fragment that is added, or any other non-null object.
     */
    public static boolean isContextAlive(Object object) {
        if (object instanceof Activity) {
            return isActivityValid((Activity) object);
        }
        if (object instanceof Fragment) {
            return ((Fragment) object).isAdded();
        }
        return object != null;
    }

    /**
     * Screens hosted outside an MxActivity lack the app's themed context and must wrap it.
     */
    public static boolean isThemeWrapperRequired(Activity activity) {
        return !(activity instanceof MxActivity);
    }

    /**
     * The activity was opened without animation, so it closes without one too.
     */
    public static boolean isTransitionDisabled(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0;
    }

    public static boolean hasActivityForIntent(Context context, Intent intent) {
        return UIDeviceHelper.canResolveIntent(context, intent);
    }

    public static void setScreenOrientationLocked(boolean locked, Activity activity) {
        lockOrientation(locked, activity);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        showKeyboard(activity, view);
    }

    public static Drawable setDrawableTint(Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    /** Tints the drawable by state (its own mutated copy); null stays null. */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        if (drawable == null) return null;
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(wrapped, tint);
        return wrapped;
    }

    /**
     * A background that shows the pressed drawable while pressed and the normal one otherwise.
     */
    public static StateListDrawable createStateListDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static android.widget.ArrayAdapter<String> createMenuAdapter(Context context, android.util.SparseIntArray items) {
        return createArrayAdapter(context, items);
    }

    public static void showDatePickerDialog(Fragment fragment, DatePickerDialog datePicker, String tag) {
        showDatePicker(fragment, datePicker, tag);
    }

    public static void showTimePickerDialog(Fragment fragment, TimePickerDialog timePicker, String tag) {
        showTimePicker(fragment, timePicker, tag);
    }

    /**
     * Network check before work that needs the server: true when connected; else a Retry dialog
     * that runs the callback again.
     */
    public static boolean checkPrerequisites(Context context, Callback callback) {
        return checkNetworkWithRetry(context, callback);
    }

    /**
     * Asks before saving files into the folder (when confirm), then calls the listener.
     */
    public static void checkBeforeUpload(Context context, boolean confirm, UserBinder binder, Folder folder,
                                         DialogInterface.OnClickListener listener) {
        confirmSaveFiles(context, confirm, binder, folder, listener);
    }

    /**
     * The error message for a failed request, with its code.
     */
    public static void showErrorMessage(Context context, int errorCode, String message) {
        showErrorMessage(context, message != null && !message.isEmpty() ? message : String.valueOf(errorCode));
    }

    public static void showAlertDialog(Context context, int titleRes, int messageRes, int buttonRes,
                                       DialogInterface.OnClickListener listener) {
        new AlertDialogBuilder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes, listener)
                .show();
    }

    public static String formatDate(Context context, long time, boolean withTime) {
        return withTime ? formatDateTime(context, time) : android.text.format.DateUtils.formatDateTime(context, time,
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDueDate(long dueDate) {
        return dueDate <= 0 ? "" : java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                .format(new java.util.Date(dueDate));
    }
}
