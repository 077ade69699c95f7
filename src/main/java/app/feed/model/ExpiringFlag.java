/*
 * Holds a date with an active flag, plus a separate enabled flag. The boolean constructor sets
 * only enabled, while the date constructor sets date and active and leaves enabled false.
 */
package app.feed.model;

import java.util.Date;

public class ExpiringFlag {
    private Date date;
    private boolean enabled = false;
    private boolean active;

    public ExpiringFlag(boolean en) {
        enabled = en;
    }

    public Date getDate() {
        return date;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ExpiringFlag(Date date, boolean active) {
        this.date = date;
        this.active = active;
    }
}
