package app.copy;

import app.model.Board;
import app.tasks.Task;

/**
 * The host's custom chat content hook: before a message or a file is sent to a binder, the app hands
 * it the binder, the content (kind, name, size, custom info) and the pending step of the send.
 */
public interface CopyManager {
    void copy(Board binder, CopyItem content, Task task);
}
