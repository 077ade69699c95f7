package app.call.ui;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * One entry of the time zone picker: the zone id (name) with its standard and daylight-saving
 * display names, read from assets/time_zone_data.json; TimeZoneUtils.fillZoneInfo completes it with
 * the TimeZone, its GMT offset text (zoneId) and the display name in force now.
 */
public class TimeZoneInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String display;
    private String displayDst;
    private transient TimeZone timeZone;
    private String displayName;
    private String zoneId;

    public TimeZoneInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return display;
    }

    public String getDisplayDst() {
        return displayDst;
    }

    public TimeZone getTimeZone() {
        if (timeZone == null && name != null) {
            timeZone = TimeZone.getTimeZone(name);
        }
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The zone's GMT offset text, e.g. "GMT-05:00". */
    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        return "TimeZoneInfo{name='" + name + "', zoneId='" + zoneId + "', displayName='" + displayName + "'}";
    }
}
