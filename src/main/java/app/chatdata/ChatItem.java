package app.chatdata;

/**
 * An event of a chat that the SDK hands to the host app (see MepAction), carrying data of type T.
 */
public interface ChatItem<T> {
}
