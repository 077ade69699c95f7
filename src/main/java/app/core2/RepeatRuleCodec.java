/*
 * Translates between a repeat rule string and a RepeatEntity in both directions. decode walks the
 * name=value parts and fills the entity, and encode writes the parts back in the fixed order FREQ,
 * INTERVAL, BYDAY or BYMONTHDAY, UNTIL. Both sides share the FREQS and DAYS index tables and the
 * default locale's weekday names, so a weekly day survives a round trip only while that locale is
 * the same at both ends. UNTIL is read and written in UTC, and getCodec hands out this same
 * instance.
 */
package app.core2;

import android.text.TextUtils;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A meeting's repeat rule as the server keeps it (RFC 5545 RRULE, e.g.
 * "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE;UNTIL=20271231T000000Z", which app.recurrence.EventHandler
 * expands) and as the repeat screens edit it (RepeatEntity: weekly days by their weekday names,
 * monthly days by their numbers). No repeat is the empty rule. MEPClient installs it as the
 * delegate's CodecHolder.
 */
public class RepeatRuleCodec implements RepeatEntityCodec, CodecHolder {

    /**
     * The index is the RepeatEntity frequency type in both directions; slot 0 is empty, so every
     * loop starts at 1.
     */
    private static final String[] FREQS = {null, "DAILY", "WEEKLY", "MONTHLY"};
    /** RRULE day codes by Calendar.DAY_OF_WEEK (Sunday = 1). */
    private static final String[] DAYS = {null, "SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    @Override
    public RepeatEntityCodec getCodec() {
        return this;
    }

    @Override
    public RepeatEntity decode(String repeat) {
        // Starts as no repeat and no end, so an empty string, an unknown FREQ or an unreadable
        // UNTIL leaves those parts at these defaults.
        RepeatEntity entity = new RepeatEntity(RepeatEntity.FREQUENCY_TYPE_NEVER, RepeatEntity.END_TYPE_NEVER);
        if (TextUtils.isEmpty(repeat)) {
            return entity;
        }
        // The RRULE: prefix is optional, parts without '=' are skipped, and part names compare
        // case-insensitively.
        String rule = repeat.startsWith("RRULE:") ? repeat.substring("RRULE:".length()) : repeat;
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = part.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            String value = part.substring(eq + 1).trim();
            switch (name) {
                case "FREQ":
                    for (int i = 1; i < FREQS.length; i++) {
                        if (FREQS[i].equalsIgnoreCase(value)) {
                            entity.setFreqType(i);
                        }
                    }
                    break;
                case "INTERVAL":
                    try {
                        // A non-numeric INTERVAL such as "x" becomes 1 instead of failing the
                        // whole decode.
                        entity.setInterval(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        entity.setInterval(1);
                    }
                    break;
                case "BYDAY":
                    for (String day : value.split(",")) {
                        // Prefixes are dropped by keeping the last two letters: "1MO" and "-1MO"
                        // both become MO, which is index 2 and is stored as weekdays[2], the
                        // locale's name for Monday.
                        String code = day.length() > 2 ? day.substring(day.length() - 2) : day;
                        for (int i = 1; i < DAYS.length; i++) {
                            if (DAYS[i].equalsIgnoreCase(code)) {
                                entity.getSelectDays().add(weekdays[i]);
                            }
                        }
                    }
                    break;
                case "BYMONTHDAY":
                    for (String day : value.split(",")) {
                        // Monthly days are kept as trimmed number strings and are not
                        // range-checked.
                        entity.getSelectDays().add(day.trim());
                    }
                    break;
                case "UNTIL":
                    Date until = parseUntil(value);
                    if (until != null) {
                        entity.setEndDate(until);
                        entity.setEndType(RepeatEntity.END_TYPE_ON_DATE);
                    }
                    break;
                default:
                    break;
            }
        }
        return entity;
    }

    @Override
    public String encode(RepeatEntity entity) {
        // A null entity or a type outside 1..3 encodes as the empty rule, meaning no repeat.
        if (entity == null || entity.getFreqType() < 1 || entity.getFreqType() >= FREQS.length) {
            return "";
        }
        StringBuilder rule = new StringBuilder("FREQ=").append(FREQS[entity.getFreqType()])
                .append(";INTERVAL=").append(entity.getInterval());
        StringBuilder days = new StringBuilder();
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        for (String day : entity.getSelectDays()) {
            // Weekly names are mapped to codes and monthly days are copied as they are; a daily
            // rule ignores selected days, and a weekly name not in the locale's list is dropped.
            if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY) {
                for (int i = 1; i < DAYS.length; i++) {
                    if (weekdays[i].equals(day)) {
                        days.append(days.length() > 0 ? "," : "").append(DAYS[i]);
                    }
                }
            } else if (entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_MONTHLY) {
                days.append(days.length() > 0 ? "," : "").append(day);
            }
        }
        if (days.length() > 0) {
            rule.append(entity.getFreqType() == RepeatEntity.FREQUENCY_TYPE_WEEKLY ? ";BYDAY=" : ";BYMONTHDAY=")
                    .append(days);
        }
        if (entity.getEndType() == RepeatEntity.END_TYPE_ON_DATE && entity.getEndDate() != null) {
            // This part is written only when there is an end date, and always in the full
            // date-time form, e.g. 20271231T000000Z.
            rule.append(";UNTIL=").append(untilFormat().format(entity.getEndDate()));
        }
        return rule.toString();
    }

    private static SimpleDateFormat untilFormat() {
        // A new formatter is made on each call, since SimpleDateFormat holds mutable state and is
        // not meant to be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** UNTIL as a UTC date-time, or a plain date (yyyyMMdd, the end of that day's start). */
    private static Date parseUntil(String value) {
        try {
            // Eight characters is the date-only form, read as that day's UTC midnight. Any other
            // value gets a trailing Z if it lacks one, so "20271231T000000" and "20271231T000000Z"
            // give the same instant.
            if (value.length() == 8) {
                SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
                date.setTimeZone(TimeZone.getTimeZone("UTC"));
                return date.parse(value);
            }
            return untilFormat().parse(value.endsWith("Z") ? value : value + "Z");
        } catch (ParseException e) {
            // An unparsable value yields null, and decode then leaves the end type unchanged.
            return null;
        }
    }
}
