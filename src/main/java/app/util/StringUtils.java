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
}
