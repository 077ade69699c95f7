package app.recurrence;

import java.util.Locale;

/**
 * One occurrence start of a recurring meet as the recurrence rules write it (an EXDATE value):
 * local date and time in the meet's time zone, "yyyyMMdd'T'HHmmss", month counted from 1. It is
 * what EventHandler reads back from the meet's comma-separated exclusion list.
 */
public final class RecurrenceDate {

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public RecurrenceDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d", year, month, day, hour, minute, second);
    }
}
