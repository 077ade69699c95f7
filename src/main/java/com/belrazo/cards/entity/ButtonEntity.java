/*
 * Gson-mapped description of a single button: a CardsDef button type, title and subtitle text, a
 * payload string, a URL and an icon URL, each read and written through plain accessors. A JSON key
 * that is absent leaves its field null.
 */
package com.belrazo.cards.entity;

import com.google.gson.annotations.SerializedName;

import com.belrazo.cards.Util.CardsDef;

public class ButtonEntity {
    /**
     * A JSON value that matches no CardsDef.ButtonType constant is read by Gson as null, so code
     * that branches on the type must handle null.
     */
    @SerializedName("type")
    private CardsDef.ButtonType type;
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("payload")
    private String payload;
    @SerializedName("url")
    private String url;
    @SerializedName("icon_url")
    private String icon_url;

    public String getIcon_url() {
        return icon_url;
    }

    public String getPayload() {
        return payload;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public CardsDef.ButtonType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(CardsDef.ButtonType type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
