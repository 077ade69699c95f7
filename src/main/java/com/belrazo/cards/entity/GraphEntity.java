/*
 * Gson-mapped chart description: a title, axis names, a label list for each axis, a flat list of
 * label-value points and a list of colored series groups. Every value, numbers included, arrives
 * as a string, so anything that plots them must parse them first. The nested DataEntity and
 * GroupEntity are inner, non-static classes, each with its own accessor pairs.
 */
package com.belrazo.cards.entity;

import com.google.gson.annotations.SerializedName;

import com.belrazo.cards.Util.CardsDef;

import java.util.List;

public class GraphEntity extends EntityBase{
    @SerializedName("title")
    private String title;
    @SerializedName("axis_x")
    private String axis_x;
    @SerializedName("axis_y")
    private String axis_y;
    /**
     * Axis label lists are kept in JSON order and are null when the key is absent; nothing here
     * checks that their lengths match the data.
     */
    @SerializedName("label_x")
    private List<String> label_x;
    @SerializedName("label_y")
    private List<String> label_y;
    /**
     * Single-series points, each a label with its value as text.
     */
    @SerializedName("data")
    private List<DataEntity> data;
    /**
     * Multi-series data: each group carries its own subtitle, color and rows.
     */
    @SerializedName("groups")
    private List<GroupEntity> groups;

    public String getAxis_x() {
        return axis_x;
    }

    public String getAxis_y() {
        return axis_y;
    }

    public List<DataEntity> getData() {
        return data;
    }

    public List<GroupEntity> getGroups() {
        return groups;
    }

    public List<String> getLabel_x() {
        return label_x;
    }

    public List<String> getLabel_y() {
        return label_y;
    }

    public String getTitle() {
        return title;
    }

    public void setAxis_x(String axis_x) {
        this.axis_x = axis_x;
    }

    public void setAxis_y(String axis_y) {
        this.axis_y = axis_y;
    }

    public void setData(List<DataEntity> data) {
        this.data = data;
    }

    public void setGroups(List<GroupEntity> groups) {
        this.groups = groups;
    }

    public void setLabel_x(List<String> label_x) {
        this.label_x = label_x;
    }

    public void setLabel_y(List<String> label_y) {
        this.label_y = label_y;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public class GroupEntity{
        @SerializedName("subtitle")
        private String subtitle;
        /**
         * A value that matches no CardsDef.Color constant is read by Gson as null.
         */
        @SerializedName("color")
        private CardsDef.Color color;
        /**
         * A list of rows, each itself a list of strings; no row length or numeric format is
         * enforced here.
         */
        @SerializedName("data")
        private List<List<String>> data;

        public CardsDef.Color getColor() {
            return color;
        }

        public List<List<String>> getData() {
            return data;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setColor(CardsDef.Color color) {
            this.color = color;
        }

        public void setData(List<List<String>> data) {
            this.data = data;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }
    }

    public class DataEntity{
        @SerializedName("label")
        private String label;
        /**
         * Kept as a string; callers convert it to a number themselves.
         */
        @SerializedName("value")
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }


}
