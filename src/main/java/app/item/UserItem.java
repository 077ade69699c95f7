package app.item;

import app.peer.Peer;

/**
 * A user the host's chat-member hook is handed.
 */
public interface UserItem extends Peer {
}
