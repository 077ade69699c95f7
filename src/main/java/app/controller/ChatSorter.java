package app.controller;

/**
 * A host hook a chat controller carries (ChatController.setSorter / getSorter): whether the host
 * allows the chat's list to be rearranged. The settings screen's controller always allows it.
 */
@FunctionalInterface
public interface ChatSorter {
    boolean isAllowed();
}
