/*
 * Callbacks through which a SharingPageFragment host receives page selection, undo and redo state,
 * annotation and shape events, text, and page range changes. getCurrentPage lets the fragment ask
 * the host which page is current.
 */
package app.meet.pager2;

import android.graphics.RectF;

import app.config.ElementType2;
import app.model.BinderPage;

public interface SharingPageListener {
    BinderPage getCurrentPage();

    void onRedoEnabledChanged(boolean enabled);

    void onUndoEnabledChanged(boolean enabled);

    void onAnnotationAdded(Object annotation);

    void onAnnotationRemoved(Object annotation);

    void onShapeDrawn(RectF bounds, ElementType2 type, boolean enabled);

    void onTextChanged(String text);

    void onDocumentChanged();

    /**
     * SharingPageFragment sends action 10 with time 0 when it opens a video url while page
     * switching is on.
     */
    void sendPageAction(String pageId, int action, long time);

    void onPageSelected(BinderPage page);

    void onPageCleared();

    void onPageShown();

    void onPageRangeChanged(String pageId, long start, long end);
}
