/*
 * Static Android helpers used across the app's screens: date and time text, checks on the network,
 * audio, process and device, a large set of ready-made alert dialogs, EXIF orientation and bitmap
 * handling, and routing of chat intents to the right screen. Most dialog helpers build an
 * AlertDialogBuilder and show it at once, or pass their strings to MXAlertDialog. Many public
 * methods only forward to another helper here, so the same behavior can be reached under several
 * names. Two static fields hold process-wide state: the orientation that lockOrientation restores,
 * and the camera-capture flag. The network checks both return a boolean and show an alert on
 * failure, so callers only need to stop when the result is false.
 */
package com.belrazo.binder.ui.util;

import app.core2.ApplicationDelegate;

import app.meet.client.MEPClientInternal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.notification.MXRemoteNotificationService;
import com.belrazo.binder.ui.scan.EmptyHelper;
import com.belrazo.binder.ui.scan.ExifHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.AIActivity;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.update.TracerManager;

import app.model.UserBinder;
import app.model.User;
import app.model.Folder;

import dialog.AlertDialogBuilder;
import app.branding.BrandingManager;
import theme.ThemeColors;
import com.google.android.material.elevation.SurfaceColors;
import app.config.FeatureFlags;
import app.copy.CopyItem;
import app.chatdata.ContentLimits;
import api.Remote.ApiClient;
import meet.config.MeetFeatureConfig;
import meet.config.MeetConfigState;

import app.binder.ResultCallback2;
import app.binder.Tag;
import app.binder.MyProfileInteractorImpl;

import app.util2.ThreadUtils;

import app.image.ErrorHandler;
import app.image.FileUtils2;
import app.image.BinderUtil;
import app.image.DateChecks;
import app.image.DateTextFormatter;
import app.image.AppManager;
import app.image.BitmapUtil;

import permission.PermissionHelper;

import app.collab.MepCoreManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidUtils {
    private static final String TAG = "AndroidUtils";
    /**
     * Holds the orientation that the next unlock restores. It starts at -1
     * (SCREEN_ORIENTATION_UNSPECIFIED) and is shared by every activity that calls lockOrientation,
     * so locking two activities in turn keeps only the second one's value.
     */
    private static int savedOrientation = -1;

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.telephony");
    }

    /**
     * Splits the instant into year, month and day first, because the same Time object is then
     * reset to now and the split values would otherwise be lost.
     */
    private static boolean isYesterday(long when) {
        Time time = new Time();
        time.set(when);

        int thenYear = time.year;
        int thenMonth = time.month;
        int thenMonthDay = time.monthDay;

        time.setToNow();
        // This is true when the given time falls on the day before today,
        // because it checks that "when" plus one day equals the current day.
        return (thenYear == time.year) && (thenMonth == time.month)
                && (thenMonthDay + 1 == time.monthDay);
    }

    private static boolean isTomorrow(long when) {
        Time time = new Time();
        time.set(when);

        int thenYear = time.year;
        int thenMonth = time.month;
        int thenMonthDay = time.monthDay;

        time.setToNow();
        // This is true when the given time falls on the day after today, because
        // it checks that "when" minus one day equals the current day. Together with isYesterday,
        // the pair covers both neighbouring days.
        return (thenYear == time.year) && (thenMonth == time.month)
                && (thenMonthDay - 1 == time.monthDay);
    }

    /**
     * Picks one of three formats. Today shows only the time, for example "3:05 PM". Yesterday or
     * tomorrow gets a relative phrase from DateUtils. Any other day shows the full date with the
     * year.
     */
    public static String formatRelativeDateTime(Context context, long when) {
        if (DateUtils.isToday(when))
            return DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
        else if (isYesterday(when) || isTomorrow(when))
            return DateUtils.getRelativeDateTimeString(context, when, DateUtils.DAY_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        else
            return DateUtils.formatDateTime(context, when, (DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT));
    }

    /**
     * Unlike formatRelativeDateTime, this follows the user's 12/24-hour setting through
     * getTimeFormatFlags instead of always using the AM/PM style.
     */
    public static String formatDateTime(Context context, long when) {
        return DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | getTimeFormatFlags(context));
    }

    public static int getTimeFormatFlags(Context context) {
        boolean is24hr = DateFormat.is24HourFormat(context);
        return is24hr ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
    }

    /**
     * Reads the Wi-Fi network directly, so it can report true while another network is the active
     * one. It uses the application context, so no caller context is needed.
     */
    public static boolean isWifiConnected() {
        final ConnectivityManager cm = (ConnectivityManager)
                ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork != null && wifiNetwork.isConnected();
    }

    /**
     * Returns false when there is no active network at all. CONNECTING and other in-between states
     * also count as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Silent and vibrate modes both return false here. Vibrate has its own check in isVibrateOn.
     */
    public static boolean isRingerOn(Context context) {
        AudioManager am = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        Log.d(TAG, "isRingerOn(), ringerMode={}", ringerMode);
        return (ringerMode == AudioManager.RINGER_MODE_NORMAL);
    }

    public static boolean isVibrateOn(Context context) {
        AudioManager am = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        Log.d(TAG, "isVibrateOn(), ringerMode={}", ringerMode);
        return (ringerMode == AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * The result is the app-wide notification switch from NotificationManagerCompat.
     */
    public static boolean areNotificationsEnabled(Context context, String channelId) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        Log.d(TAG, "areNotificationsEnabled: master notification switch -> {}", notificationsEnabled);
        return notificationsEnabled;
    }

    /**
     * Builds a new drawable on each call, filled with the theme's SURFACE_2 color and given a 20dp
     * corner radius converted to pixels for this device.
     */
    public static Drawable createRoundedBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(SurfaceColors.SURFACE_2.getColor(context));
        drawable.setCornerRadius(UIDeviceHelper.dpToPixels(context, 20.0F));
        return drawable;
    }

    /**
     * A custom branding color always wins. Only without one is colorPrimary resolved from the
     * context's theme, with defaultColor used when the attribute is missing.
     */
    public static int getPrimaryColor(Context context, int defaultColor) {
        if (BrandingManager.getInstance().hasCustomPrimaryColor()) {
            return BrandingManager.getInstance().getCustomPrimaryColor();
        }
        return ThemeColors.resolveColor(context, R.attr.colorPrimary, defaultColor);
    }

    public static int getOnPrimaryColor(Context context, int defaultColor) {
        if (BrandingManager.getInstance().hasCustomOnPrimaryColor()) {
            return BrandingManager.getInstance().getCustomOnPrimaryColor();
        }
        return ThemeColors.resolveColor(context, R.attr.colorOnPrimary, defaultColor);
    }

    /**
     * A null activity counts as destroyed, so callers can skip UI work on it without a separate
     * null check.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null) return true;
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * A resource id of 0 leaves out that part of the dialog. With both button ids 0 the dialog has
     * no buttons, so it can only be closed when cancelable is true.
     */
    public static void showConfigurableDialog(final Context context, int titleId,
                                              int messageId, int positiveBtnId, DialogInterface.OnClickListener positiveBtnListener,
                                              int negativeBtnId, DialogInterface.OnClickListener negativeBtnListener, boolean cancelable) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        if (titleId != 0) {
            builder.setTitleRes(titleId);
        }
        if (messageId != 0) {
            builder.setMessageRes(messageId);
        }
        if (positiveBtnId != 0) {
            builder.setPositiveButton(positiveBtnId, positiveBtnListener);
        }
        if (negativeBtnId != 0) {
            builder.setNegativeButton(negativeBtnId, negativeBtnListener);
        }
        builder.setCancelable(cancelable);
        builder.show();
    }

    /**
     * Uses no negative button and is not cancelable, so the Dismiss button is the only way to
     * close the dialog.
     */
    public static void showNoInternetDialog(Context context, DialogInterface.OnClickListener positiveBtnListener) {
        // The listener argument is attached to the Dismiss button.
        showConfigurableDialog(context, R.string.No_internet_connection, R.string.Please_try_again_once_you_have_a_network_connection,
                R.string.Dismiss, positiveBtnListener, 0, null, false);
    }

    public static void showNoInternetAlert(final Context context, MXAlertDialog.OnOkListener listener) {
            MXAlertDialog.showAlert(context, context.getString(R.string.No_internet_connection),
                    context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.OK, listener);
    }

    public static void showSomethingWentWrongAlert(final Context context, MXAlertDialog.OnOkListener listener) {
        MXAlertDialog.showAlert(context, context.getString(R.string.Something_went_wrong),
                context.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue),
                R.string.OK, listener);
    }

    /**
     * The message is passed as the alert's title and the body is null, so the text shows in the
     * title area.
     */
    public static void showErrorMessage(final Context context, String message) {
        MXAlertDialog.showAlert(context, message, null, R.string.Dismiss, null);
    }

    public static void showMarkAsCompletedError(final Context context, String typeText) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        String message = context.getString(R.string.unable_to_mark_as_completed_message, typeText);
        builder.setTitleRes(R.string.Unable_to_mark_as_completed)
                .setMessageText(message)
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    public static void showDsErrorDialog(final Context context) {
        MXAlertDialog.showAlert(context, context.getString(R.string.Something_went_wrong),
                context.getString(R.string.ds_error_message),
                R.string.Dismiss, null);
    }

    public static void showIntegrationErrorDialog(final Context context, String error) {
        MXAlertDialog.showAlert(context, context.getString(R.string.Something_went_wrong),
                context.getString(R.string.integration_error_message, error),
                R.string.Dismiss, null);
    }

    public static void showSomethingWentWrongWithOk(final Context context, DialogInterface.OnClickListener listener) {
        showConfigurableDialog(context, R.string.Something_went_wrong, R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                R.string.OK, listener, 0, null, false);
    }

    public static void showTemplateUnavailableDialog(final Context context) {
        MXAlertDialog.showAlert(context, context.getString(R.string.Unable_to_use_the_template),
                context.getString(R.string.The_identity_workflow_is_deactivated_and_cannot_be_used),
                R.string.Dismiss, null);
    }

    public static void showSignerNoEmailDialog(final Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitleRes(R.string.Unable_to_assign)
                .setMessageRes(R.string.ds_signer_without_eamil_message)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    public static void showCannotCompleteTodoDialog(final Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitleRes(R.string.Unable_to_assign)
                .setMessageRes(R.string.This_todo_can_only_be_completed_by_internal_users)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    public static void showSignerSameDialog(final Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitleRes(R.string.Unable_to_assign)
                .setMessageRes(R.string.Signer_and_Receive_a_copy_cannot_be_the_same)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    public static void showSelectAssigneesDialog(final Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitleRes(R.string.select_assignees)
                .setMessageRes(R.string.An_assignee_is_required_for_integration_actions_You_can_select_one)
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    public static void showDefaultErrorDialog(final Context context) {
        showGenericErrorDialog(context);
    }

    public static void showGenericErrorDialog(final Context context) {
        showGenericErrorDialogWithListener(context, null);
    }

    public static void showGenericErrorDialogWithListener(final Context context, DialogInterface.OnClickListener listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitleRes(R.string.Something_went_wrong)
                .setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.Dismiss, listener)
                .show();
    }

    /**
     * The allowed file types come from ErrorHandler and are placed into the message. The dialog
     * cannot be cancelled by tapping outside it.
     */
    public static void showUnsupportedFileFormatDialog(Context context) {
        final String formatText = ErrorHandler.getAllowedFileTypes();

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitleRes(R.string.Unsupported_file_format).
                setMessageText(context.getString(R.string.Your_organization_only_allows_the_following_file_types_to_be_shared, formatText))
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, null);

        builder.show();
    }

    /**
     * networkError picks the no-internet wording over the generic one. Both listeners are passed
     * to the builder as given, so a null listener just closes the dialog.
     */
    public static void showRetryDialog(Context context, boolean networkError, DialogInterface.OnClickListener retryListener,
                                       DialogInterface.OnClickListener dismissListener) {
        new AlertDialogBuilder(context)
                .setTitleRes(networkError ? R.string.No_internet_connection : R.string.Something_went_wrong)
                .setMessageRes(networkError ? R.string.Please_try_again_once_you_have_a_network_connection : R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setNegativeButton(R.string.Dismiss, dismissListener)
                .setPositiveButton(R.string.Retry, retryListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Any error code other than 3000 gets the generic wording. The Dismiss button has no listener,
     * so only Retry reaches the caller.
     */
    public static void showErrorWithRetryDialog(Context context, int errorCode, DialogInterface.OnClickListener retryListener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        // 3000 is the network error code
        if (errorCode == 3000) {
            builder.setTitleRes(R.string.No_internet_connection)
                    .setMessageRes(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitleRes(R.string.Something_went_wrong)
                    .setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, retryListener)
                .show();
    }

    public static void showNotInConversationDialog(final Context context, DialogInterface.OnClickListener okListener) {
        new AlertDialogBuilder(context).setTitleRes(R.string.User_not_in_conversation)
                .setMessageRes(R.string.Do_you_want_to_add_this_person_to_the_conversation_and_assign_this_action_to_them)
                .setPositiveButton(R.string.Add, okListener)
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    public static void showSignUpDialog(final Context context, DialogInterface.OnClickListener okListener) {
        new AlertDialogBuilder(context)
                .setMessageRes(R.string.continue_to_sign_up)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Continue, okListener)
                .show();
    }

    /**
     * isRoleGroup is checked first and wins over isClientGroup. For example, (isClientGroup=true,
     * isRoleGroup=true) shows the role-group message.
     */
    public static void showIndividualMemberDialog(final Context context, boolean isClientGroup, boolean isRoleGroup) {
        AlertDialogBuilder builder;
        if (isRoleGroup) {
            builder = new AlertDialogBuilder(context)
                    .setTitle(MXKtxKt.capitalizeSentence(context.getString(R.string.Will_Be_Added_As_Individual_Conversation_Member)))
                    .setMessageRes(R.string.This_person_is_in_a_role_group)
                    .setPositiveButton(R.string.Dismiss, null);
            builder.show();
            return;
        }
        builder = new AlertDialogBuilder(context)
                .setTitle(MXKtxKt.capitalizeSentence(context.getString(R.string.Will_Be_Added_As_Individual_Conversation_Member)))
                .setMessageRes(isClientGroup ? R.string.This_person_is_in_a_client_group_that_was_added_to_this_conversation : R.string.This_person_is_in_a_team_that_was_added_to_this_conversation)
                .setPositiveButton(R.string.Dismiss, null);

        builder.show();
    }

    /**
     * A null folder, or a folder with an empty name, gives the message that names only the binder.
     * Otherwise the folder name and then the binder name fill the two-placeholder string.
     */
    public static void showSaveFilesDialog(final Context context, UserBinder userBinder, Folder folder, DialogInterface.OnClickListener onOkListener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);

        String binderName = BinderUtil.getBinderName(userBinder);
        String folderName = (folder != null) ? folder.getName() : null;
        String message = TextUtils.isEmpty(folderName)
                ? context.getResources().getString(R.string.The_selected_items_will_be_added_to_x, binderName)
                : context.getResources().getString(R.string.The_selected_items_will_be_added_to_x_in_y, folderName, binderName);

        builder.setTitleRes(R.string.Save_files)
                .setMessageText(message)
                .setPositiveButton(R.string.OK, onOkListener)
                .setNegativeButton(R.string.Cancel, null);

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The list starts with the first item (archive for yourself) checked. The positive button
     * reads the checked row when tapped, not when it changes, so the row selected at the moment
     * Archive is pressed decides which listener runs.
     */
    public static void showArchiveRangeDialog(final Context context, DialogInterface.OnClickListener okForSelfListener,
                                              DialogInterface.OnClickListener okForInternalListener, DialogInterface.OnClickListener okForAllListener) {
        final String[] items = {context.getString(R.string.Archive_it_for_yourself), context.getString(R.string.archive_for_all_internal_users), context.getString(R.string.Archive_it_for_all_members)};

        View customTitleView = createCustomTitleView(context, R.string.Archive_Conversation, R.string.As_the_workspace_owner_please_select_the_archive_range);

        new AlertDialogBuilder(context)
                .setCustomTitle(customTitleView)
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(R.string.Archive, (dialog, which) -> onArchiveRangeSelected(okForSelfListener, okForInternalListener, okForAllListener, dialog, which))
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Fills in the archive-conversation title, message and Cancel button, then shows the shared
     * unarchive range dialog.
     */
    public static void showUnarchiveConversationDialog(final Context context, DialogInterface.OnClickListener okForSelfListener,
                                                       DialogInterface.OnClickListener okForInternalListener, DialogInterface.OnClickListener okForAllListener) {
        showUnarchiveRangeDialog(context, R.string.Unarchive_Conversation, R.string.As_the_workspace_owner_please_select_the_unarchive_range,
                R.string.Cancel, okForSelfListener, okForInternalListener, okForAllListener);
    }

    /**
     * Works like showArchiveRangeDialog, but the caller chooses the title, message and negative
     * button. Any of the three listeners may be null, and picking that row then just closes the
     * dialog.
     */
    public static void showUnarchiveRangeDialog(final Context context, int titleId, int messageId, int negBtnId, DialogInterface.OnClickListener okForSelfListener,
                                                DialogInterface.OnClickListener okForInternalListener, DialogInterface.OnClickListener okForAllListener) {
        final String[] items = {context.getString(R.string.Unarchive_it_for_yourself), context.getString(R.string.unarchive_it_for_all_internal_users), context.getString(R.string.Unarchive_it_for_all_members)};

        View customTitleView = createCustomTitleView(context, titleId, messageId);

        new AlertDialogBuilder(context)
                .setCustomTitle(customTitleView)
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(R.string.unarchive_workspace_btn_text, (dialog, which) -> onUnarchiveRangeSelected(okForSelfListener, okForInternalListener, okForAllListener, dialog, which))
                .setNegativeButton(negBtnId, null)
                .show();
    }

    /**
     * The layout is inflated with a null root because AlertDialog attaches the custom title
     * itself. The title is sentence-capitalized, while the message is set straight from its
     * resource id.
     */
    private static View createCustomTitleView(Context context, int titleId, int messageId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View customTitleView = inflater.inflate(R.layout.layout_custom_mark_as_completed_title, null);

        TextView titleTv = customTitleView.findViewById(R.id.tv_title_for_mark_as_completed);
        String title = MXKtxKt.capitalizeSentence(context.getString(titleId));
        titleTv.setText(title);

        TextView messageTv = customTitleView.findViewById(R.id.tv_message_for_mark_as_completed);
        messageTv.setText(messageId);

        return customTitleView;
    }

    /**
     * Maps the checked row 0, 1 or 2 to the self, internal or all listener. which is the
     * positive-button constant and is passed on unchanged. Here every listener must be non-null,
     * because none is checked before it is called.
     */
    private static void onArchiveRangeSelected(DialogInterface.OnClickListener okForSelfListener,
                                               DialogInterface.OnClickListener okForInternalListener, DialogInterface.OnClickListener okForAllListener,
                                               DialogInterface dialog, int which) {
        AlertDialog alertDialog = (AlertDialog) dialog;

        ListView lv = alertDialog.getListView();
        int selection = lv.getCheckedItemPosition();
        switch (selection) {
            case 0:
                okForSelfListener.onClick(dialog, which);
                break;
            case 1:
                okForInternalListener.onClick(dialog, which);
                break;
            case 2:
                okForAllListener.onClick(dialog, which);
                break;
            default:
                Log.d(TAG, "showRangeArchiveDialog: unknown position!");
        }
    }

    /**
     * Has the same row mapping as onArchiveRangeSelected, but each listener is null-checked first,
     * so a missing listener makes that choice do nothing.
     */
    private static void onUnarchiveRangeSelected(DialogInterface.OnClickListener okForSelfListener,
                                                 DialogInterface.OnClickListener okForInternalListener, DialogInterface.OnClickListener okForAllListener,
                                                 DialogInterface dialog, int which) {
        AlertDialog alertDialog = (AlertDialog) dialog;

        ListView lv = alertDialog.getListView();
        int selection = lv.getCheckedItemPosition();
        switch (selection) {
            case 0:
                if (Objects.nonNull(okForSelfListener)) {
                    okForSelfListener.onClick(dialog, which);
                }
                break;
            case 1:
                if (Objects.nonNull(okForInternalListener)) {
                    okForInternalListener.onClick(dialog, which);
                }
                break;
            case 2:
                if (Objects.nonNull(okForAllListener)) {
                    okForAllListener.onClick(dialog, which);
                }
                break;
            default:
                Log.d(TAG, "showRangeUnarchiveDialog: unknown position!");
        }
    }

    /**
     * Empty title or message text, and button ids of 0, are skipped. The dialog can never be
     * cancelled from outside, so the caller should supply at least one button.
     */
    public static void showTitleMessageDialog(final Context context, String title, String message,
                                              int okStringId, DialogInterface.OnClickListener okListener, int cancelStringId, DialogInterface.OnClickListener cancelListener) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessageText(message);
        }
        if (okStringId != 0) {
            builder.setPositiveButton(okStringId, okListener);
        }
        if (cancelStringId != 0) {
            builder.setNegativeButton(cancelStringId, cancelListener);
        }
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same as showTitleMessageDialog, but the button labels are literal strings, where empty means
     * no button, and the caller decides whether the dialog can be cancelled.
     */
    public static void showTitleMessageButtonsDialog(final Context context, String title, String message,
                                                     String okString, DialogInterface.OnClickListener okListener,
                                                     String cancelString, DialogInterface.OnClickListener cancelListener,
                                                     boolean cancelable) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessageText(message);
        }
        if (!TextUtils.isEmpty(okString)) {
            builder.setPositiveButtonText(okString, okListener);
        }
        if (!TextUtils.isEmpty(cancelString)) {
            builder.setNegativeButtonText(cancelString, cancelListener);
        }
        builder.setCancelable(cancelable);
        builder.show();
    }

    /**
     * The dialog is shown only when confirm is true, the current user has save confirmation
     * enabled, and BinderUtil says this binder needs it. In every other case onOkListener runs at
     * once with a null dialog and which = 0, so the listener must accept a null dialog.
     */
    public static void confirmSaveFiles(Context context, boolean confirm, UserBinder userBinder, Folder folder, DialogInterface.OnClickListener onOkListener) {
        if (confirm) {
            if (confirm && MepCoreManager.getInstance().getUserManager().getCurrentUser().isSaveFilesConfirmEnabled() && BinderUtil.requiresSaveConfirmation(userBinder)) {
                showSaveFilesDialog(context, userBinder, folder, onOkListener);
            } else {
                onOkListener.onClick(null, 0);
            }
        } else {
            onOkListener.onClick(null, 0);
        }
    }

    /**
     * An unreadable file, or one with no EXIF orientation, gives 0, so callers can always rotate
     * by the result.
     */
    public static int readImageOrientation(String filePath) {
        int rotate = 0;
        try {
            final ExifInterface exifInterface = new ExifInterface(filePath);
            rotate = getOrientationDegrees(exifInterface);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return rotate;
    }

    /**
     * Read failures are logged and give 0 degrees. EmptyHelper.doNothing() runs before the stream is
     * opened.
     */
    public static int readImageOrientation(Context context, Uri uri) {
        int rotate = 0;
        try {
            EmptyHelper.doNothing();
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                ExifInterface exifInterface = ExifHelper.createExif(in);
                rotate = getOrientationDegrees(exifInterface);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return rotate;
    }

    /**
     * Only the three pure rotation tags map to degrees. Mirrored and transposed orientations, and
     * missing tags, all give 0.
     */
    public static int getOrientationDegrees(ExifInterface exifInterface) {
        int rotate = 0;
        switch (exifInterface.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }

        return rotate;
    }

    /**
     * When createBitmap fails with OutOfMemoryError, the original is returned unrotated. The
     * original is recycled only when a different bitmap came back, because createBitmap can return
     * the source itself (for example when angle is 0). So after this call the caller must use only
     * the returned bitmap.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap original) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {

        }

        if (result == null)
            result = original;
        if (original != result) {
            original.recycle();
        }
        return result;
    }

    /**
     * To lock, the current portrait or landscape state is held through the sensor variant of that
     * orientation, so 180° turns still work. Unlocking sets whatever savedOrientation holds. For
     * example: lock in landscape saves -1 and sets SENSOR_LANDSCAPE; a later unlock sets -1 again,
     * which frees rotation.
     */
    public static void lockOrientation(boolean lock, Activity activity) {
        if (activity == null)
            return;

        int currentOrientation = activity.getResources().getConfiguration().orientation;
        if (lock) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                savedOrientation = activity.getRequestedOrientation();
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                // When the activity already requests a fixed orientation, nothing is locked. That
                // requested orientation is stored here, and a later unlock restores it.
                savedOrientation = activity.getRequestedOrientation();
            }
        } else {
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    /**
     * True when AppManager finds an activity under key. The context argument is not needed for the
     * lookup.
     */
    public static boolean hasStoredItem(Context context, String key) {
        return AppManager.getInstance().findActivityByName(key) != null;
    }

    /**
     * Climbs from the view toward the root and stops at the first CoordinatorLayout, or at the
     * window's content FrameLayout. The outermost other FrameLayout seen on the way is returned
     * when neither is found. A null view returns null.
     */
    public static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                Log.d(TAG, "findSuitableParent: view is #CoordinatorLayout");
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    Log.d(TAG, "findSuitableParent: view is #FrameLayout");
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        Log.d(TAG, "findSuitableParent: fallback={}", fallback);
        return fallback;
    }

    /**
     * The span covers the whole text and is exclusive at both ends, so text inserted later at
     * either edge is not colored.
     */
    public static SpannableString colorText(CharSequence text, int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Both an empty name and any lookup failure, such as NameNotFoundException, give false.
     */
    public static boolean isPackageInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        try {
            PackageInfo agooo = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            if (agooo != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static String formatFileSize(long size) {
        return DateTextFormatter.formatSmartDateOptional(size, false);
    }

    /**
     * The bool resource is looked up only to get its id. The value comes from FeatureFlags under
     * that id, so a missing resource (id 0) always means false.
     */
    public static boolean isSiteNameEnabled(Context context) {
        int type = context.getResources().getIdentifier("enable_site_name", "bool", context.getPackageName());
        return type != 0 && FeatureFlags.getInstance().getBoolean(type);
    }

    /**
     * Finds this process's own entry by pid, then checks whether its name ends with ":acra". The
     * loop stops at that entry whatever its name.
     */
    public static boolean isAcraProcess(@NonNull Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo proc : am.getRunningAppProcesses()) {
            if (proc.pid == pid) {
                if (!TextUtils.isEmpty(proc.processName) && proc.processName.endsWith(":acra")) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Same pid lookup as isAcraProcess, with a null-safe list. Names ending in ":remote", ":keep"
     * or ":channel" count as remote.
     */
    public static boolean isRemoteProcess(@NonNull Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> amRet = am.getRunningAppProcesses();
        if (amRet != null) {
            for (RunningAppProcessInfo proc : amRet) {
                if (proc.pid == pid) {
                    if (!TextUtils.isEmpty(proc.processName) && (proc.processName.endsWith(":remote")
                            || proc.processName.endsWith(":keep") || proc.processName.endsWith(":channel"))) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Only the first 30 running services reported by the system are compared by class name with
     * MXRemoteNotificationService.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNotificationServiceRunning(@NonNull Context context) {
        boolean rtn = false;
        ActivityManager runner = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = runner.getRunningServices(30);
        if (list.size() <= 0)
            return rtn;

        for (ActivityManager.RunningServiceInfo item : list) {
            if (item.service.getClassName().equals(MXRemoteNotificationService.class.getName())) {
                rtn = true;
                break;
            }
        }

        return rtn;
    }

    /**
     * Returns {width, height} in pixels of the default display, as reported by Display.getSize.
     */
    public static int[] getScreenSize(Context context) {
        int[] size = new int[2];
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(point);
        size[0] = point.x;
        size[1] = point.y;
        return size;
    }

    /**
     * A forced night mode in AppCompatDelegate decides first. Any other mode, such as
     * follow-system, falls back to the night bit in the context's current configuration.
     */
    public static boolean isDarkTheme(Context context) {
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        }
        return (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A null context is false here and also in isTablet, so null counts as neither a phone nor a
     * tablet.
     */
    public static final boolean isPhoneLayout(Context context) {
        if(context==null) return false;
        return !isTablet(context);
    }

    public static final boolean isTablet(Context context) {
        if (context == null) return false;
        // A forced tablet mode overrides the is_tablet resource, which otherwise can differ
        // between resource qualifiers.
        if (MeetConfigState.isTabletModeForced()) return true;
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * The drawable must have a positive intrinsic width and height, because createBitmap rejects
     * sizes of 0 or less. Opaque drawables get the smaller RGB_565 format, others ARGB_8888.
     * Calling setBounds changes the drawable that was passed in.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The resource is looked up by name so that builds without it still work. In that case the
     * text "0" is returned.
     */
    public static String getBuildNumber(Context context) {
        String buildNumber = "0";
        int id = context.getResources().getIdentifier("build_number", "string", context.getPackageName());
        if (id != 0) {
            buildNumber = context.getString(id);
        }
        return buildNumber;
    }

    public static String getAppVersionName(Context context, String preDef) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return preDef;
        }
    }

    /**
     * Integer division splits the time into fields and drops milliseconds. For example, 3,723,500
     * ms is 3723 s, which gives 1 h and 123 s, then 2 min and 3 s, shown as "01:02:03". 125,000 ms
     * shows as "02:05".
     */
    public static String formatElapsedTime(long elapsedTime) {
        long hours = 0;
        long minutes = 0;
        long seconds;

        seconds = elapsedTime / 1000;
        if (seconds >= 3600) {
            hours = seconds / 3600;
            seconds -= 3600 * hours;
        }
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= 60 * minutes;
        }
        return formatTime(hours, minutes, seconds);
    }

    /**
     * The hours field appears only when hours > 0. Minutes are not limited to 59, so they can
     * exceed two digits when called with hours = 0.
     */
    public static String formatTime(long hours, long minutes, long seconds) {
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Replaces every existing filter, such as a length limit, with the blocking one.
     * clearInputFilters removes all of them, including ones that were there before.
     */
    public static void blockAllInput(EditText editText) {
        editText.setFilters(new InputFilter[]{new BlockAllInputFilter()});
    }

    public static void clearInputFilters(EditText editText) {
        editText.setFilters(new InputFilter[]{});
    }

    public static String getWeekdayName(int day) {
        // in calendar WEEK_DAY, Sunday = 1, Saturday = 7
        if (day < 1 || day > 7) return null;

        // getWeekdays() has 8 entries with index 0 empty, so the day numbers 1–7 index it
        // directly. The names follow the default locale.
        return DateFormatSymbols.getInstance().getWeekdays()[day];
    }

    /**
     * A max of 0 means no limit. For example, with max = 10,485,760 an item of 10,485,761 bytes is
     * rejected, and any size passes when max is 0.
     */
    public static boolean isContentSizeAccepted(CopyItem item) {
        ContentLimits limits = MeetFeatureConfig.getConfig();
        if (limits != null) {
            long max = limits.getMaxSize();
            Log.i(TAG, "isContentSizeAccepted: maxSize={}, actual={}", max, item.getSize());
            return (max == 0) || (item.getSize() <= max);
        }

        // Always return true when no limit has been set.
        return true;
    }
    
    /**
     * A null list means no restriction. An empty list rejects everything. The match is exact but
     * ignores case, so "IMAGE/PNG" equals "image/png". An item with a null type is rejected
     * whenever a list exists.
     */
    public static boolean isContentTypeAccepted(CopyItem item) {
        ContentLimits limits = MeetFeatureConfig.getConfig();
        if (limits != null) {
            List<String> allowedTypes = limits.getAllowedTypes();
            String type = item.getContentType();
            Log.i(TAG, "isContentTypeAccepted: allowedTypes={}, actual={}", allowedTypes, type);
            if (allowedTypes != null) {
                for (String allowed : allowedTypes) {
                    if (type != null && type.equalsIgnoreCase(allowed)) {
                        return true;
                    }
                }
                return false;
            }
        }
        // Always return true when no limit has been set.
        return true;
    }
    
    /**
     * Only project and AI conversations get a special intent, and everything else returns args
     * unchanged. An AI conversation goes to AIActivity only when args carries the extra
     * "extra_arg_ai_assistant_from_timeline" set to false, the key that launchAiAssistant also
     * sets to false. When the extra is missing, the default of true keeps args as is.
     */
    public static Intent createChatIntent(Context context, UserBinder binder, Intent args) {
        if (binder == null || (!binder.isProjectConversation() && !binder.isAiConversation())) {
            Log.d(TAG, "createChatIntent: only check flow conversation");
            return args;
        }

        if (binder.isAiConversation() && (args == null || args.getBooleanExtra("extra_arg_ai_assistant_from_timeline", true))) {
            Log.d(TAG, "createChatIntent: only check flow conversation");
            return args;
        }

        if (binder.isAiConversation()) {
            return AIActivity.getStartIntent(context, args);
        }

        // Client users get the client project screen with the extras copied. Flags are copied only
        // on the internal path below.
        if(MEPClientInternal.isClientUser()){
            Log.d(TAG, "createChatIntent: open project");
            Intent intent = ClientProjectActivity.createIntent(context);
            if (args != null) {
                intent.putExtras(args);
            }
            return intent;
        }

        Intent intent = InternalProjectActivity.createIntent(context);
        if (args != null) {
            intent.addFlags(args.getFlags());
            intent.putExtras(args);
        }
        // When the tracer supports flow types, the welcome page is based on binder type 10.
        // Otherwise it is based on the flow never having been created or started (both times 0).
        boolean isShow;
        if(TracerManager.getTracer().isFlowTypeAvailable()) {
            isShow = binder.getBinderType() == 10;
        }else{
            isShow = binder.getFlowCreatedTime() == 0 && binder.getFlowStartedTime() == 0;
        }
        Log.d(TAG, "createChatIntent: isShow: {}", isShow);
        // FlowWelcomeActivity gets the internal project intent to wrap, so the project screen can
        // still be reached after the welcome page.
        if (MepCoreManager.getInstance().getUserManager().getCurrentUser().isFlowWelcomeEnabled() && isShow && !binder.isFlowStarted()) {
            Log.d(TAG, "createChatIntent: jumping to flow welcome page...");
            intent = FlowWelcomeActivity.createIntent(context, binder, intent);
        }
        return intent;
    }

    /**
     * True only when some installed activity accepts ACTION_SENDTO for this URI, for example a
     * "mailto:" or "smsto:" address.
     */
    public static boolean canHandleSendTo(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly. The token comes
     * from the view, so the view must be attached to a window.
     */
    public static void hideSoftKeyboard2(final Context context, final View view) {
        if ((context == null) || (view == null)) {
            return;
        }

        Log.d(TAG, "hideSoftKeyboard()");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * SHOW_IMPLICIT asks softly, and the view normally needs focus for the keyboard to appear.
     */
    public static void showKeyboard(final Context context, final View view) {
        if ((context == null) || (view == null)) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isAppInForeground() {
        return Foreground.getInstance().isForeground();
    }

    /**
     * The multi-org ("M0") build: several organizations' accounts signed in side by side.
     */
    public static boolean isMultiOrgMode(Context context) {
        return context.getResources().getBoolean(R.bool.multi_org_mode);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return isActivityDestroyed(activity);
    }

    public static boolean isInPhoneCall(Context context) {
        return isPhoneInUse(context);
    }

    public static boolean isIsolatedProcess(Context context) {
        return isRunningIsolated();
    }

    /**
     * This process is a secondary one of the app (its name carries a ":" suffix).
     */
    public static boolean isSpecialProcess() {
        // Before Android P there is no API for the process name, so the result is always false
        // there.
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? android.app.Application.getProcessName() : null;
        return name != null && name.contains(":");
    }

    /**
     * The SDK core is started only in the app's main process.
     */
    public static boolean shouldSkipSdkInit(Context context) {
        return isRemoteProcess(context) || isAcraProcess(context) || isRunningIsolated();
    }

    public static boolean isMultiAccount(android.app.Application application) {
        return isMultiOrgMode(application);
    }

    public static boolean isAppInBackground() {
        return !isAppInForeground();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        // Before Android M the overlay permission was granted at install time, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.canDrawOverlays(context);
    }

    /**
     * mutate() gives the wrapped drawable its own state, so the tint does not spread to other
     * drawables that share the same resource. Use the returned drawable, not the argument.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) return null;
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * The device check runs first. Its alert stops the chain, so at most one no-internet alert is
     * shown.
     */
    public static boolean checkNetworkAndBiz(Context context) {
        if (!checkDeviceNetwork(context)) return false;
        if (!checkBizConnection(context)) {
            return false;
        }
        return true;
    }

    /**
     * Compares the tracer's server connection state with CONNECTED. When it is not connected, the
     * same no-internet alert is shown and its OK does nothing more.
     */
    private static boolean checkBizConnection(final Context context) {
        boolean ret = false;
        boolean hasConnected = TracerManager.getTracer().getConnectionState() == ApiClient.ConnectionState.CONNECTED;
        if (!hasConnected) {
            Log.e(TAG, "checkBizConnection hasConnected = " +
                    hasConnected);
            AndroidUtils.showNoInternetAlert(context, () -> onBizConnectionDismissed());
        }
        ret = hasConnected;
        return ret;
    }

    /**
     * The false result comes back right away, while the dialog is still showing. Retry does not
     * check the network again; it only runs the callback, so the callback must call this method
     * again if it should check once more.
     */
    public static boolean checkNetworkWithRetry(final Context context, final Callback callback) {
        boolean isConnected = isNetworkConnected(context);
        if (!isConnected) {
            new AlertDialogBuilder(context)
                    .setTitleRes(R.string.No_internet_connection)
                    .setMessageRes(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Retry, (dialog, which) -> onRetryClicked(callback, dialog, which))
                    .setNegativeButton(R.string.Dismiss, null)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the no-internet alert whenever the device has no connected network, then returns the
     * same result.
     */
    public static boolean checkDeviceNetwork(Context context) {
        boolean hasNetwork = isNetworkConnected(context);
        if (!hasNetwork) {
            Log.e(TAG, "checkDeviceNetwork network is not available");
            AndroidUtils.showNoInternetAlert(context, () -> onNetworkDismissed());
        }
        return hasNetwork;
    }

    private static void runCallback(Callback callback) {
        if (null != callback) {
            callback.perform();
        }
    }

    /**
     * Handler() binds to the looper of the thread handling the click, which is the UI thread for
     * dialog buttons. The callback therefore runs after the dialog's click handling has finished,
     * not inside it.
     */
    private static void onRetryClicked(Callback callback, DialogInterface dialog, int which) {
        new Handler().post(() -> runCallback(callback));
    }

    private static void onBizConnectionDismissed() {

    }


    private static void onNetworkDismissed() {

    }

    public static void showUploadErrorDialog(Context context, int error, String errorData) {
        // Codes 150, 160 and 170 show the app's upload-limit warning. Code 403 shows nothing. Code
        // 3010 shows the size-limit dialog, 2040 the malware message, and 2050 the file-format
        // dialog. Any other code only shows a short toast.
        switch (error) {
            case 150:
            case 160:
            case 170:
                ApplicationDelegate.getInstance().showUploadLimitWarning(ErrorHandler.getUploadLimit());
                break;
            case 403:
                break;
            case 3010:
                // errorData is read as "name;size". For example, ".pdf;1048576" gives name "pdf"
                // and size 1048576 bytes, which is formatted for display. With fewer than two
                // parts, or an invalid number, the name stays "" and the size stays 0.
                String decodeName = "";
                long fileSize = 0;
                if (!TextUtils.isEmpty(errorData)) {
                    String[] parts = errorData.split(";");
                    if (parts.length > 1) {
                        decodeName = parts[0].trim();
                        try {
                            fileSize = Long.parseLong(parts[1].trim());
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Parse file size failed for {}", e.getMessage());
                        }
                    }
                }
                String filterName = FileUtils2.formatSize(fileSize);
                // replace() removes every dot, not just the first, so ".tar.gz" becomes "targz".
                if (decodeName.startsWith(".")) {
                    decodeName = decodeName.replace(".", "");
                }
                AlertDialogBuilder builder = new AlertDialogBuilder(context);
                builder.setTitle(MXKtxKt.capitalizeSentence(context.getString(R.string.File_Size_Exceeded)))
                        .setMessageText(context.getString(R.string.We_dont_accept_x_files_larger_than_y, decodeName, filterName))
                        .setCancelable(false)
                        .setPositiveButton(R.string.Dismiss, null);
                builder.show();
                break;
            case 2040:
                MXAlertDialog.showMessage(context, context.getString(R.string.malware_detected), null);
                break;
            case 2050:
                showUnsupportedFileFormatDialog(context);
                break;
            default:
                Toast.makeText(context, R.string.Unable_to_access_files, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The checks are ordered. Teams and clients together win, then clients alone, then project
     * groups, and teams are the fallback. So (teams=true, clients=false, groups=true) shows the
     * client-group message.
     */
    public static void showReassignErrorDialog(final Context context, boolean containsTeams, boolean containsClients, boolean containsProjectGroups) {
        int msgId;
        if (containsTeams && containsClients) {
            msgId = R.string.Reassign_actions_alert_team_client;
        } else if (containsClients) {
            msgId = R.string.Reassign_actions_alert_client;
        } else if (containsProjectGroups) {
            msgId = R.string.Reassign_actions_alert_client_group;
        } else {
            msgId = R.string.Reassign_actions_alert_team;
        }

        AlertDialogBuilder dialog = new AlertDialogBuilder(context);
        dialog.setTitleRes(R.string.Unable_to_reassign)
                .setMessageRes(msgId)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    /**
     * The system settings screen reports back to the fragment's onActivityResult with request code
     * 109. Any failure to start it, such as a device without that screen, is only logged.
     */
    public static void showOverlayPermissionRequest(Fragment fragment) {
        if (fragment == null) return;
        if (AndroidUtils.isMarshmallowOrLater()) {
            try {
                if (!Settings.canDrawOverlays(fragment.getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + ApplicationDelegate.getPackageName2()));
                    fragment.startActivityForResult(intent, 109);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error call SYSTEM_ALERT_WINDOW activity", e);
            }
        }
    }

    /**
     * The resource name only supplies an id. The value comes from FeatureFlags, so a name with no
     * bool resource is always false.
     */
    public static boolean isFeatureEnabled(String key) {
        int resId = ApplicationDelegate.getContext().getResources().getIdentifier(key, "bool", ApplicationDelegate.getContext().getPackageName());
        return (resId != 0) && FeatureFlags.getInstance().getBoolean(resId);
    }

    /**
     * From Android S the call state needs READ_PHONE_STATE. Without it, or when the read is
     * refused, the phone counts as idle. Ringing and off-hook both count as in use.
     */
    public static boolean isPhoneInUse(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return false;
        int state;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean perm = PermissionHelper.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
            if (perm) {
                try {
                    state = tm.getCallStateForSubscription();
                } catch (SecurityException e) {
                    Log.w(TAG, "isPhoneInUse: cannot read phone state for security reason!");
                    state = TelephonyManager.CALL_STATE_IDLE;
                }
            } else {
                Log.i(TAG, "has no permission READ_PHONE_STATE ");
                state = TelephonyManager.CALL_STATE_IDLE;
            }
        } else {
            //noinspection deprecation
            state = tm.getCallState();
        }
        return state == TelephonyManager.CALL_STATE_OFFHOOK
                || state == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Callback with no arguments and no result, run by the retry flow in checkNetworkWithRetry.
     */
    public interface Callback {
        void perform();
    }

    /**
     * Compares the server config's host app name with a fixed label. Calling equals() on the
     * literal means a null host name gives false.
     */
    public static boolean isBelrazoSdk() {
        boolean isBelrazoSdk = "Belrazo SDK".equals(ApplicationDelegate.getInstance().getBizServerFactory().getServerConfig().getHostAppName());
        return isBelrazoSdk;
    }

    /**
     * The bitmap is always recycled in the finally block, whether or not the write succeeded, so
     * the caller gives up the bitmap and must not draw it afterward. The quality value has no
     * effect for PNG, which is lossless.
     */
    public static void saveBitmapToPngFile(Bitmap bitmap, File pngPath) {
        try {
            try (FileOutputStream fos = new FileOutputStream(pngPath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "initResources: File not found.", e);
            } catch (IOException e) {
                Log.e(TAG, "saveBitmapToPng exception for {}", e.getMessage());
            }
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Same as saveBitmapToPngFile, but the target is given as a path string. The bitmap is
     * recycled here as well.
     */
    public static void saveBitmapToPngPath(Bitmap bitmap, String pngPath) {
        try {
            try (FileOutputStream fos = new FileOutputStream(pngPath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "initResources: File not found.", e);
            } catch (IOException e) {
                Log.e(TAG, "saveBitmapToPng exception for {}", e.getMessage());
            }
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Decodes the picked image, downsampled with limits 1024 and 768, and writes it as PNG into
     * the log directory under a random UUID name. Returns that path, or null when the image cannot
     * be decoded or read.
     */
    public static String copyIntentImageToFile(Context context, Intent data) {
        String path = ApplicationDelegate.getLogDirectory() + "/" + UUID.randomUUID().toString() + ".png";
        try (FileOutputStream stream = new FileOutputStream(path)) {
            try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
                Bitmap bitmap = BitmapUtil.decodeStreamSampled(in, 1024, 768, false);
                if (bitmap == null) {
                    Log.w(TAG, "getPathForAnnotationImage: cannot decode as bitmap!");
                    return null;
                }

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                bitmap.recycle();
                return path;
            }
        } catch(FileNotFoundException e1) {
            Log.e(TAG, "Error when pick image", e1);
        } catch(IOException e2) {
            Log.e(TAG, "Error when pick image", e2);
        }
        return null;
    }

    public static boolean isValidUrl(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }

        String regex = "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,}(:[0-9]{1,5})?(\\/.*)?$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(urlString);
        return matcher.matches();
    }

    public static boolean isGifMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        // The input goes through DateChecks.getMimeType and only the exact result "image/gif"
        // counts.
        return "image/gif".equals(DateChecks.getMimeType(mimeType));
    }

    public static boolean isResourceImageInvalid(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, so no bitmap memory is allocated. When decoding
        // fails, the width and height stay at -1, so an unreadable resource and a 1×1 placeholder
        // both count as invalid.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        return (options.outWidth <= 1 || options.outHeight <= 1);
    }

    public static Bitmap decodeBase64Image(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }

        // Removes a data-URL prefix such as "data:image/png;base64," by cutting after the first
        // comma. Without a comma indexOf gives -1, so +1 keeps the whole string. Invalid Base64
        // makes decode throw IllegalArgumentException, and bytes that are not an image give null.
        String data = base64.substring(base64.indexOf(",") + 1);
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap;
    }

    public static ArrayAdapter<String> createArrayAdapter(Context context, SparseIntArray items) {
        return createColoredArrayAdapter(context, items, -1);
    }

    /**
     * Rows come from the SparseIntArray in ascending key order. Each row's text is the string
     * resource its value names, and its item id is its key. The row whose key equals colored uses
     * the error color. createArrayAdapter passes -1, so no row is highlighted unless -1 is a key.
     */
    public static ArrayAdapter<String> createColoredArrayAdapter(Context context, SparseIntArray items, int colored) {
        final int keyCount = items.size();
        // The keys are copied once into this array, which the anonymous adapter reads. Later
        // changes to items do not reach the adapter.
        int keys[] = new int[keyCount];
        for (int i = 0; i < keyCount; i++) {
            keys[i] = items.keyAt(i);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            @Override
            public long getItemId(int position) {
                return keys[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (colored == getItemId(position)) {
                    textView.setTextColor(ThemeColors.getColor(textView, R.attr.colorError));
                } else {
                    textView.setTextColor(ThemeColors.getColor(textView, R.attr.colorOnSurface));
                }
                return view;
            }
        };

        for (int i = 0; i < keyCount; i++) {
            adapter.add(context.getString(items.valueAt(i)));
        }

        return adapter;
    }

    /**
     * Releases depth-first. Each view drops its background callback and image, and children are
     * released before their parent removes them.
     */
    public static void releaseView(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // AdapterView subclasses are skipped because their children belong to the adapter, and
        // removeAllViews throws UnsupportedOperationException on them.
        boolean isAdapterView = view instanceof AdapterView;
        if (view instanceof ViewGroup && !isAdapterView) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                releaseView(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Uses the fragment's parent manager, so the dialog lives next to the fragment and not inside
     * it. A null fragment is only logged.
     */
    public static void showDatePicker(Fragment fragment, com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePicker, String tag) {
        if (fragment == null) {
            Log.w(TAG, "showDatePickerDlg: invalid fragment!");
            return;
        }

        datePicker.show(fragment.getParentFragmentManager(), tag);
    }

    public static void showTimePicker(Fragment fragment, TimePickerDialog timePicker, String tag) {
        if (fragment == null) {
            Log.w(TAG, "showTimePickerDlg: invalid fragment!");
            return;
        }

        timePicker.show(fragment.getParentFragmentManager(), tag);
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * From Android P the system reports this directly. Before that the per-user part of the uid is
     * compared with the start of the isolated range. For example, uid 1,099,005 % 100,000 = 99,005
     * ≥ 90,000, so the process is isolated.
     */
    public static boolean isRunningIsolated() {
        int UID_RANGE_PER_USER = 100000;
        int FIRST_ISOLATED_UID = 90000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Process.isIsolated();
        } else {
            return (Process.myUid() % UID_RANGE_PER_USER) >= FIRST_ISOLATED_UID;
        }
    }

    /**
     * A missing setting keeps value at 0, so auto-rotate counts as off.
     */
    public static boolean isAutoRotateOn(Context context) {
        int value = 0;
        try {
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            Log.w(TAG, "isRotationOn error");
        }
        return value == 1;
    }

    /**
     * The flag is inverted: a set flag turns the feature off. A missing resource still gives
     * false, not true. With the resource present and its flag false, the result is true.
     */
    public static boolean isPasswordFreeEnabled() {
        int resId = ApplicationDelegate.getContext().getResources().getIdentifier("disable_password_free", "bool", ApplicationDelegate.getContext().getPackageName());
        return (resId != 0) && !FeatureFlags.getInstance().getBoolean(resId);
    }

    /**
     * The bundle marks the launch as not coming from the timeline. The custom data is always put
     * in, the request text only when it is non-empty, and the forward permission is always put in.
     */
    public static void launchAiAssistant(Context context, String cd, String requestContent, boolean forward) {
        Bundle args = new Bundle();
        args.putBoolean("extra_arg_ai_assistant_from_timeline", false);
        args.putString("extra_arg_ai_assistant_custom_data", cd);
        if (!TextUtils.isEmpty(requestContent)) {
            args.putString("extra_arg_ai_assistant_request_content", requestContent);
        }
        args.putBoolean("extra_arg_ai_assistant_can_forward_to_chat", forward);

        // A stored board id is reused. If the tag exists but its value is empty, nothing opens and
        // no new chat is created. Without the tag, a new chat is created under the organization's
        // user id and opened when creation succeeds. Errors and a missing organization give
        // nothing.
        Tag tag = MyProfileInteractorImpl.getInstance().findTag("AI_chat_board_id");
        if (tag != null) {
            String bid = tag.getValue();
            if (!TextUtils.isEmpty(bid)) {
                MEPClientInternal.openChat(bid, 0L, args, null);
            }
        } else {
            User org = MyProfileInteractorImpl.getInstance().getOrganization();
            if (org != null) {
                ThreadUtils.createChat("AI Assistant", org.getUserId(), new app.binder.ResultCallback2<String>() {
                    @Override
                    public void onResult(String bid) {
                        MEPClientInternal.openChat(bid, 0L, args, null);
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {

                    }
                });
            }
        }
    }

    /**
     * Returning "" turns any inserted text into nothing. Deletions have empty source text, so the
     * field can still be cleared while blocked.
     */
    private static class BlockAllInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Block all input
            return "";
        }
    }

    /** Whether the app is shown in its dark theme. */
    public static boolean isDarkMode(Context context) {
        return isDarkTheme(context);
    }

    public static boolean isLargeScreen(Context context) {
        return isTablet(context);
    }

    public static boolean shouldLockOrientation(Activity activity) {
        return isPhoneLayout(activity);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /** Whether the screen can reach the server (its device is online). */
    public static boolean checkActivityState(Context context) {
        // False for a null context. Otherwise this is the same check as isNetworkConnected.
        return context != null && isNetworkConnected(context);
    }

    /** A bool resource of the app looked up by name (false when there is none). */
    public static boolean getBooleanConfig(String name) {
        // Reads the bool resource directly through the application context, unlike
        // isFeatureEnabled, which goes through FeatureFlags. A name with no resource gives false.
        Context context = ApplicationDelegate.getContext();
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }

    /** Single sign-on (Google / Apple) is offered on the sign-up page. */
    public static boolean isSsoEnabled() {
        return getBooleanConfig("enable_sso_login");
    }

    /** The one login page for e-mail and phone (else the classic one). */
    public static boolean isUnifiedLoginEnabled() {
        return getBooleanConfig("enable_unified_login");
    }

    public static String getVersionName(Context context, String preDef) {
        return getAppVersionName(context, preDef);
    }

    public static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static SpannableString getColoredText(CharSequence text, int color) {
        return colorText(text, color);
    }

    public static int readImageOrientationFromUri(Context context, Uri uri) {
        return readImageOrientation(context, uri);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideSoftKeyboard2(context, view);
    }

    public static void hideKeyboard(Context context, View view) {
        hideSoftKeyboard2(context, view);
    }

    /** Lets the field be typed into again (undoes disableInput). */
    public static void enableInput(EditText editText) {
        clearInputFilters(editText);
    }

    /** Keeps the field from taking typed text. */
    public static void disableInput(EditText editText) {
        blockAllInput(editText);
    }

    /** Keeps the screen on while the activity shows (or lets it turn off). */
    public static void setKeepScreenOn(boolean on, Activity activity) {
        // A null activity is ignored. The flag applies to the activity's window only, so it ends
        // with that window.
        if (activity == null) {
            return;
        }
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void setScreenOn(boolean on, Activity activity) {
        setKeepScreenOn(on, activity);
    }

    /**
     * Process-wide flag set by setCapturing and read by isCapturing. It belongs to no activity, so
     * one screen's value is seen by all.
     */
    private static boolean capturing;

    /**
     * The user is in the camera app taking a photo or video for the activity (so the app being in
     * the background then is expected).
     */
    public static void setCapturing(boolean isCapturing, Activity activity) {
        capturing = isCapturing;
    }

    public static boolean isCapturing() {
        return capturing;
    }

    /** Opens the system settings page of the app (its permissions). */
    public static void openSettings(Activity activity, DialogInterface.OnClickListener listener) {
        // Opens the system app-details page for this package, built from a "package" URI. A null
        // activity is ignored.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Shows nothing when the fragment is null or not attached to an activity, or when the dialog
     * is null, so no call is made on a missing fragment manager.
     */
    public static void showDialogFragment(Fragment fragment, androidx.fragment.app.DialogFragment dialog, String tag) {
        if (fragment != null && fragment.isAdded() && dialog != null) {
            dialog.show(fragment.getParentFragmentManager(), tag);
        }
    }

    public static void showSaveToFolderDialog(Context context, boolean confirm, UserBinder userBinder, Folder folder,
                                              DialogInterface.OnClickListener onOkListener) {
        confirmSaveFiles(context, confirm, userBinder, folder, onOkListener);
    }

    /** An alert with a title and message and up to two buttons (a null text: no button). */
    public static void showAlert(Context context, CharSequence title, CharSequence message,
                                 CharSequence positiveText, DialogInterface.OnClickListener positiveListener,
                                 CharSequence negativeText, DialogInterface.OnClickListener negativeListener,
                                 boolean cancelable) {
        // Only a null button text leaves out a button. An empty string still adds a blank button,
        // while an empty title is skipped.
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message).setCancelable(cancelable);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    /** The same with string resources (0: no such button). */
    public static void showAlertDialog(Context context, int titleRes, int messageRes, int positiveRes,
                                       DialogInterface.OnClickListener positiveListener, int negativeRes,
                                       DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        // A title, positive or negative id of 0 becomes null and is left out. messageRes must be a
        // real resource, because getString(0) throws Resources.NotFoundException.
        showAlert(context, titleRes == 0 ? null : context.getString(titleRes), context.getString(messageRes),
                positiveRes == 0 ? null : context.getString(positiveRes), positiveListener,
                negativeRes == 0 ? null : context.getString(negativeRes), negativeListener, cancelable);
    }

    /** "Something went wrong" (the request failed), with what to do next. */
    public static void showErrorDialog(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK, listener)
                .show();
    }

    /** A failed request: no network (code 3000), else its message (the generic one when none). */
    public static void showErrorDialog(Context context, int errorCode, String message) {
        // Code 3000 goes to showNetworkErrorDialog without a listener, so that dialog offers only
        // OK. An empty message falls back to the generic text.
        if (errorCode == 3000) {
            showNetworkErrorDialog(context, errorCode, null);
        } else if (TextUtils.isEmpty(message)) {
            showErrorDialog(context, null);
        } else {
            new AlertDialogBuilder(context)
                    .setTitle(R.string.Something_went_wrong)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, null)
                    .show();
        }
    }

    public static void showError(Context context, int errorCode, String message) {
        showErrorDialog(context, errorCode, message);
    }

    public static void showErrorAlert(Context context, int errorCode, String message) {
        showErrorDialog(context, errorCode, message);
    }

    public static void showErrorAlert(Context context, DialogInterface.OnClickListener listener) {
        showErrorDialog(context, listener);
    }

    public static void showErrorAlert(Context context) {
        showErrorDialog(context, null);
    }

    public static void showGeneralErrorAlert(Context context) {
        showErrorDialog(context, null);
    }

    public static void showGeneralError(Context context) {
        showGenericErrorDialog(context);
    }

    public static void showInviteError(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_invite)
                .setMessage(R.string.We_were_unable_to_send_this_invitation_please_try_again)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * A request failed: with no network (code 3000) the no-connection alert whose Retry runs the
     * listener; else the generic error.
     */
    public static void showNetworkErrorDialog(Context context, int errorCode, DialogInterface.OnClickListener retryListener) {
        // With code 3000 and a listener, the dialog offers Retry and Cancel. Without a listener it
        // offers only OK. For any other code the listener is attached to OK.
        if (errorCode == 3000) {
            AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setTitle(R.string.network_unavailable)
                    .setMessage(R.string.network_unavailable_message);
            if (retryListener != null) {
                builder.setPositiveButton(R.string.Retry, retryListener).setNegativeButton(R.string.Cancel, null);
            } else {
                builder.setPositiveButton(R.string.OK, null);
            }
            builder.show();
        } else {
            new AlertDialogBuilder(context)
                    .setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(R.string.OK, retryListener)
                    .show();
        }
    }

    /** The integration service (its name) could not be reached. */
    public static void showConnectionFailedAlert(Context context, String serviceName) {
        // A null or empty service name gives the generic connection-failed text. Otherwise the
        // name fills the placeholder.
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_connect)
                .setMessage(TextUtils.isEmpty(serviceName) ? context.getString(R.string.Connection_failed_msg)
                        : context.getString(R.string.Connection_to_x_failed_msg, serviceName))
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public static void showConnectionFailedAlert(Context context) {
        showConnectionFailedAlert(context, null);
    }

    public static void showEmailRequiredAlert(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_assign)
                .setMessage(R.string.An_email_address_is_required_msg)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public static void showExternalNotAllowedAlert(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_assign)
                .setMessage(R.string.External_users_not_allowed_msg)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /** The member already takes part through a team (a client group when external). */
    public static void showBoardMemberAlert(Context context, boolean isExternal, String name) {
        // isExternal is passed as the client-group flag and the role-group case is never taken.
        showIndividualMemberDialog(context, isExternal, false);
    }

    public static void showSignUpAlert(Context context) {
        showSignUpDialog(context, null);
    }

    /** The conversation could not be reactivated. */
    public static void showActivateDeniedDialog(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Reactivate_Workspace)
                .setMessage(R.string.Reactivate_denied_msg)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public static void showUserUnavailableDialog(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unavailable)
                .setMessage(R.string.User_unavailable_msg)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public static void showInternalOnlyDialog(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_reassign)
                .setMessage(R.string.Internal_users_only_msg)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * The picked member can't take the action: teams are not allowed ({@code teamBlocked}),
     * client users are not allowed ({@code clientBlocked}), the team is a client group.
     */
    public static void showAssignRestrictionDialog(Context context, boolean teamBlocked, boolean clientBlocked,
                                                   boolean isClientGroup) {
        // Both blocks together give the team-and-client text. A team block alone gives the
        // client-group or team text, depending on isClientGroup. In every other case, including
        // neither flag set, the client text is shown.
        int message;
        if (teamBlocked && clientBlocked) {
            message = R.string.Reassign_actions_alert_team_client;
        } else if (teamBlocked) {
            message = isClientGroup ? R.string.Reassign_actions_alert_client_group : R.string.Reassign_actions_alert_team;
        } else {
            message = R.string.Reassign_actions_alert_client;
        }
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_reassign)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * The picked member is in the conversation through a team (a client group for a guest): the
     * member will be added in person. Nothing to tell once every invite is resolved.
     */
    public static void showTeamInviteDialog(Context context, boolean isGuest, boolean allInvitesResolved) {
        // isGuest picks the client-group wording over the team wording, as in
        // showIndividualMemberDialog.
        if (!allInvitesResolved) {
            showIndividualMemberDialog(context, isGuest, false);
        }
    }
}
