package app.item;

import app.peer.Peer;

/**
 * A member of a chat as the host app sees it; Status is the member's presence.
 */
public interface ChatMember extends Peer {

    enum Status {
        Unknown,
        Online,
        Offline,
        Busy,
        OutOfOffice
    }
}
