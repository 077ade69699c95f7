package callback;

/**
 * Told where the eraser touched the page (page coordinates).
 */
public interface EraseCallback {
    void onErase(float x, float y);
}
