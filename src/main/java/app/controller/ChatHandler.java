package app.controller;

/**
 * A host event handler for a chat (accepted by ChatController.setChatHandler, which keeps none).
 */
public interface ChatHandler {
}
