/*
 * Base for to-do style items, reading their name, note, status, sequence, reminder time and flags
 * from the store by key. Subclasses supply the type and the timestamps.
 */
package app.model;

import android.text.TextUtils;

import java.util.Objects;

public abstract class TodoEntity extends EntityBase {
    protected Feed2 detail;
    private BoardUserGroup assignee;
    private BoardUserGroup creator;

    /**
     * Keeps one assignee handle while the stored id matches, rebuilds it when the id changes, and
     * drops it when the id is empty; getCreator follows the same rules for the creator.
     */
    public BoardUserGroup getAssignee() {
        String assigneeId = getString("assignee");
        if (!TextUtils.isEmpty(assigneeId)) {
            if (assignee == null || !Objects.equals(assignee.getId(), assigneeId)) {
                assignee = new BoardUserGroup();
                assignee.setId(assigneeId);
                assignee.setObjectId(objectId);
            }
        } else {
            assignee = null;
        }
        return assignee;
    }

    public BoardUserGroup getCreator() {
        String creatorId = super.getString("creator");
        if (!TextUtils.isEmpty(creatorId)) {
            if (creator == null || !Objects.equals(creatorId, creator.getId())) {
                creator = new BoardUserGroup();
                creator.setId(creatorId);
                creator.setObjectId(objectId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public int getDetailStatus() {
        return getInt("detail_status");
    }

    public String getName() {
        return getString("name");
    }

    public String getNote() {
        return getString("note");
    }

    public long getMyReminderTime() {
        return getLong2("my_reminder_time");
    }

    public long getSequence() {
        return getLong2("sequence");
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public boolean isMarked() {
        return getBoolean("is_marked");
    }

    public abstract String getType();

    public abstract long getTimestamp();

    public abstract long getCreatedTime();
}
