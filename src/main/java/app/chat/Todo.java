package app.chat;

import android.os.Parcel;

import androidx.annotation.NonNull;

import app.core.ParcelableUser;
import app.model.Activity2;
import app.model.Task2;
import app.model.TodoEntity;

import com.belrazo.util.Log;

import java.util.Objects;

import app.item.TodoItem;
import app.peer.Peer;

/**
 * 待办
 *
 */
public class Todo implements TodoItem {
    public static final Creator<Todo> CREATOR
            = new Creator<Todo>() {

        @Override
        public Todo createFromParcel(Parcel source) {
            int type = source.readInt();
            String id = source.readString();
            String oId = source.readString();
            TodoEntity e;
            if (type == 0) {
                e = new Task2();
            } else {
                e = new Activity2();
            }
            e.setId(id);
            e.setObjectId(oId);

            return new Todo(e);
        }

        @Override
        public Todo[] newArray(int size) {
            return new Todo[size];
        }
    };
    // 待办实体原型
    private final TodoEntity todoEntity;

    /**
     * 待办提出的用户
     * The peer who created this todo.
     */
    private final Peer creator;

    /**
     * 待办分配的用户
     * The peer who is assigned to this todo.
     */
    private final Peer assignee;

    /**
     * 待办标题
     * The title of this todo.
     */
    private final String title;

    /**
     * 待办的截至日期(时间戳)
     * The due date of this todo.
     */
    private final long dueDate;

    /**
     * 待办创建的日期(时间戳)
     * The date this todo was created.
     */
    private final long createDate;

    /**
     * 这个待办是否需要标注
     * Flag indicates whether this todo is flagged or not.
     */
    private final boolean flag;

    /**
     * 待办是否已完成
     * Flag indicates whether this todo has completed or not.
     */
    private final boolean completed;

    public Todo(TodoEntity todo)
    {
        todoEntity = todo;

        // A missing creator or assignee stays null here instead of being wrapped.
        creator = todo.getCreator() != null ? new ParcelableUser(todo.getCreator()) : null;
        assignee = todo.getAssignee() != null ? new ParcelableUser(todo.getAssignee()) : null;

        title = todo.getName();
        // The due date comes from the entity's timestamp, while the creation date comes from its
        // created time.
        dueDate = todo.getTimestamp();
        createDate = todo.getCreatedTime();

        flag = todo.isMarked();
        Log.d("Todo", "TodoImpl: mFlag={}", flag);
        completed = todo.isCompleted();
    }

    public TodoEntity getData()
    {
        return todoEntity;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Equality compares only the entities; hashCode hashes the same single value to stay
     * consistent.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Todo todo = (Todo)o;
        return todoEntity.equals(todo.todoEntity);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(todoEntity);
    }

    @NonNull
    @Override
    public String toString()
    {
        return "Todo{" +
                "mCreator=" + creator +
                ", mAssignee=" + assignee +
                ", mTitle='" + title + '\'' +
                ", mDueDate=" + dueDate +
                ", mCreateDate=" + createDate +
                ", mChat=" + todoEntity.getType() +
                ", mFlag=" + flag +
                ", mCompleted=" + completed +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean isTask = todoEntity instanceof Task2;
        if (isTask) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
        }
        dest.writeString(todoEntity.getId());
        dest.writeString(todoEntity.getObjectId());
    }
}
