package com.belrazo.cards.entity;

import B5.c_2;

import java.util.List;

/**
 * A top-level card holding its component list; data may be null when the key is absent.
 */
public class CardsEntity extends EntityBase {
    @c_2("type")
    private String type;

    @c_2("data")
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
