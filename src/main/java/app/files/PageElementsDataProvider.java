/*
 * Builds element handles for a page from the id list that its "elements" property holds in the
 * tracer. Each handle gets the page's object id and one listed id, in list order, and nothing else
 * is loaded.
 */
package app.files;

import java.util.ArrayList;
import java.util.List;

import app.model.BinderElement;
import app.model.BinderPage;
import app.update.TracerManager;

/**
 * Reads the elements (annotations, sign fields) of a page from the page's "elements" list.
 */
public final class PageElementsDataProvider {

    private PageElementsDataProvider() {
    }

    public static List<BinderElement> loadPageElements(PageElementsSource source, BinderPage page) {
        List<BinderElement> elements = new ArrayList<>();
        // Both ids key the property read, so a null page or a page missing either id returns the
        // empty list with no lookup; a null id list from the tracer also ends in the empty list.
        if (page == null || page.getObjectId() == null || page.getId() == null) {
            return elements;
        }
        List<String> ids = TracerManager.getTracer().getStringListProperty(page.getObjectId(), page.getId(), "elements");
        if (ids != null) {
            for (String id : ids) {
                BinderElement element = new BinderElement();
                element.setObjectId(page.getObjectId());
                element.setId(id);
                elements.add(element);
            }
        }
        return elements;
    }
}
