/*
 * One flat Gson-mapped record carries the fields of every kind of card component, and each key
 * absent from the JSON leaves its field null, or 0.0 for the coordinates. Text-like values,
 * amounts included, stay strings. Enumerated values map to CardsDef types, and nested parts use
 * ColumnEntity, VariationEntity, ButtonEntity and GraphEntity. Getters return the stored objects
 * and lists themselves rather than copies, so callers that modify a list modify the entity.
 */
package com.belrazo.cards.entity;

import com.google.gson.annotations.SerializedName;

import com.belrazo.cards.Util.CardsDef;

import java.util.List;

public class ComponentEntity extends EntityBase {

    /**
     * Plain strings with no logic attached in this class.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("view")
    private String view;
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("img_url")
    private String img_url;
    /**
     * Like every CardsDef field here, a JSON value that matches no enum constant is read by Gson
     * as null.
     */
    @SerializedName("img_shape")
    private CardsDef.ImageShape img_shape;
    @SerializedName("line1")
    private String line1;
    @SerializedName("line2")
    private String line2;
    @SerializedName("line3")
    private String line3;
    /**
     * Each side is a nested ColumnEntity object and is null when its key is absent.
     */
    @SerializedName("left_col")
    private ColumnEntity left_col;
    @SerializedName("right_col")
    private ColumnEntity right_col;
    @SerializedName("text")
    private String text;
    /**
     * Amount and currency are kept exactly as received; no parsing, rounding or formatting happens
     * in this class.
     */
    @SerializedName("amount")
    private String amount;
    @SerializedName("currency")
    private String currency;
    /**
     * A nested object holding its own percentage, color and arrow direction, or null when absent.
     */
    @SerializedName("variation")
    private VariationEntity variation;
    @SerializedName("amount_color")
    private CardsDef.Color amount_color;
    @SerializedName("label")
    private String label;
    @SerializedName("symbol")
    private String symbol;
    /**
     * Buttons and quick replies share the ButtonEntity shape but come from separate JSON keys and
     * are kept as separate lists.
     */
    @SerializedName("buttons")
    private List<ButtonEntity> buttons;
    @SerializedName("quick_replies")
    private List<ButtonEntity> quick_replies;
    /**
     * Drives MediaComponentView's branch choice. img_url and video_url load url into an image
     * view, and file attaches a tap handler that reports file_id. graph builds a chart from this
     * whole entity. map, any other value, or null returns without adding content.
     */
    @SerializedName("type")
    private CardsDef.MediaType type;
    @SerializedName("file_id")
    private String file_id;
    /**
     * Loaded by Glide for the image and video types and passed to onCardClick when the video play
     * icon is tapped.
     */
    @SerializedName("url")
    private String url;
    /**
     * Primitive doubles, so a missing lat or lng reads as 0.0 and cannot be told apart from a real
     * zero coordinate.
     */
    @SerializedName("lat")
    private double lat;
    @SerializedName("lng")
    private double lng;
    @SerializedName("model")
    private String model;
    /**
     * Chart data used when type is graph; null for the other component kinds unless the JSON
     * supplies it.
     */
    @SerializedName("graph")
    private GraphEntity graph;

    public String getAmount() {
        return amount;
    }

    public CardsDef.Color getAmount_color() {
        return amount_color;
    }

    public List<ButtonEntity> getButtons() {
        return buttons;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFile_id() {
        return file_id;
    }

    public GraphEntity getGraph() {
        return graph;
    }

    public String getId() {
        return id;
    }

    public CardsDef.ImageShape getImg_shape() {
        return img_shape;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getLabel() {
        return label;
    }

    public double getLat() {
        return lat;
    }

    public ColumnEntity getLeft_col() {
        return left_col;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine3() {
        return line3;
    }

    public double getLng() {
        return lng;
    }

    public String getModel() {
        return model;
    }

    public List<ButtonEntity> getQuick_replies() {
        return quick_replies;
    }

    public ColumnEntity getRight_col() {
        return right_col;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public CardsDef.MediaType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public VariationEntity getVariation() {
        return variation;
    }

    public String getView() {
        return view;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAmount_color(CardsDef.Color amount_color) {
        this.amount_color = amount_color;
    }

    public void setButtons(List<ButtonEntity> buttons) {
        this.buttons = buttons;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public void setGraph(GraphEntity graph) {
        this.graph = graph;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImg_shape(CardsDef.ImageShape img_shape) {
        this.img_shape = img_shape;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLeft_col(ColumnEntity left_col) {
        this.left_col = left_col;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setQuick_replies(List<ButtonEntity> quick_replies) {
        this.quick_replies = quick_replies;
    }

    public void setRight_col(ColumnEntity right_col) {
        this.right_col = right_col;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(CardsDef.MediaType type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVariation(VariationEntity variation) {
        this.variation = variation;
    }

    public void setView(String view) {
        this.view = view;
    }
}
