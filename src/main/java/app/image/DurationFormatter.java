package app.image;

import android.content.Context;

import com.belrazo.mepsdk.R;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Turns a duration in milliseconds into text: by a pattern ("m:ss", "mm:ss", "s": the patterns
 * of commons-lang's DurationFormatUtils) for timers, or in words ("1 hour 30 minutes") for
 * meeting lengths.
 */
public final class DurationFormatter {

    private DurationFormatter() {
    }

    /** The duration by the pattern; a negative duration counts as 0. */
    public static String format(long millis, String pattern) {
        return DurationFormatUtils.formatDuration(Math.max(0L, millis), pattern);
    }

    /** The duration in hours and minutes, e.g. "1 hour 30 minutes", "45 minutes". */
    public static String formatDuration(Context context, long millis) {
        long minutes = Math.max(0L, millis) / 60000L;
        long hours = minutes / 60;
        minutes %= 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(context.getString(hours == 1 ? R.string.x_hour : R.string.x_hours, String.valueOf(hours)));
        }
        if (minutes > 0 || hours == 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(context.getString(R.string.x_minutes, String.valueOf(minutes)));
        }
        return text.toString();
    }
}
