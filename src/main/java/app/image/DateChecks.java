package app.image;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File-type checks of the file lists and feeds: a name's extension, whether the viewer shows
 * that type, and a MIME type in its plain form.
 */
public final class DateChecks {

    /**
     * Types the page viewer converts and shows: documents, spreadsheets, slides, images, audio
     * and video (those the file list has icons for, archives excepted).
     */
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "pages", "txt", "rtf", "xls", "xlsx", "numbers", "csv",
            "ppt", "pptx", "key", "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic",
            "mp3", "wav", "wma", "ogg", "flac", "ape", "midi", "ra", "ram",
            "mp4", "mov", "m4v", "3gp", "avi", "mkv", "flv", "f4v", "wmv", "asf", "mpeg", "mpg", "rmvb", "navi"));

    private DateChecks() {
    }

    /** The text after the last '.', "" when there is none. */
    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 || dot == fileName.length() - 1 ? "" : fileName.substring(dot + 1);
    }

    public static String getSuffix(String fileName) {
        return getExtension(fileName);
    }

    /** The viewer shows files of this (lower-case) extension. */
    public static boolean isSupported(String extension) {
        return extension != null && SUPPORTED.contains(extension.toLowerCase(Locale.US));
    }

    public static boolean isSupportedSuffix(String extension) {
        return isSupported(extension);
    }

    /**
     * An expiration value (ms since the epoch, as text): the time, 0 when there is none, -1 when
     * it is not a time.
     */
    public static long parse(String expiration) {
        if (TextUtils.isEmpty(expiration)) {
            return 0;
        }
        try {
            return Long.parseLong(expiration.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Not expired: no expiration (0) or one still ahead. */
    public static boolean isActive(long expiration) {
        return expiration == 0 || expiration > System.currentTimeMillis();
    }

    /** The expiration is not settled yet: a value that is not a time (e.g. "pending"). */
    public static boolean isPending(String expiration) {
        return parse(expiration) < 0;
    }

    /** "Image/GIF; charset=x" gives "image/gif". */
    public static String getMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int semicolon = mimeType.indexOf(';');
        String type = semicolon < 0 ? mimeType : mimeType.substring(0, semicolon);
        return type.trim().toLowerCase(Locale.US);
    }
}
