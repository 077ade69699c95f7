package app.image;

import android.content.Context;

import java.util.List;

import flow.Attachment;

/**
 * The org's limits (ErrorHandler's capability checks) under the names the invite, service-request
 * and meeting screens call them by.
 */
public class VideoLimit extends ErrorHandler {

    /** More meeting participants than the org allows (count > max - 1); needNotify tells the meet listener. */
    public static boolean isNewUserLimitExceeded(boolean needNotify, int count) {
        return checkSessionUsersLimit(needNotify, count);
    }

    /** The meeting participant limit is reached (count >= max - 1). */
    public static boolean isNewUserLimitReached(boolean needNotify, int count) {
        return checkSessionUsersLimitInclusive(needNotify, count);
    }

    /** A binder of that many members reaches the org's member limit (the limit dialog is shown). */
    public static boolean isOverLimit(Context context, int memberCount) {
        return checkBoardUsersLimitDefault(context, memberCount);
    }

    /** The attachments break a file size or the cloud storage limit. */
    public static boolean isOverLimit(List<Attachment> attachments) {
        return checkFilesCloudLimit(attachments);
    }

    /** A meeting of that length (ms) is longer than the org allows. */
    public static boolean exceedsLimit(long durationMs) {
        return isInvalidDuration(durationMs);
    }

    /** The binder member limit (0 = none). */
    public static long getMaxMembers() {
        return getBoardUsersMax();
    }
}
