package chat;

/**
 * The answer of a content check (ChatListener.checkContent): allowed true lets the send or upload
 * go on, false drops it.
 */
public interface CheckCallback {
    void onResult(boolean allowed);
}
