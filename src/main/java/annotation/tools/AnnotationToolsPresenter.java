/*
 * Presenter for the tool list view, bound with a Context, plus saving a chosen list of tools.
 */
package annotation.tools;

import app.mvp.Presenter;

import android.content.Context;

import java.util.List;

public interface AnnotationToolsPresenter extends Presenter<AnnotationToolsView, Context> {
    void saveSelection(List<AnnotationTool> list);
}
