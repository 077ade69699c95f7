package board.entities;

import serialization.JsonKey;

/**
 * Task card with title, subtitle and assignee, set only through setters.
 */
public class TaskCard {

    @JsonKey("title")
    private String title;

    @JsonKey("subtitle")
    private String subtitle;

    @JsonKey("assignee")
    private String assignee;

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
