package app.common;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;

import java.util.concurrent.TimeUnit;

import app.update.TracerManager;
import app.image.DateFormatUtils;

/**
 * Texts and colours of a user's presence (PresenceInteractor.PresenceData): status 100 available,
 * 200 busy, 300 away (invisible when the user sets it), 400 out of office; and the "last active"
 * time of a scheduled status, with when that text next changes.
 */
public final class DateUtils2 {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long WEEK = TimeUnit.DAYS.toMillis(7);

    private DateUtils2() {
    }

    /**
     * The text of the status. {@code type} is the kind the status message carries; every kind
     * of a status reads the same.
     */
    public static int getStatusTextRes(int status, String type) {
        switch (status) {
            case 100:
                return R.string.Presence_Available;
            case 200:
                return R.string.Presence_Busy;
            case 400:
                return R.string.Presence_OOO;
            default:
                return R.string.Away;
        }
    }

    public static String getStatusText(int status, String type) {
        return TracerManager.getContext().getString(getStatusTextRes(status, type));
    }

    public static int getStatusColor(Context context, int status) {
        int color;
        switch (status) {
            case 100:
                color = R.color.presence_available;
                break;
            case 200:
                color = R.color.presence_busy;
                break;
            case 400:
                color = R.color.presence_out_of_office;
                break;
            default:
                color = R.color.presence_away;
                break;
        }
        return ContextCompat.getColor(context, color);
    }

    /**
     * "Last active 5m ago" (minutes, hours, days, then weeks); a time in the future or within the
     * last minute reads as 1m.
     */
    public static String formatAccessedTime(long accessedTime) {
        Context context = TracerManager.getContext();
        long span = Math.max(MINUTE, System.currentTimeMillis() - accessedTime);
        if (span < HOUR) {
            return context.getString(R.string.Last_active_xm_ago, span / MINUTE);
        } else if (span < DAY) {
            return context.getString(R.string.Last_active_xh_ago, span / HOUR);
        } else if (span < WEEK) {
            return context.getString(R.string.Last_active_xd_ago, span / DAY);
        }
        return context.getString(R.string.Last_active_xw_ago, span / WEEK);
    }

    public static String getScheduleText(long accessedTime) {
        return formatAccessedTime(accessedTime);
    }

    /**
     * How long until the "last active" text of that time changes (the next whole minute, hour,
     * day or week of the span), in milliseconds.
     */
    public static long getRefreshDelay(long accessedTime) {
        long span = Math.max(0, System.currentTimeMillis() - accessedTime);
        long unit = span < HOUR ? MINUTE : span < DAY ? HOUR : span < WEEK ? DAY : WEEK;
        return unit - span % unit;
    }

    public static String formatDate(long time) {
        return DateFormatUtils.formatDateOnly(time);
    }

    public static String formatDateTime(long time) {
        return DateFormatUtils.formatDateTime(time);
    }

    public static String formatTime(long time) {
        return DateFormatUtils.formatTime(time);
    }
}
