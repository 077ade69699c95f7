package com.belrazo.meetsdk.screenshare;

import app.meet.pager.AnnotationPresenter.AnnotationTool;

public interface AnnotationListener {

    /**
     * Set the page of the file to indicate which page of file is shown currently.
     *
     * @param page the page of the file, in index order.
     */
    void setPage(int page);

    void setSource(AnnotationTool source);

    void pause();

    void resume();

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
