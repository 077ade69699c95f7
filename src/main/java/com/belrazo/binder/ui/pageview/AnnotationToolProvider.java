/*
 * Presenter contract pairing an AnnotationToolView with a Context, with getTools to read the
 * current tools.
 */
package com.belrazo.binder.ui.pageview;

import annotation.tools.AnnotationTool;

import android.content.Context;

import app.mvp.Presenter;

import java.util.List;

public interface AnnotationToolProvider extends Presenter<AnnotationToolView, Context> {

    List<AnnotationTool> getTools();
}
