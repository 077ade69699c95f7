package app.ui.callback;

/**
 * What the draw tools and layers ask of the page view: render, edit or commit the current drawing.
 */
public interface PresenterView {
    void requestRender();
    void editCurrentElement();
    void commitDrawing();
    boolean isTextEditing();

    /**
     * Commits what is being drawn or edited and leaves editing.
     */
    void finishEditing();
}
