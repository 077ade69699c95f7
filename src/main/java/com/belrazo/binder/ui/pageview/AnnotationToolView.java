package com.belrazo.binder.ui.pageview;

import annotation.tools.AnnotationTool;

import app.mvp.MxView;

import java.util.List;

/**
 * Receives the list of active annotation tools.
 */
public interface AnnotationToolView extends MxView {
    void setActiveTools(List<AnnotationTool> tools);

    // The annotation panel (PageAnnotationView, the only implementer) names MxView's progress and
    // message calls onStarted / onStopped / showMessage; MxView's names hand on to them.
    void onStarted();

    void onStopped();

    void showMessage(String message);

    @Override
    default void ensureFloatView() {
        onStarted();
    }

    @Override
    default void hideFloatingView() {
        onStopped();
    }

    @Override
    default void showToast(String message) {
        showMessage(message);
    }
}
