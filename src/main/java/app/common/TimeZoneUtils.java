package app.common;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.binder.ResultCallback2;
import app.call.ui.TimeZoneInfo;

/**
 * Time zones of meetings: zone ids (IANA, e.g. "America/New_York"), the zone entries the time
 * zone picker lists (TimeZoneInfo: the zone, its name and its GMT offset), and meeting times
 * shown in the meeting's zone.
 */
public final class TimeZoneUtils {

    private TimeZoneUtils() {
    }

    /** The device's zone id. */
    public static String getDefaultZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static String getDefaultTimezoneId() {
        return getDefaultZoneId();
    }

    /** The id if it names a zone this device knows, else null. */
    public static String resolveZoneId(String zoneId) {
        if (TextUtils.isEmpty(zoneId)) {
            return null;
        }
        return Arrays.asList(TimeZone.getAvailableIDs()).contains(zoneId) ? zoneId : null;
    }

    /** The same, handed to the callback (an unknown id is an error). */
    public static void resolveZoneIdAsync(String zoneId, ResultCallback2<String> callback) {
        String resolved = resolveZoneId(zoneId);
        if (resolved != null) {
            callback.onResult(resolved);
        } else {
            callback.onError(404, "unknown time zone: " + zoneId);
        }
    }

    /** "GMT+05:30" for that zone, at the time given. */
    static String formatOffset(TimeZone zone, long time) {
        int offsetMinutes = zone.getOffset(time) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.ENGLISH, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * Completes a zone entry from its name (the zone id): its TimeZone, its GMT offset as its
     * zone id text, and its display name (the daylight-saving one while that is in force, else
     * the standard one; the system's long name when the entry has none).
     */
    public static TimeZoneInfo fillZoneInfo(TimeZoneInfo info) {
        String name = info.getName();
        TimeZone zone = TimeZone.getTimeZone(TextUtils.isEmpty(name) ? getDefaultZoneId() : name);
        long now = System.currentTimeMillis();
        boolean dst = zone.inDaylightTime(new Date(now));
        info.setTimeZone(zone);
        info.setZoneId(formatOffset(zone, now));
        String display = dst && !TextUtils.isEmpty(info.getDisplayDst()) ? info.getDisplayDst() : info.getDisplay();
        if (TextUtils.isEmpty(display)) {
            display = zone.getDisplayName(dst, TimeZone.LONG, Locale.getDefault());
        }
        info.setDisplayName(display);
        return info;
    }

    /** The entry of the zone with that id (the device's zone when the id is unknown). */
    public static TimeZoneInfo createZoneInfo(String zoneId) {
        TimeZoneInfo info = new TimeZoneInfo();
        String resolved = resolveZoneId(zoneId);
        info.setName(resolved != null ? resolved : getDefaultZoneId());
        return fillZoneInfo(info);
    }

    public static TimeZoneInfo fillZoneInfo(String zoneId) {
        return createZoneInfo(zoneId);
    }

    private static String format(Context context, long time, TimeZone zone, boolean withTime) {
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                withTime ? (DateFormat.is24HourFormat(context) ? "EEEMMMdyyyyHHmm" : "EEEMMMdyyyyhmma") : "EEEMMMdyyyy");
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(zone);
        return format.format(new Date(time));
    }

    /**
     * The date and time in the meeting's zone; when that is not the device's zone the zone's
     * offset follows ("Mon, Mar 4, 2024 9:00 AM GMT-05:00").
     */
    public static String formatDateTimeLocalized(Context context, long time, TimeZone deviceZone, TimeZone meetZone) {
        TimeZone zone = meetZone != null ? meetZone : deviceZone;
        String text = format(context, time, zone, true);
        if (deviceZone != null && zone.getOffset(time) != deviceZone.getOffset(time)) {
            text += " " + formatOffset(zone, time);
        }
        return text;
    }

    /** The date alone, in the meeting's zone. */
    public static String formatDateTime(Context context, long time, TimeZone deviceZone, TimeZone meetZone) {
        return format(context, time, meetZone != null ? meetZone : deviceZone, false);
    }

    /**
     * Whether the time falls on the same day in the old and the new zone (else the dates of a
     * repeating meeting must be worked out again).
     */
    public static boolean isSameDisplayTime(Context context, long time, TimeZone deviceZone, TimeZone oldZone, TimeZone newZone) {
        TimeZone from = oldZone != null ? oldZone : deviceZone;
        TimeZone to = newZone != null ? newZone : deviceZone;
        return format(context, time, from, false).equals(format(context, time, to, false));
    }
}
