package com.belrazo.binder.ui.widget;

/**
 * An entry of an ActionMenuPopup: an id, a title and a subtitle (e.g. when a reminder was last
 * sent; empty for none).
 */
public class MenuItem2 {
    private final int id;
    private final String title;
    private String subtitle;

    public MenuItem2(int id, String title, String subtitle) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
