package app.recurrence;

import android.text.TextUtils;

import com.belrazo.util.Log;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import meet.lookup.MeetSegmentSource;

/**
 * The occurrences of a repeating meeting: the start times its recurrence rule (RFC 5545 RRULE,
 * e.g. "FREQ=WEEKLY;BYDAY=MO,WE") gives from the series' first start, in the meeting's time zone,
 * that fall within a window, less the excluded dates (EXDATE values, comma separated). The SDK's
 * core asks the same through {@link MeetSegmentSource#computeSegments}.
 */
public class EventHandler implements MeetSegmentSource {

    private static final String TAG = "EventHandler";

    /** No series is expanded past this many occurrences. */
    private static final int MAX_OCCURRENCES = 5000;

    /**
     * The occurrence starts within [from, to].
     *
     * @param timeZone     the meeting's zone id (the device's zone when empty)
     * @param rrule        the rule, with or without its "RRULE:" prefix
     * @param exdate       excluded occurrence starts (EXDATE values), or null
     * @param start        the first start of the series
     * @param includeStart whether the series' first start counts even when it lies before the
     *                     window (the meeting still running)
     * @return the starts in ascending order (empty without a valid rule)
     */
    public long[] getOccurrences(String timeZone, String rrule, String exdate, long start, long from, long to,
                                 boolean includeStart) {
        if (TextUtils.isEmpty(rrule)) {
            return new long[0];
        }
        TimeZone zone = TextUtils.isEmpty(timeZone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
        String rule = rrule.startsWith("RRULE:") ? rrule.substring("RRULE:".length()) : rrule;
        Set<Long> excluded = parseExdates(zone, exdate);
        List<Long> result = new ArrayList<>();
        try {
            RecurrenceRuleIterator iterator = new RecurrenceRule(rule).iterator(new DateTime(zone, start));
            int count = 0;
            while (iterator.hasNext() && count++ < MAX_OCCURRENCES) {
                long occurrence = iterator.nextDateTime().getTimestamp();
                if (occurrence > to) {
                    break;
                }
                if (excluded.contains(occurrence)) {
                    continue;
                }
                if (occurrence >= from || (includeStart && occurrence == start)) {
                    result.add(occurrence);
                }
            }
        } catch (InvalidRecurrenceRuleException | IllegalArgumentException e) {
            Log.w(TAG, "getOccurrences: invalid rule {}", rrule, e);
            return new long[0];
        }
        long[] times = new long[result.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = result.get(i);
        }
        return times;
    }

    @Override
    public long[] computeSegments(String timeZone, String rrule, String exdate, long start, long from, long to,
                                  boolean includeStart) {
        return getOccurrences(timeZone, rrule, exdate, start, from, to, includeStart);
    }

    private static Set<Long> parseExdates(TimeZone zone, String exdate) {
        Set<Long> times = new HashSet<>();
        if (TextUtils.isEmpty(exdate)) {
            return times;
        }
        String value = exdate.startsWith("EXDATE:") ? exdate.substring("EXDATE:".length()) : exdate;
        for (String part : value.split(",")) {
            String date = part.trim();
            if (date.isEmpty()) {
                continue;
            }
            try {
                times.add(DateTime.parse(zone, date).getTimestamp());
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "parseExdates: invalid date {}", date);
            }
        }
        return times;
    }
}
