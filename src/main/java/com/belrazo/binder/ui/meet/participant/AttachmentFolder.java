package com.belrazo.binder.ui.meet.participant;

import java.util.List;

import app.model.SessionRoster;

/**
 * One group of the participant list: its kind (1 waiting room, 2 joined, 3 invited), the title of
 * its header and its people.
 */
public class AttachmentFolder {
    private final int type;
    private final String title;
    private final List<SessionRoster> items;

    public AttachmentFolder(int type, String title, List<SessionRoster> items) {
        this.type = type;
        this.title = title;
        this.items = items;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public List<SessionRoster> getItems() {
        return items;
    }
}
