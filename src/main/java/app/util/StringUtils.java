package app.util;

public class StringUtils
{
    /**
     * True for null or zero length; whitespace counts as non-empty.
     */
    public static boolean isNullOrEmpty(String value)
    {
        return value == null ? true : value.isEmpty();
    }

    public static boolean isEmpty(CharSequence value)
    {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value)
    {
        return !isEmpty(value);
    }

    /**
     * Null-safe: two nulls are equal, null and a text are not.
     */
    public static boolean equals(CharSequence a, CharSequence b)
    {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        return a.toString().contentEquals(b);
    }

    public static String nullToEmpty(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Case-insensitive search: false when either is null.
     */
    public static boolean contains(String text, String query)
    {
        if (text == null || query == null) {
            return false;
        }
        return text.toLowerCase(java.util.Locale.getDefault()).contains(query.toLowerCase(java.util.Locale.getDefault()));
    }

    /**
     * The value is the tag (both non-null and equal).
     */
    public static boolean isMatch(String value, String tag)
    {
        return value != null && value.equals(tag);
    }
}
