package com.belrazo.binder.ui.pageview;

import annotation.tools.AnnotationTool;

import app.mvp.MxView;

import java.util.List;

/**
 * Receives the list of active annotation tools.
 */
public interface AnnotationToolView extends MxView {
    void setActiveTools(List<AnnotationTool> tools);
}
