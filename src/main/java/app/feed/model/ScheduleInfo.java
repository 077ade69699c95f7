/*
 * Holds a date and a label tied to a UserBinder owner. Date and label can be replaced later, but
 * the owner is fixed at construction because it has no setter.
 */
package app.feed.model;

import app.model.UserBinder;

import java.util.Date;

public class ScheduleInfo {

    private Date date;

    private String label;

    private UserBinder owner;

    public ScheduleInfo(Date date, String label, UserBinder owner) {
        this.date = date;
        this.label = label;
        this.owner = owner;
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public UserBinder getOwner() {
        return owner;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
