package app.chatdata;

/**
 * Constants have no explicit codes, so any use of ordinal() or name() depends on this order and
 * spelling.
 */
public enum ChatType {
    /**
     * Chat type group.
     */
    GroupChat,
    /**
     * Chat type private.
     */
    PrivateChat,
    /**
     * Chat type relation.
     */
    RelationChat,
    /**
     * Chat type for WeChat.
     */
    WeChat,
    /**
     * Chat type for WhatsApp.
     */
    WhatsApp,
    /**
     * Chat type for live chat.
     */
    LiveChat,

    /**
     * Chat type for service request
     */
    ServiceRequest,

    /**
     * Chat type for flow chat.
     */
    FlowChat,

    /**
     * Chat type for Inbox.
     */
    Inbox,
}
