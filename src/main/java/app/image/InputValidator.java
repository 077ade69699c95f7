/*
 * Static helpers that check and take apart user-typed text: blank tests, e-mail validation and
 * plus-tag removal, splitting of paths and addresses, byte decoding, and URL classification.
 * isSimpleUrl is the combined check. It accepts text that matches the general URL pattern only
 * when the text is not also an e-mail address, a view link or a meeting link. The view and meeting
 * patterns are rebuilt on each call around the app's configured domain, with its scheme removed by
 * getHost.
 */
package app.image;

import app.core2.ApplicationDelegate;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {
    /**
     * Accepts an optional http or https scheme, then either a dotted four-number host or a domain
     * ending in a 2–6 letter label, then an optional port of up to five digits and an optional
     * path; letters match in any case.
     */
    private static final Pattern URL_PATTERN =
            Pattern.compile("^((https|http)?://)?(([0-9]{1,3}\\.){3}[0-9]{1,3}|([0-9a-z_!~*'()-]+\\.)*([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\.[a-z]{2,6})(:[0-9]{1,5})?((/?)|(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$", Pattern.CASE_INSENSITIVE);

    /**
     * Rejects a doubled dot anywhere and a leading dot or plus; the local part must start and end
     * with a letter or digit, the domain may not start with a hyphen, and the last label needs two
     * or more letters.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^(?!.*\\.\\.)(?![.+])[A-Za-z0-9](?:[A-Za-z0-9._%+!-]*[A-Za-z0-9])?@(?!-)[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static String emptyIfBlank(String s) {
        return isBlank(s) ? "" : s;
    }

    private static String getHost() {
        ApplicationDelegate appDelegate = ApplicationDelegate.getInstance();
        String host = appDelegate.getDomain();
        // Strip the scheme
        int beginIdx = host.indexOf("://");
        if (beginIdx >= 0) {
            host = host.substring(beginIdx + 3);
        }
        return host;
    }

    public static String getUserPart(String email) {
        String user = "";
        if (!TextUtils.isEmpty(email)) {
            // Exactly one "@" is required: "a@b@c" splits into three parts and "a@" into one,
            // since split drops trailing empty strings, so both give an empty string.
            String[] values = email.split("@");
            if (values != null && values.length == 2) {
                user = values[0];
            }
        }
        return user;
    }

    public static String getLastPathSegment(String path) {
        if (path == null) {
            return null;
        }
        // With no slash the index is -1 and the whole path is returned; "a/b/" yields an empty
        // string.
        int last = lastSlashIndex(path);
        return path.substring(last + 1);
    }

    public static String decodeBytes(byte[] data, int offset, int length, String charset) {
        if (data == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        } else if (charset == null || charset.isEmpty()) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }

        try {
            return new String(data, offset, length, charset);
        } catch (UnsupportedEncodingException ignore) {
            // An unknown charset name falls back to the platform default charset instead of
            // failing.
            return new String(data, offset, length);
        }
    }

    public static int lastSlashIndex(String path) {
        if (path == null) {
            return -1;
        }
        return path.lastIndexOf("/");
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    private static boolean isViewUrl(String url) {
        String host = getHost();
        // The host text sits directly inside the expression; after it come one optional path
        // segment, then "/#view", "/#/view" or "/v", then 50 to 60 letters or digits that end the
        // string.
        String regexTemplate = "^((https|http)://)?" + host +
                "(/[a-zA-Z0-9]*)?(/#view|/#/view|/v)/[a-zA-Z0-9]{50,60}$";

        Pattern pattern = Pattern.compile(regexTemplate);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    private static boolean isMeetingUrl(String url) {
        String host = getHost();
        // Three accepted forms: the host followed only by 9 to 15 digits, a "meet" link with a
        // 23–40 character code, or any "room" path with anything after it.
        String regexTemplate1 = "^((https|http)://)?" + host + "/\\d{9,15}$";
        String regexTemplate2 = "^((https|http)://)?" + host +
                "(/[a-zA-Z0-9]*)?(/#meet|/#/meet)/[a-zA-Z0-9]{23,40}$";
        String regexTemplate3 = "^((https|http)://)?" + host +
                "(/[a-zA-Z0-9]*)?(/#room|/#/room|/room)/.*";


        Pattern pattern1 = Pattern.compile(regexTemplate1);
        Matcher matcher1 = pattern1.matcher(url);

        Pattern pattern2 = Pattern.compile(regexTemplate2);
        Matcher matcher2 = pattern2.matcher(url);

        Pattern pattern3 = Pattern.compile(regexTemplate3);
        Matcher matcher3 = pattern3.matcher(url);
        return matcher1.matches() || matcher2.matches() || matcher3.matches();
    }

    public static boolean isUrl(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        return matcher.matches();
    }

    public static boolean sameAddress(String email1, String email2) {
        String normalizedEmail1 = normalizeEmail(email1);
        String normalizedEmail2 = normalizeEmail(email2);

        if (isBlank(normalizedEmail1)) {
            return false;
        }

        return normalizedEmail1.equals(normalizedEmail2);
    }

    public static boolean isValidEmail(String email) {
        if (InputValidator.isBlank(email)) {
            return false;
        }

        Matcher matcher = EMAIL_PATTERN.matcher(email);
        return matcher.matches();
    }

    public static boolean isSimpleUrl(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        return matcher.matches() && !isValidEmail(url) && !isViewUrl(url) && !isMeetingUrl(url);
    }

    public static String normalizeEmail(String email) {
        if (!isValidEmail(email)) {
            return null;
        }

        return email.replaceAll("(^[^+@]+)\\+[^@]*(@.+$)", "$1$2");
    }
}
