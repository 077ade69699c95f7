package app.tasks;

/**
 * The pending step of a send that a host's copy manager is handed together with the content it
 * processes (CopyManager.copy(binder, content, task)); it holds what the send needs to go on.
 */
public interface Task {
}
