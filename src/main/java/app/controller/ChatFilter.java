package app.controller;

import app.item.ChatItem;
import app.model.User;

/**
 * The host's chat filter: whether a chat, seen by the given user (the user's own member record in
 * it), is accepted.
 */
public interface ChatFilter {
    boolean accept(ChatItem chat, User self);
}
