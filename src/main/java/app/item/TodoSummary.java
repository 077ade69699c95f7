package app.item;

/**
 * What the host's open-todos hook is handed: the open to-dos of a chat.
 */
public interface TodoSummary {
}
