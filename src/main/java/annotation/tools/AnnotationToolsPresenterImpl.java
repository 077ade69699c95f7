/*
 * Connects the tool list view to a SharedPrefsToolStore. setData must run first because it creates
 * the store and hands it the Context. attachView then loads from the store and pushes the list to
 * the view synchronously. saveSelection passes the list to the store, and destroy only clears the
 * view reference.
 */
package annotation.tools;

import android.content.Context;

import java.util.List;

public class AnnotationToolsPresenterImpl implements AnnotationToolsPresenter {
    private AnnotationToolsView view;
    private AnnotationToolStore store;

    @Override
    public void saveSelection(List<AnnotationTool> tools) {
        AnnotationToolStore store = this.store;
        if (store != null) {
            store.save2(tools);
        }
    }

    @Override
    public void detachView() {
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void setData(Context context) {
        this.store = new SharedPrefsToolStore();
        this.store.initialize(context);
    }

    @Override
    public void attachView(AnnotationToolsView view) {
        this.view = view;
        List<AnnotationTool> tools = this.store.load();
        this.view.setListItems(tools);
    }
}
