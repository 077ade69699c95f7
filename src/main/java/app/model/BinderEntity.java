package app.model;

/**
 * Binder item view whose properties are read by key; the parent link is set only through
 * setParent.
 */
public class BinderEntity extends EntityBase {
    private UserBinder parent;

    public UserBinder getParent() {
        return parent;
    }

    public String getBinder() {
        return getString("binder");
    }

    public String getTemplateBoardId() {
        return getString("template_board_id");
    }

    public String getTemplateVariableName() {
        return getString("template_variable_name");
    }

    public String getTemplateBoardViewtoken() {
        return getString("template_board_viewtoken");
    }

    public String getItemName() {
        return getString("name");
    }

    public String getOrderNum() {
        return getString("order_num");
    }

    public long getPictureSequence() {
        return getLong2("picture_sequence");
    }

    public long getSequence() {
        return getLong2("sequence");
    }

    public boolean hasBot() {
        return getBoolean("has_bot");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isUnassignedClientOnly() {
        return getBoolean("unassigned_client_only");
    }

    public void setParent(UserBinder parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        // Prints the item name, which may be null.
        return getItemName();
    }


    /**
     * The live chat of this channel the user already has (the board of its parent user board),
     * or null before one was opened.
     */
    public String getChatId() {
        UserBinder parent = getParent();
        return parent == null ? null : parent.getBoardId();
    }

    /**
     * The channel's routing number (a user board's routing channel points at it).
     */
    public long getChannelId() {
        return getSequence();
    }

    /** The channel is hidden from the user's lists. */
    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    /** The channel takes no new chats. */
    public boolean isClosed() {
        return getBoolean("is_closed");
    }

    /** A channel only clients without an assigned relation reach (the org's default routing). */
    public boolean isSystemChannel() {
        return isUnassignedClientOnly();
    }

    /** The channel's name. */
    public String getName() {
        return getItemName();
    }
}
