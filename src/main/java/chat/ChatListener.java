package chat;

import app.copy.CopyItem;

/**
 * The content check run before a message or a file goes to a binder (the host's chat content
 * filter, or the screen that sends it): it looks at the content (kind, name, size) and answers the
 * callback with whether the content may be sent.
 */
public interface ChatListener {
    void checkContent(CopyItem content, CheckCallback callback);
}
