/*
 * Reads numeric limits and on/off flags from the user capability store (UserCapInteractorImpl),
 * checks counts, sizes, durations and file types against them, and reacts when a limit is hit by
 * showing a dialog, posting a Payload event on the default EventBus, or calling the meet listener
 * held by MeetConfigState. Reads take a scope argument: the "setting" readers always pass 1, and
 * the "config" readers here pass 0, so the same key can give two different values. A stored limit
 * of 0 is the default and turns most checks off, because they require a positive limit. Nothing is
 * cached, so every call reads the current stored values. Most public methods near the end of the
 * class only delegate to a few core checks.
 */
package app.image;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.UserCapInteractorImpl;
import app.events2.Payload;
import app.model.UserBinder;

import flow.Attachment;

import meet.config.BaseMeetEventListener;
import meet.config.MeetConfigState;
import meet.config.MeetEventListener;
import meet.config.MeetFeatureConfig;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Holds no state and has only static methods, so callers can use it from anywhere without setup.
 */
public class ErrorHandler {

    /**
     * The member limit for a conversation, read from scope 1. The default of 0 turns off all three
     * board-user checks below, because each one requires a positive limit.
     */
    public static long getBoardUsersMax() {
        return getLongSetting("board_users_max", 0L);
    }

    /**
     * The per-file size limit used by checkFileSizeLimit and isMediaDurationExceeded. With 0 there
     * is no per-file limit.
     */
    public static long getClientMaxBodySize() {
        return getLongSetting("client_max_body_size", 0L);
    }

    public static long getMeetDurationMax() {
        return getLongSetting("meet_duration_max", 0L);
    }

    /**
     * Read from scope 0. The default of true allows the feature when the key is missing, and any
     * stored value other than zero also reads as allowed.
     */
    public static boolean isMeetRecordingAllowed() {
        return getBooleanConfig(0, "allow_meet_recording", true);
    }

    public static boolean isMeetTelephonyAllowed() {
        return getBooleanConfig(0, "allow_meet_telephony", true);
    }

    public static boolean isMeetVoipAllowed() {
        return getBooleanConfig(0, "allow_meet_voip", true);
    }

    /**
     * The same key as getMeetDurationMax, but read from scope 0 instead of scope 1.
     */
    public static long getMeetDurationMaxConfig() {
        return getLongConfig(0, "meet_duration_max", 0L);
    }

    /**
     * Returns the board history limit.
     */
    public static long getBoardHistoryMax() {
        return getLongSetting("board_history_max", 0L);
    }

    public static long getSessionUsersMax() {
        // Defaults to 9999 rather than 0, so a missing key still sets a positive limit and the
        // session checks stay on.
        return getLongSetting("session_users_max", 9999L);
    }

    public static long getSessionUsersMaxConfig() {
        // The scope-0 value of the same key. The session checks switch to it while a meeting is in
        // progress or when the user is not the host.
        return getLongConfig(0, "session_users_max", 9999L);
    }

    /**
     * Builds the file types that both lists allow, for display. Null lists count as empty, and
     * when both are empty the result is an empty array.
     */
    private static String[] mergeFileTypes(List<String> dic1, List<String> dic2) {
        androidx.collection.ArraySet<String> set1 = new androidx.collection.ArraySet<>(3);
        androidx.collection.ArraySet<String> set2 = new androidx.collection.ArraySet<>(3);

        if (dic1 != null) {
            for (String type : dic1) {
                // Removes only one leading dot and lowercases with the default locale, so ".PDF"
                // and "pdf" end up as the same set entry.
                if (type.startsWith(".")) {
                    type = type.substring(1);
                    set1.add(type.toLowerCase(Locale.getDefault()));
                } else {
                    set1.add(type.toLowerCase(Locale.getDefault()));
                }
            }
        }
        if (dic2 != null) {
            for (String type : dic2) {
                if (type.startsWith(".")) {
                    type = type.substring(1);
                    set2.add(type.toLowerCase(Locale.getDefault()));
                } else {
                    set2.add(type.toLowerCase(Locale.getDefault()));
                }
            }
        }

        // An empty side puts no restriction on types, so the other list alone decides. Only when
        // both sides restrict is the intersection used, for example {pdf, doc} and {pdf, xls} give
        // {pdf}.
        if (set1.isEmpty() || set2.isEmpty()) {
            if (set1.isEmpty()) {
                return set2.toArray(new String[0]);
            } else {
                return set1.toArray(new String[0]);
            }
        }

        set1.retainAll(set2);

        return set1.toArray(new String[0]);
    }

    private static List<String> fetchStringList(String key) {
        // String lists are always read from scope 1.
        return UserCapInteractorImpl.getInstance().listKeys(1, key);
    }

    private static long getLongConfig(int caseType, String key, long defaultValue) {
        return UserCapInteractorImpl.getInstance().readSetting(caseType, key, defaultValue);
    }

    private static long getLongSetting(String key, long defaultValue) {
        return UserCapInteractorImpl.getInstance().readSetting(1, key, defaultValue);
    }

    private static boolean getBooleanConfig(int caseType, String key, boolean defaultValue) {
        // Booleans are stored as longs. The default becomes 1 or 0, and any stored value other
        // than zero reads as true.
        return UserCapInteractorImpl.getInstance().readSetting(caseType, key, defaultValue ? 1L : 0L) != 0;
    }

    private static boolean getBooleanSetting(String key, boolean defaultValue) {
        return UserCapInteractorImpl.getInstance().readSetting(1, key, defaultValue ? 1L : 0L) != 0;
    }

    public static long getUserCloudMax() {
        return getLongSetting("user_cloud_max", 0L);
    }

    public static void showMemberLimitDialog(Context context, int count, long nBinderUsersMax, int stringRes) {
        // The title is filled in with the count and the limit. When stringRes is 0 the default
        // message is used. The Dismiss button has no listener, so it only closes the dialog.
        String title = context.getResources().getString(R.string.Member_limit_reached_d_d, count, nBinderUsersMax);

        MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(context);
        builder.setTitle(title)
                .setMessage(stringRes == 0 ? R.string.Youve_already_invited_the_maximum_number_of_members_to_this_conversation : stringRes)
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    public static void showMaxParticipantsDialog(Context context) {
        MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(context);
        builder.setMessage(R.string.Maximum_participants_reached_please_try_removing_some_and_trying_again)
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    public static boolean handleLimitError(int errorCode) {
        // Only codes 413 and 120 count as handled. The board limit itself is passed as the count,
        // so with a positive limit L the test L > L - 1 holds and onSessionEnded fires. The return
        // value only says whether the code matched.
        boolean handled = errorCode == 413 || errorCode == 120;
        if (handled) {
            checkBoardUsersLimit(getBoardUsersMax());
        }
        return handled;
    }

    /**
     * Check board users limit and notify the meet listener if at maximum allowed.
     *
     * @param count
     * @return true if max users limit reached
     */
    public static boolean checkBoardUsersLimit(long count) {
        boolean exceed = false;
        long nBinderUsersMax = getBoardUsersMax();

        // count > max - 1 is the same as count >= max: with a limit of 50, a count of 50 ends the
        // session and 49 does not. Nothing happens when no listener is registered.
        if (nBinderUsersMax > 0 && count > nBinderUsersMax - 1) {
            exceed = true;
            if (MeetConfigState.getListener() != null) {
                MeetConfigState.getListener().onSessionEnded();
            }
        }

        return exceed;
    }


    /**
     * Check if the attendeeCount exceed the limit of Board users.
     *
     * @param context
     * @param attendeeCount current attendee size
     * @param stringRes     the string res for dialog
     * @return True if the attendeeCount reached the limit.
     */
    public static boolean checkBoardUsersNumLimit(Context context, int attendeeCount, int stringRes) {
        boolean exceed = false;
        long nBinderUsersMax = getBoardUsersMax();
        Log.d("UserCapUtil", "checkBoardUsersNumLimitation: attendeeCount={}, nBinderUsersMax={}", attendeeCount, nBinderUsersMax);

        // This test is strict. With a limit of 50, 50 attendees pass and 51 show the dialog,
        // unlike checkBoardUsersLimitWithMode, which already triggers at 50.
        if (nBinderUsersMax > 0 && attendeeCount > nBinderUsersMax) {
            exceed = true;
            showMemberLimitDialog(context, attendeeCount, nBinderUsersMax, stringRes);
        }

        return exceed;
    }

    public static boolean checkBoardUsersLimitDefault(Context context, int attendeeCount) {
        // A stringRes of 0 makes showMemberLimitDialog use its default message.
        return checkBoardUsersLimitWithMode(context, attendeeCount, 0);
    }

    public static boolean checkBoardUsersLimitWithMode(Context context, int attendeeCount, int stringRes) {
        boolean exceed = false;
        long nBinderUsersMax = getBoardUsersMax();

        // With a limit of 50, an attendee count of 50 already counts as exceeded and shows the
        // dialog.
        if (nBinderUsersMax > 0 && attendeeCount >= nBinderUsersMax) {
            exceed = true;
            showMemberLimitDialog(context, attendeeCount, nBinderUsersMax, stringRes);
        }

        return exceed;
    }

    /**
     * Check if the attachment size exceeds the client max body size.
     *
     * @return True if the attachment size exceeds the allowed max size.
     */
    public static boolean isMediaDurationExceeded(Attachment media) {
        // A null attachment is never over the limit.
        if (media == null) {
            return false;
        }

        long clientMaxSize = getClientMaxBodySize();
        // Compares the attachment's size with the per-file size limit. No warning or event is
        // raised here, unlike checkFileSizeLimit.
        return clientMaxSize > 0 && media.getSize() > clientMaxSize;
    }

    public static boolean checkFileSizeLimit(long fileSize) {
        // Zero or negative sizes are never over the limit, and no warning is shown for them.
        if (fileSize <= 0) {
            return false;
        }
        long clientMaxSize = getClientMaxBodySize();
        long cloudMaxSize = getUserCloudMax();
        // The per-file limit is checked first, so a file that breaks both limits gets only the
        // first warning and the 190 event. Example: per-file limit 10, cloud limit 5, size 7 gives
        // the cloud warning and the 191 event.
        if (clientMaxSize > 0 && fileSize > clientMaxSize) {
            ApplicationDelegate.getInstance().showFileSizeWarning(clientMaxSize);
            Payload payload = new Payload(190);
            EventBus.getDefault().post(payload);
            return true;
        } else if (cloudMaxSize > 0 && fileSize > cloudMaxSize) {
            ApplicationDelegate.getInstance().showUploadLimitWarning(cloudMaxSize);
            Payload payload = new Payload(191);
            EventBus.getDefault().post(payload);
            return true;
        }
        return false;
    }

    public static boolean checkFileNameLimit(String fullName) {
        if (InputValidator.isBlank(fullName)) {
            return false;
        }
        // The size is read from the file name as an int and then widened to long.
        int fileSize = FileUtils2.getFileSize(fullName);
        return checkFileSizeLimit(fileSize);
    }

    /**
     * Check if the length of all the files exceeds the max cloud of current company.
     *
     * @return true if exceed limit.
     */
    public static boolean checkFilesTotalLimit(List<String> fullNames) {
        // A null list is never over. An empty list totals 0 and passes.
        if (fullNames == null) {
            return false;
        }

        long length = 0;
        for (String fullName : fullNames) {
            // Each file is first checked on its own, which may already show a warning and post an
            // event. The loop stops at the first file that fails, without adding up the rest.
            if (checkFileNameLimit(fullName)) {
                return true;
            }

            // Reads each file's size a second time to build the total for the cloud check.
            length += FileUtils2.getFileSize(fullName);
        }

        // check the total against the cloud limit
        if (getUserCloudMax() != 0 && length >= getUserCloudMax()) {
            // A total at or above the cloud limit posts 191 but shows no warning. Example: limit
            // 100 with files of 60 and 40 gives 100, which counts as exceeded.
            Payload payload = new Payload(191);
            EventBus.getDefault().post(payload);
            return true;
        }

        return false;
    }

    /**
     * Check if the attachment length exceed the limit of the file size.
     *
     * @return True if the media size exceed allowed max size.
     */
    public static boolean checkFileLimit(Attachment attachment) {
        // A null attachment is never over the limit.
        if (attachment == null) {
            return false;
        }

        return checkFileSizeLimit(attachment.getSize());
    }

    public static boolean isFileTypeAllowed(String fileType) {
        // A missing type is accepted.
        if (TextUtils.isEmpty(fileType)) {
            return true;
        }
        // Lowercases and adds a leading dot, so "PDF" becomes ".pdf". The server list is compared
        // as it is, so a match needs an entry written exactly as ".pdf".
        fileType = fileType.toLowerCase();
        if (!fileType.startsWith(".")) {
            fileType = "." + fileType;
        }

        List<String> clientFileTypes = getClientAllowedFileTypes();
        // An empty server list allows every type.
        return TextUtils.isEmpty(fileType) || clientFileTypes.isEmpty() || clientFileTypes.contains(fileType);
    }

    public static boolean checkFilesCloudLimit(List<Attachment> attachments) {
        // A null list is never over the limit.
        if (attachments == null) {
            return false;
        }

        long length = 0;
        for (Attachment attachment : attachments) {
            // The first attachment that breaks a single-file limit stops the loop, after
            // checkFileSizeLimit has already warned and posted its event.
            if (checkFileLimit(attachment)) {
                return true;
            }

            length += attachment.getSize();
        }

        // With no cloud limit set, only the single-file checks above apply.
        if (getUserCloudMax() == 0) {
            return false;
        }

        // check the total against the cloud limit
        if (length >= getUserCloudMax()) {
            // The total is checked with >=, just as in checkFilesTotalLimit. No warning is shown,
            // and only event 191 is posted.
            Payload payload = new Payload(191);
            EventBus.getDefault().post(payload);
            return true;
        }

        return false;
    }

    public static boolean areFileTypesAllowed(List<String> types) {
        // A null or empty list is allowed. Otherwise the first type that is not allowed makes the
        // result false.
        if (types == null || types.isEmpty()) {
            return true;
        }

        for (String type : types) {
            if (!isFileTypeAllowed(type)) {
                return false;
            }
        }

        return true;
    }

    public static boolean handleMeetLimitError(String message, int errorCode) {
        // Handles codes 413 and 130. A host uses the scope-1 limit and the session check with
        // notification, while others use the scope-0 limit and checkMeetUsersLimit with the
        // message. The limit value is passed as the count argument.
        boolean handled = errorCode == 413 || errorCode == 130;

        if (!handled) {
            return false;
        }

        long count = ErrorHandler.getSessionUsersMax();
        if (!LiveMeetManager.getInstance().isHost()) {
            count = ErrorHandler.getSessionUsersMaxConfig();
        }

        if (LiveMeetManager.getInstance().isHost()) {
            checkSessionUsersLimit(true, count);
        } else {
            checkMeetUsersLimit(message, count);
        }

        return true;
    }

    public static boolean handleSessionLimitError(int errorCode) {
        // Handles codes 120 and 130. The scope-0 limit is used only while a meeting runs and the
        // user is not the host.
        boolean handled = errorCode == 120 || errorCode == 130;

        if (!handled) {
            return false;
        }

        long count = ErrorHandler.getSessionUsersMax();
        if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().isHost()) {
            count = ErrorHandler.getSessionUsersMaxConfig();
        }
        checkSessionUsersLimit(true, count);

        return true;
    }

    public static boolean checkMeetDurationLimit(long elapsed) {
        long max = getMeetDurationMax();
        // The overrun is strict: with a limit of 3600, an elapsed value of 3600 passes and 3601
        // fails. The return value is true even when no listener is notified.
        if (max > 0 && elapsed > max) {
            if (MeetConfigState.getListener() != null) {
                MeetEventListener listener = MeetConfigState.getListener();
                // onTick is called only on a BaseMeetEventListener. Any other kind of listener
                // gets no call.
                if (listener instanceof BaseMeetEventListener) {
                    ((BaseMeetEventListener) listener).onTick(max);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Check if people count in meeting exceeds session allowed.
     *
     * @param needNotify true to notify the meet listener
     * @param count      the size of people in meeting
     * @return true if exceeds allowed session
     */
    public static boolean checkSessionUsersLimitAlt(boolean needNotify, long count) {
        boolean exceed = false;
        long max = getSessionUsersMaxConfig();
        // This variant always uses the scope-0 limit and triggers one person early: with a limit
        // of 10, a count of 9 already counts as exceeded.
        if (max > 0 && count >= max - 1) {
            exceed = true;
            if (needNotify && MeetConfigState.getListener() != null) {
                // Reports the limit and count + 1, so a count of 9 is reported as 10.
                MeetConfigState.getListener().onProgress(max, count + 1);
            }
        }

        return exceed;
    }

    /**
     * Check if people count in meeting exceeds session allowed.
     *
     * @param needNotify true to notify the meet listener
     * @param count      the size of people in meeting
     * @return true if exceeds allowed session
     */
    public static boolean checkSessionUsersLimit(boolean needNotify, long count) {
        boolean exceed = false;
        long nBinderUsersMax = getSessionUsersMax();
        // While a meeting is in progress, the scope-0 limit replaces the scope-1 one.
        if (LiveMeetManager.isMeetInProgress()) {
            nBinderUsersMax = getSessionUsersMaxConfig();
        }

        // With a limit of 10, a count of 10 counts as exceeded and 9 does not. When notified, the
        // listener gets onProgress(10, 11).
        if (nBinderUsersMax > 0 && count > nBinderUsersMax - 1) {
            exceed = true;
            if (needNotify && MeetConfigState.getListener() != null) {
                MeetConfigState.getListener().onProgress(nBinderUsersMax, count + 1);
            }
        }

        return exceed;
    }

    /**
     * Check if people count in meeting exceeds session allowed.
     *
     * @param needNotify true to notify the meet listener
     * @param count      the size of people in meeting
     * @return true if exceeds allowed session
     */
    public static boolean checkSessionUsersLimitInclusive(boolean needNotify, long count) {
        boolean exceed = false;
        long nBinderUsersMax = getSessionUsersMax();
        if (LiveMeetManager.isMeetInProgress()) {
            nBinderUsersMax = getSessionUsersMaxConfig();
        }

        // Uses >= limit - 1, so it triggers one earlier than checkSessionUsersLimit: with a limit
        // of 10, a count of 9 already counts as exceeded.
        if (nBinderUsersMax > 0 && count >= nBinderUsersMax - 1) {
            exceed = true;
            if (needNotify && MeetConfigState.getListener() != null) {
                MeetConfigState.getListener().onProgress(nBinderUsersMax, count + 1);
            }
        }

        return exceed;
    }

    /**
     * Check if people count in meeting exceeds session allowed.
     *
     * @param message  the message passed to the meet listener
     * @param attCount the size of people in meeting
     * @return true if exceeds allowed session
     */
    public static boolean checkMeetUsersLimit(String message, long attCount) {
        boolean exceed = false;
        long nBinderUsersMax = getSessionUsersMax();
        // Unlike the session checks, the choice of limit depends on host status, not on whether a
        // meeting is in progress.
        if (!LiveMeetManager.getInstance().isHost()) {
            nBinderUsersMax = getSessionUsersMaxConfig();
        }

        if (nBinderUsersMax > 0 && attCount > nBinderUsersMax - 1) {
            exceed = true;
            MeetEventListener listener = MeetConfigState.getListener();
            if (listener != null) {
                // A host gets onProgress. A non-host gets onMessage with the caller's text when
                // the listener is a BaseMeetEventListener, and onProgress otherwise.
                if (LiveMeetManager.getInstance().isHost()) {
                    listener.onProgress(nBinderUsersMax, attCount + 1);
                } else {
                    if (listener instanceof BaseMeetEventListener) {
                        ((BaseMeetEventListener) listener).onMessage(message, nBinderUsersMax);
                    } else {
                        listener.onProgress(nBinderUsersMax, attCount + 1);
                    }
                }
            }
        }

        return exceed;
    }

    public static boolean isMeetRecordingSetting() {
        // The scope-1 versions of the isMeet*Allowed flags, with the same keys and defaults.
        return getBooleanSetting("allow_meet_recording", true);
    }

    public static boolean isMeetTelephonySetting() {
        return getBooleanSetting("allow_meet_telephony", true);
    }

    public static boolean isMeetVoipSetting() {
        return getBooleanSetting("allow_meet_voip", true);
    }

    public static List<String> getClientAllowedFileTypes() {
        return fetchStringList("client_allowed_file_types");
    }

    public static String getAllowedFileTypesText() {
        StringBuilder sb = new StringBuilder();
        List<String> mpcAllowedTypes = MeetFeatureConfig.getConfig().getAllowedTypes();
        List<String> serverAllowedTypes = getClientAllowedFileTypes();
        // Example: a feature list ["pdf", "doc"] and a server list [".PDF"] give "PDF". The text
        // is empty when neither list has entries.
        String[] types = mergeFileTypes(mpcAllowedTypes, serverAllowedTypes);
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            // Uppercases each type and puts ", " only between entries, never after the last one.
            sb.append(type.toUpperCase(Locale.getDefault()));
            if (i != types.length - 1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    public static long getHistoryElapsedTime() {
        long elapsed = System.currentTimeMillis();
        UserBinder binder = ApplicationDelegate.getInstance().getCurrentBinder();
        if (binder != null) {
            long updated = binder.getUpdatedTime();
            // Starts from the current time in milliseconds and uses the binder's update time
            // instead only when it is later.
            elapsed = updated >= elapsed ? updated : elapsed;
        }

        long max = getBoardHistoryMax();
        // A history limit of 0 means nothing is hidden, so 0 is returned.
        if (max == 0) {
            return 0;
        }
        // Example: with elapsed 1,000,000 and a limit of 600,000 the cutoff is 400,000. When the
        // limit is larger than elapsed, the result is 0.
        return elapsed >= max ? elapsed - max : 0;
    }

    /** A meeting of that length (ms) is longer than the org allows. */
    public static boolean isInvalidDuration(long duration) {
        long max = getMeetDurationMax();
        // The limit is read from scope 1, and 0 means no limit.
        return max > 0 && duration > max;
    }

    public static boolean handleMeetingDurationExceedsLimit(long duration) {
        // Only reports the result. Unlike checkMeetDurationLimit, it never notifies the listener.
        return isInvalidDuration(duration);
    }

    /** The meeting's participant limit. */
    public static long getLimit() {
        // This and the two methods below all return the scope-1 session limit, even while a
        // meeting runs.
        return getSessionUsersMax();
    }

    public static long maxQueryCount() {
        return getSessionUsersMax();
    }

    public static long getMaxMeetParticipants() {
        return getSessionUsersMax();
    }

    public static boolean exceedsLimit(boolean needNotify, long count) {
        // Notifies the listener only when needNotify is true. The two aliases below behave the
        // same.
        return checkSessionUsersLimit(needNotify, count);
    }

    public static boolean exceedsMemberLimit(boolean needNotify, long count) {
        return checkSessionUsersLimit(needNotify, count);
    }

    public static boolean isLimitReached(boolean needNotify, long count) {
        return checkSessionUsersLimit(needNotify, count);
    }

    /** The meeting reached a session limit (codes 120/130): the participants alert. */
    public static void handleQuotaError(Context context) {
        // Shows the dialog only. No error code is checked here.
        showMaxParticipantsDialog(context);
    }

    public static boolean handleError(int errorCode) {
        return handleSessionLimitError(errorCode);
    }

    public static boolean handleSessionError(String message, int errorCode) {
        return handleMeetLimitError(message, errorCode);
    }

    /** The conversation member limit, and its checks (they alert when reached). */
    public static long getMaxMembers() {
        return getBoardUsersMax();
    }

    public static boolean isOverMemberLimit(Context context, int count) {
        // Uses the >= board rule with the default message. checkLimitExceeded behaves the same.
        return checkBoardUsersLimitDefault(context, count);
    }

    public static boolean checkLimitExceeded(Context context, int count) {
        return checkBoardUsersLimitDefault(context, count);
    }

    public static boolean exceedsRecipientLimit(Context context, int count) {
        // Uses the strict > board rule, so it triggers one member later than isOverMemberLimit.
        return checkBoardUsersNumLimit(context, count, 0);
    }

    public static boolean isMembersLimitReached(Context context, int count, int stringRes) {
        return checkBoardUsersLimitWithMode(context, count, stringRes);
    }

    public static void showMaxMembersAlert(Context context, int count, long max, int stringRes) {
        showMemberLimitDialog(context, count, max, stringRes);
    }

    public static void showBoardUsersLimitDialog(Context context, int count, long max, int stringRes) {
        showMemberLimitDialog(context, count, max, stringRes);
    }

    /** The member limit was hit on the server (error 312). */
    public static void showLimitError(Context context) {
        long max = getBoardUsersMax();
        // Shows the dialog with the limit as both the count and the maximum. The cast keeps only
        // the low 32 bits of a limit above the int range.
        showMemberLimitDialog(context, (int) max, max, 0);
    }

    public static void showError(Context context) {
        // Passes no message, leaving the content of the dialog to AndroidUtils.
        com.belrazo.binder.ui.util.AndroidUtils.showErrorDialog(context, null);
    }

    public static void showErrorDialog(Context context) {
        showError(context);
    }

    public static void showErrorAlert(Context context) {
        showError(context);
    }

    /** File limits: the size of one file, of the org's storage, the allowed types. */
    public static long getSizeLimit() {
        // Like getFileSizeLimit, this returns the per-file limit. The org and upload limits below
        // return the cloud limit.
        return getClientMaxBodySize();
    }

    public static long getFileSizeLimit() {
        return getClientMaxBodySize();
    }

    public static long getOrgFileSizeLimit() {
        return getUserCloudMax();
    }

    public static long getUploadLimit() {
        return getUserCloudMax();
    }

    public static String getAllowedFileTypes() {
        return getAllowedFileTypesText();
    }

    public static boolean isSizeExceeded(long size) {
        // Like every alias of checkFileSizeLimit, this may show a warning and post an event while
        // answering.
        return checkFileSizeLimit(size);
    }

    public static boolean isSizeInvalid(long size) {
        return checkFileSizeLimit(size);
    }

    public static boolean isSkipped(String path) {
        // A blank path returns false. Otherwise it checks the file's size, not its type.
        return checkFileNameLimit(path);
    }

    public static boolean isPathInvalid(String path) {
        return checkFileNameLimit(path);
    }

    public static boolean isPathsExceeded(List<String> paths) {
        // The type check is not part of this method. It only delegates to checkFilesTotalLimit,
        // which may warn and post events.
        return checkFilesTotalLimit(paths);
    }

    public static boolean isFilesExceeded(List<Attachment> attachments) {
        return checkFilesCloudLimit(attachments);
    }

    public static boolean isFilesTooLarge(List<Attachment> attachments) {
        return checkFilesCloudLimit(attachments);
    }

    /** The extensions ("pdf") are all of types the org allows. */
    public static boolean areTypesAllowed(List<String> extensions) {
        return areFileTypesAllowed(extensions);
    }

    public static boolean areExtensionsSupported(List<String> extensions) {
        return areFileTypesAllowed(extensions);
    }

    /** The files (names or paths) are all of types the org allows. */
    public static boolean isFileTypesSupported(List<String> fileNames) {
        if (fileNames == null) {
            // A null list is allowed. Each name goes through isTypeAllowed, and the first type
            // that is not allowed stops the loop.
            return true;
        }
        for (String name : fileNames) {
            if (!isTypeAllowed(name)) {
                return false;
            }
        }
        return true;
    }

    public static boolean arePathsValid(List<String> paths) {
        return isFileTypesSupported(paths);
    }

    /** The file (a name or path) is of a type the org allows. */
    public static boolean isTypeAllowed(String fileName) {
        // Takes the extension from the name and checks it with isFileTypeAllowed, so a name
        // without an extension is accepted.
        return isFileTypeAllowed(BitmapUtil.getExtension(fileName));
    }

    public static boolean isNameValid(String fileName) {
        return isTypeAllowed(fileName);
    }

    public static boolean isEmptyList(List<?> list) {
        // Both this and isListEmpty treat null the same as an empty list.
        return list == null || list.isEmpty();
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** History limit: messages older than this time are hidden (0: none are). */
    public static long getCutoffTime() {
        // Returns 0 when there is no history limit. Otherwise it returns the cutoff worked out by
        // getHistoryElapsedTime.
        return getHistoryElapsedTime();
    }

    /** The history window, in seconds. */
    public static long getSecondsToEnable() {
        // Integer division drops the remainder, so 90,500 gives 90.
        return getBoardHistoryMax() / 1000;
    }

    /** The org's package: meeting telephony, VoIP and recording, and whether the meeting settings allow them. */
    public static boolean hasTelephonyPackage() {
        // The has*Package methods read scope 0, and the has*PackageInMeet methods read the same
        // keys from scope 1.
        return isMeetTelephonyAllowed();
    }

    public static boolean hasTelephonyPackageInMeet() {
        return isMeetTelephonySetting();
    }

    public static boolean hasVoipPackage() {
        return isMeetVoipAllowed();
    }

    public static boolean hasVoipPackageInMeet() {
        return isMeetVoipSetting();
    }

    public static boolean hasRecordingPackage() {
        return isMeetRecordingAllowed();
    }

    public static boolean hasRecordingPackageInMeet() {
        return isMeetRecordingSetting();
    }
}
