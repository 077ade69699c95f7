package com.belrazo.meetsdk;

public interface Annotator {

    /**
     * Add AnnotatorListener to the Annotator.
     *
     * @param listener AnnotatorListener
     */
    void addListener(AnnotatorListener listener);

    /**
     * Set a tool to the annotator.
     *
     * @param tool Tool you want to set.
     */
    void setTool(Tool tool);

    /**
     * Set a color to the annotator.
     *
     * @param color The specified color for the annotator.
     */
    void setColor(int color);

    /**
     * Indicate whether the annotator is active.
     *
     * @return boolean.
     */
    boolean isActive();

    /**
     * Indicate whether the annotator enabled.
     *
     * @return boolean.
     */
    boolean isEnabled();

    /**
     * Set a pen width to the annotator.
     *
     * @param penWidth Pen' width to set.
     */
    void setPenWidth(int penWidth);

    /**
     * AnnotatorListener callback for annotator change events.
     */
    interface AnnotatorListener {
        /**
         * Each callback passes the annotator that changed, so one listener can serve several
         * annotators.
         */
        void onToolChanged(Annotator annotator, Tool tool);

        /**
         * canUndo and canRedo carry the new availability after the change, not a request to undo
         * or redo.
         */
        void onUndoChanged(Annotator annotator, boolean canUndo);

        void onRedoChanged(Annotator annotator, boolean canRedo);
    }

    /**
     * The enum Tool, which used to describe current annotation editing status.
     */
    enum Tool {
        /**
         * None is a real selectable value, distinct from every drawing or eraser tool.
         */
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer
    }
}
