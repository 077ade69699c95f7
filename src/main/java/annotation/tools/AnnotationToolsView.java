/*
 * View side of the tool list: receives the tools to display.
 */
package annotation.tools;

import app.mvp.MxView;

import java.util.List;

public interface AnnotationToolsView extends MxView {
    void setListItems(List<AnnotationTool> list);
}
