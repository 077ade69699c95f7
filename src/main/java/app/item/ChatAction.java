package app.item;

/**
 * An action of a chat the host's (deprecated) action hook is handed.
 */
public interface ChatAction {
}
