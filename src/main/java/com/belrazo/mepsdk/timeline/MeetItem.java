package com.belrazo.mepsdk.timeline;

import app.image.BinderUtil;
import app.model.UserBinder;

/**
 * A timeline row that wraps one binder (a conversation, workspace or meet). The display name is
 * read once, on first use or on refreshTitle, and kept after that.
 */
public abstract class MeetItem {
    protected final UserBinder meet;
    private String name;

    protected MeetItem(UserBinder binder) {
        this.meet = binder;
    }

    /**
     * Reads the display name again from the binder.
     */
    void refreshTitle() {
        name = BinderUtil.getMeetDisplayName(meet);
    }

    public String getName() {
        if (name == null) {
            refreshTitle();
        }
        return name;
    }

    public UserBinder getBinder() {
        return meet;
    }

    public UserBinder userBinder() {
        return meet;
    }

    public String getBinderId() {
        return meet.getBinderId();
    }

    public String getBoardId() {
        return meet.getBoardId();
    }

    public boolean isFlow() {
        return meet.getWorkflow() != null;
    }
}
