package fileimport.view;

import android.graphics.RectF;

import app.model.BinderElement;
import app.model.BinderPositionComment;
import app.model.File2;

import java.util.Date;
import java.util.List;

import app.annotation.SvgElement;

import app.config.TextTagData;
import app.annotation.Annotation;
import app.config.ElementType2;

/**
 * View contract the file import presenter drives; the fragment in this document implements it, so
 * callers should not assume which methods do real work there.
 */
public interface FileImportView {
    void setSignatureBounds(RectF rect, ElementType2 type, boolean keepRatio, int signStatus, boolean editable, boolean readOnly);

    boolean isSignatureRequired();

    int getBrandingColor();

    String getUserTitle();

    String getFullName();

    String getInitialsPath();

    String getSignaturePath();

    String getEmail();

    String getPhoneNumber();

    String getUserDisplayId();

    void showFileDetails(String fileId, String token, String name, long size, String type, String status);

    void showPageDetails(PageDetails details);

    void showFolder(BinderPositionComment folder);

    void showEmptyState();

    void showEntries(List<BinderElement> entries);

    void showMessage(String message);

    void showShareDialog(PathSelectionListener listener, String type, String id, String selected);

    String formatDate(Date date);

    void setRedoEnabled(boolean enabled);

    void setUndoEnabled(boolean enabled);

    void selectAnnotation(Annotation annotation);

    void setChangeListener(Annotation view);

    void showDocument(SvgElement firstSvgEl);

    void clearSelection();

    void showSaveDialog();

    void showSaving();

    void showSignatureDialog(File2 file);

    void finishEditing();

    void clearSignature();

    void setToolbarVisible(boolean visible, boolean animate);

    /**
     * current is boxed and may be null; zoom is applied independently of it.
     */
    void setPageZoom(Integer current, float zoom);

    boolean isEditing();

    void showLoading(boolean show);

    /**
     * done and total are counts of the same unit, so done is expected to stay at or below total.
     */
    void showProgress(String msg, long done, long total);

    void hideProgress();

    boolean isPathValid(String selected);

    void setScrollPosition(float position, float offset);

    void setShapeDrawTool(ElementType2 selectedType);

    void notifyDataChanged();

    float getToolBarHeight();

    float getSignBarHeight();

    void addEntry(BinderElement item);

    void hideLoading();

    void refreshPages();

    void moveAnnotation(TextTagData focusedSignatureTag, float x, float y);

    void refreshToolbar();

    void showDialog(StringCallback stringCallback, String s, String fileName);

    /*
     * Sign-field hooks: the page view that hosts signing overrides them; other page controls
     * (meeting share views) have no signing.
     */

    /**
     * Whether the selected field may be edited now (enables the sign bar's actions).
     */
    default void setBusy(boolean editable) {
    }

    default void onFieldsChanged(boolean editable) {
        setBusy(editable);
    }

    default void onFieldAdded(RectF rect, ElementType2 type, boolean keepRatio, int signStatus, boolean editable, boolean readOnly) {
        setSignatureBounds(rect, type, keepRatio, signStatus, editable, readOnly);
    }

    default void showDatePicker(StringCallback callback, String date, String pattern) {
        showDialog(callback, date, pattern);
    }

    default void dismissProgress() {
        hideProgress();
    }

    /**
     * The signer has no signature yet: let them create one.
     */
    default void showCreateSignature() {
    }

    default void showCreateInitials() {
    }

    /**
     * Asks for the image of a stamp field; the callback gets its local path.
     */
    default void requestSignatureImage(StringCallback callback) {
    }

    /**
     * The current signing task changed (another signer's field was selected).
     */
    default void onSignerChanged() {
    }

    /**
     * Shows the settings of an audio bubble for editing.
     */
    default void showAudioBubble(Annotation bubble) {
    }
}
