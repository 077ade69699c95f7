package app.controller;

import java.util.Comparator;

import app.item.ChatItem;

/**
 * The host's order of chats in a chat list.
 */
public interface ChatSorter extends Comparator<ChatItem> {
}
