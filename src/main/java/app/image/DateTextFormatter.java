package app.image;

/**
 * DateFormatUtils under the name some screens use: every format and day check of DateFormatUtils
 * is reachable through this class.
 */
public final class DateTextFormatter extends DateFormatUtils {

    private DateTextFormatter() {
    }
}
