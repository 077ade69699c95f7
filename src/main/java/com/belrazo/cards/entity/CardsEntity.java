/*
 * Gson-mapped top-level card: a type string and the ordered list of ComponentEntity items that
 * make up the card. getData returns the stored list itself, so changes to that list change this
 * entity.
 */
package com.belrazo.cards.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardsEntity extends EntityBase {
    @SerializedName("type")
    private String type;

    @SerializedName("data")
    private List<ComponentEntity> data;

    public List<ComponentEntity> getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public void setData(List<ComponentEntity> data) {
        this.data = data;
    }

    public void setType(String type) {
        this.type = type;
    }
}
