/*
 * Holds a title and two text lines as a plain data object mapped by Gson to the JSON keys title,
 * line1 and line2. Fields absent from the JSON stay null, and the setters accept any value,
 * including null, without checks.
 */
package com.belrazo.cards.entity;

import com.google.gson.annotations.SerializedName;

public class ColumnEntity extends EntityBase {

    @SerializedName("title")
    private String title;
    @SerializedName("line1")
    private String line1;
    @SerializedName("line2")
    private String line2;

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getTitle() {
        return title;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
