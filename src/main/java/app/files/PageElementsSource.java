package app.files;

import java.util.List;

import app.model.BinderElement;
import app.model.BinderPage;

/**
 * Gives the annotation elements drawn on a page (a non-empty list: the page has annotations).
 */
public interface PageElementsSource {
    List<BinderElement> getPageElements(BinderPage page);
}
