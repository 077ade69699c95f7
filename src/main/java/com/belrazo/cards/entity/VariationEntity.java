/*
 * Gson-mapped change indicator: a percentage as text plus a color and an arrow direction as
 * CardsDef enums, each null when its key is absent.
 */
package com.belrazo.cards.entity;

import com.google.gson.annotations.SerializedName;

import com.belrazo.cards.Util.CardsDef;

public class VariationEntity extends EntityBase{
    /**
     * Stored exactly as received, with no parsing, sign handling or percent symbol added here.
     */
    @SerializedName("percentage")
    private String percentage;
    @SerializedName("color")
    private CardsDef.Color color;
    /**
     * A JSON value that matches no CardsDef.ArrowDirection constant is read by Gson as null.
     */
    @SerializedName("arrow_direction")
    private CardsDef.ArrowDirection arrow_direction;

    public CardsDef.ArrowDirection getArrow_direction() {
        return arrow_direction;
    }

    public CardsDef.Color getColor() {
        return color;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setArrow_direction(CardsDef.ArrowDirection arrow_direction) {
        this.arrow_direction = arrow_direction;
    }

    public void setColor(CardsDef.Color color) {
        this.color = color;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
