package com.belrazo.meetsdk.screenshare;

import app.meet.pager.AnnotationPresenter.AnnotationTool;

/**
 * The annotator of a screen share (ScreenShareProvider.getAnnotator(): the share's page view
 * draws what the user annotates and sends it to the share): the meeting toolbar sets its tool,
 * colour and stroke width, undoes and redoes, and starts / stops annotating.
 */
public interface AnnotationListener {

    /** The drawing colour (ARGB). */
    void setColor(int color);

    /** The drawing tool. */
    void setTool(AnnotationTool tool);

    void undo();

    void redo();

    /**
     * The width is a float here, whereas Annotator.setPenWidth takes an int.
     */
    void setStrokeWidth(float strokeWidth);

    /**
     * Start the AnnotationListener.
     */
    void start();

    /**
     * Stop current AnnotationListener.
     */
    void stop();
}
