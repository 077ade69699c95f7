/*
 * Static helpers for message feeds: the preview permission rule, display names with fallbacks that
 * never return null, and flag and age checks that accept a null feed.
 */
package app.image;

import android.text.TextUtils;

import app.binder.SessionManager;

import app.model.Feed;

public class FileUtils {

    public static boolean canPreviewFile(Feed item) {
        // Same rule as ContentPermissions.canOpenFile: a preview must exist, and then the creator
        // or an admin may see it.
        if (item == null || ByteStrings.isBlank(item.getPreviewJson())) {
            return false;
        }
        if (item.getCreator().isMyself()) {
            return true;
        }
        return SessionManager.getInstance().getPermissions().isAdmin();
    }

    public static String getDisplayName(Feed item) {
        String displayName = "";
        // Title first, then name; if both are empty, the result is "" and never null.
        if (!TextUtils.isEmpty(item.getTitle())) {
            displayName = item.getTitle();
        } else {
            displayName = item.getName();
        }
        return TextUtils.isEmpty(displayName) ? "" : displayName;
    }

    public static String getAlternateName(Feed item) {
        // Reverse order of getDisplayName: the name first, then the title.
        String displayName = item.getName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = item.getTitle();
        }
        return TextUtils.isEmpty(displayName) ? "" : displayName;
    }

    /**
     * A restricted comment: its long-press menu offers no Copy and no Edit. A null feed is not
     * read-only.
     */
    public static boolean isReadOnly(Feed feed) {
        return feed != null && feed.isRestricted();
    }

    public static boolean isStarred(Feed file) {
        return null != file && file.isFavorite();
    }

    public static boolean isRecent(Feed feed, long sinceMs) {
        if (null == feed) {
            return false;
        }
        // Uses the server's time, not the device clock.
        long ts_now = SessionManager.getInstance().getPermissions().getServerTime();
        // -1 means no limit. The gap is absolute, so a creation time in the future also counts:
        // now 10000, created 7000 and sinceMs 5000 give 3000 ≤ 5000, so true.
        return sinceMs == -1 || ((Math.abs(ts_now - feed.getCreatedTime())) <= sinceMs);
    }
}
