package app.image;

import android.net.Uri;

import java.net.URL;

/**
 * URL Util
 */

public class UrlUtil {

    /**
     * The file name a URL points at: its last path segment, without the query ("" when none).
     * "https://h/a/report.pdf?x=1" gives "report.pdf".
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? "" : segment;
    }

    /**
     * A null URL gives null instead of an exception.
     */
    public static Uri toUri(URL url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url.toString());
    }
}
