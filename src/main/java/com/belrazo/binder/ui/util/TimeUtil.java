package com.belrazo.binder.ui.util;

import java.util.Date;

/**
 * Meeting time comparisons: the pickers set minutes while the server keeps milliseconds, so two
 * times are the same when they fall in the same minute.
 */
public final class TimeUtil {
    private static final long MINUTE = 60 * 1000L;

    private TimeUtil() {
    }

    public static boolean isSameTime(long t1, long t2) {
        return Math.floorDiv(t1, MINUTE) == Math.floorDiv(t2, MINUTE);
    }

    /** Null-safe: two nulls are the same, a null and a date are not. */
    public static boolean isSameTime(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return d1 == d2;
        }
        return isSameTime(d1.getTime(), d2.getTime());
    }
}
