package app.image;

import android.net.Uri;

import java.net.URL;

/**
 * URL Util
 */

public class UrlUtil {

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
