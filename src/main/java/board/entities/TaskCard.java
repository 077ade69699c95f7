/*
 * Holds a task card's title, subtitle and assignee, which Gson maps under the JSON keys named in
 * the annotations.
 */
package board.entities;

import com.google.gson.annotations.SerializedName;

public class TaskCard {

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("assignee")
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
