package app.chatdata;

/**
 * A live chat (a routed support channel) as the SDK reports it to the host app. It is an item with
 * a name and a live chat status (MepItem).
 */
public interface LiveChat extends MepItem {
}
