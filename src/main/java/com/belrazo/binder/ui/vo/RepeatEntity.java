/*
 * Holds a repeat rule: a frequency type, an interval, an end type with optional end date, and a
 * list of selected day strings. Its Parcel wrapper reads and writes it entirely through the
 * accessors below.
 */
package com.belrazo.binder.ui.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class RepeatEntity {
    public static final int FREQUENCY_TYPE_NEVER = 0;
    public static final int FREQUENCY_TYPE_DAILY = 1;
    public static final int FREQUENCY_TYPE_WEEKLY = 2;
    public static final int FREQUENCY_TYPE_MONTHLY = 3;

    /**
     * End-type values start at 4, so none of them equals a frequency-type value.
     */
    public static final int END_TYPE_NEVER = 4;
    public static final int END_TYPE_ON_DATE = 5;
    public static final String NAME = "RepeatEntity";

    private int freqType;
    private int endType;
    private Date endDate;
    private int interval;
    private List<String> selectDays;

    public RepeatEntity() {
        selectDays = new ArrayList<>();
    }

    public RepeatEntity(int freqType, int endType) {
        this.freqType = freqType;
        this.endType = endType;
        selectDays = new ArrayList<>();
    }

    /**
     * Resets only the interval and the day list; frequency type, end type and end date keep their
     * values.
     */
    public void clear() {
        interval = 1;
        if (selectDays != null)
            selectDays.clear();
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getEndType() {
        return endType;
    }

    public int getFreqType() {
        return freqType;
    }

    /**
     * Values of zero or less read as 1, so a fresh instance with interval 0 reports 1.
     */
    public int getInterval() {
        return interval > 0 ? interval : 1;
    }

    /**
     * Never returns null: a list set to null through setSelectDays is replaced by a new empty list
     * on first access.
     */
    public List<String> getSelectDays() {
        if (selectDays == null)
            selectDays = new ArrayList<>();
        return selectDays;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public void setFreqType(int freqType) {
        this.freqType = freqType;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setSelectDays(List<String> selectDays) {
        this.selectDays = selectDays;
    }
}
