/*
 * Contract for items that report a name and a live chat status.
 */
package app.chatdata;

public interface MepItem {
    LiveChatStatus getStatus();

    String getName();
}
