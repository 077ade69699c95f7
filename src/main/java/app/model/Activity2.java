/*
 * Models a flow entry whose fields are read by key through the superclass getters. Its central job
 * is turning the "base_object" id and the numeric "base_object_type" into a new entity of the
 * matching class. That entity gets the same id and, in most cases, this entry's objectId.
 * getItemCount and the getSource/getTarget aliases build on that mapping. Two results are cached
 * on the instance: the type number, and a Feed2 for "base_object_feed" that is kept while its id
 * stays the same.
 */
package app.model;

import android.text.TextUtils;

import java.util.Objects;

public class Activity2 extends TodoEntity {

    /**
     * Holds 0 until getBaseObjectType reads the stored value; 0 also serves as the not-yet-read
     * marker.
     */
    private int baseObjectType = 0;
    /**
     * Reused across getBaseObjectFeed calls while "base_object_feed" keeps the same id, and
     * replaced or cleared when it changes.
     */
    private Feed2 baseObjectFeed;

    /**
     * Allocates a new entity on every call, so two calls never return the same instance. Example:
     * type 40 with base_object "T1" yields a Task2 with id "T1" and this entry's objectId. An
     * empty id, or a type outside the listed ones, returns null.
     */
    public EntityBase getBaseObject() {
        String id = super.getString("base_object");
        if (! TextUtils.isEmpty(id)) {
            int baseObjectType = getBaseObjectType();
            if (baseObjectType == 10) {
                EntityBase object = new Feed();
                object.setId(id);
                object.setObjectId(objectId);
                return object;
            } else if (baseObjectType == 30) {
                EntityBase object = new BinderPositionComment();
                object.setId(id);
                object.setObjectId(objectId);
                return object;
            } else if (baseObjectType == 40) {
                EntityBase object = new Task2();
                object.setId(id);
                object.setObjectId(objectId);
                return object;
            } else if (baseObjectType == 50) {
                EntityBase object = new SignatureFile();
                object.setId(id);
                object.setObjectId(objectId);
                return object;
            } else if (baseObjectType == 20) {
                EntityBase object = new BinderPage();
                object.setId(id);
                object.setObjectId(objectId);
                return object;
            } else if (baseObjectType == 60) {
                EntityBase object = new UserBinder();
                object.setId(id);
                // A UserBinder is keyed by the current user's id from the store, not by this
                // entry's objectId.
                object.setObjectId(store.getUserId());
                return object;
            } else if (baseObjectType == 70) {
                EntityBase object = new File2();
                object.setId(id);
                object.setObjectId(objectId);
                return object;
            } else if (baseObjectType == 80) {
                // Transactions are built through their own factory from objectId and id instead of
                // the setter sequence used by the other branches.
                return Transaction.create(objectId, id);
            } else if (baseObjectType == 90) {
                EntityBase object = new Workflow();
                object.setId(id);
                object.setObjectId(objectId);
                return object;
            }
        }

        return null;
    }

    public boolean isFlowTodo() {
        return super.getBoolean("flow_is_todo");
    }

    @Override
    public String getType() {
        return super.getString("board_id");
    }

    @Override
    public long getTimestamp() {
        return super.getLong2("due_date");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    /**
     * The stored type is cached only when it is non-zero, so an entry whose stored type is 0 is
     * read from the store again on every call.
     */
    public int getBaseObjectType() {
        if (baseObjectType == 0) {
            baseObjectType = super.getInt("base_object_type");
        }
        return baseObjectType;
    }

    public int getTotalComments() {
        return super.getInt("total_comments");
    }

    public boolean isBookmarked() {
        return super.getBoolean("is_bookmarked");
    }

    /** The flow's rows carry the sender's name and time inside the bubble ("name_in_bubble", assumed). */
    public boolean isNameInBubble() {
        return super.getBoolean("name_in_bubble");
    }

    /**
     * Calls getBaseObject, which builds a new entity. A page answers with its own comment count;
     * every other type, and null, falls back to "total_comments".
     */
    public int getItemCount() {
        EntityBase item = getBaseObject();
        if (item instanceof BinderPage) {
            return ((BinderPage) item).getCommentsCount();
        } else {
            return getTotalComments();
        }
    }

    /**
     * Example: "F1" on two calls returns the same Feed2 both times. A change to "F2" builds a new
     * Feed2 with this entry's objectId. An empty value drops the cached feed and returns null.
     */
    public Feed2 getBaseObjectFeed() {
        String id = super.getString("base_object_feed");
        if (! TextUtils.isEmpty(id)) {
            boolean reset =  baseObjectFeed == null || ! Objects.equals(id, baseObjectFeed.getId());
            if (reset) {
                baseObjectFeed = new Feed2();
                baseObjectFeed.setId(id);
                baseObjectFeed.setObjectId(objectId);
            }
        } else {
            baseObjectFeed = null;
        }

        return baseObjectFeed;
    }


    public Feed2 getFeed() {
        return getBaseObjectFeed();
    }

    /**
     * Returns the same "board_id" string that getType reads.
     */
    public String getActionType() {
        return getType();
    }

    /**
     * The current user's entry for the board the flow is in.
     */
    public UserBinder getBinder() {
        return getObjectRef().getUserBoard();
    }


    /**
     * The object the flow is about (the comment, page, to-do, file, action... it was started on):
     * getBaseObject() under the names the chat screen uses.
     */
    public EntityBase getSource() {
        return getBaseObject();
    }

    /**
     * Like getSource, this builds a new base object on each call.
     */
    public EntityBase getTarget() {
        return getBaseObject();
    }
}
