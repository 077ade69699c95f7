/*
 * Holds a page's vector annotation elements, draws them through the current display matrix and
 * keeps a remote model in step through the FileActions callback. The elements live in page
 * coordinates in mSvgContainer. onDraw draws a scaled and shifted copy of each one, caching that
 * copy by unique id in mCachedElements and mAttachedSvgs, and double taps and rectangle selection
 * test against those copies. Local add, replace, hide and remove go through addSvgWithCallback,
 * hideSvg2 and removeSvgInternal, which push UndoableActions unless UndoRedoManager.performing is
 * set; applyElement and restoreElement replay them. Elements coming from the model arrive as tag
 * strings in addSvgElementWithFlags. The model callback, page control and select callback are used
 * directly once elements are added or drawn, and nothing draws until onMatrixChanged gives a
 * non-zero scale.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.View;

import app.annotation.SvgElement;
import app.annotation.CenteredTextAnnotation;
import app.annotation.CheckBox2;
import app.annotation.DateField;
import app.model.EntityBase;
import app.annotation.ImageElement;
import app.annotation.Group2;
import app.annotation.Layer;
import app.annotation.SignatureFieldElement;
import app.annotation.SvgPathElement;
import app.annotation.SvgSignatureElement;
import app.annotation.SvgTextArea;
import app.audio.AudioPlayerManager;
import app.binder.ResultCallback2;
import app.config.AppConfig;
import app.config.ElementType2;
import app.media.MediaUtils;
import app.model.User;
import svg.Queries;
import app.ui.callback.FileActions;
import app.ui.callback.ViewGestureHandler;
import app.undo.UndoLayer;
import app.undo.UndoRedoManager;
import app.undo.UndoableAction;
import com.belrazo.util.Log;
import fileimport.view.FileImportView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SvgLayer extends View implements TouchLayer, TouchLayer.MatrixListener, UndoLayer {
    /**
     * Used to reach the AudioPlayerManager singleton when an element is removed or the view
     * detaches.
     */
    private Context mContext;
    /**
     * Children are kept in page coordinates and in drawing order, so the last child is drawn on
     * top; the error callbacks below restore elements at the index they had before.
     */
    private Layer mSvgContainer = new Layer();
    /**
     * The last matrix given to onMatrixChanged; its inverse fills the mInverse fields used by
     * unapplyMatrix2.
     */
    private Matrix mDisplayMatrix;
    private FileActions mModelCallback;
    private ViewGestureHandler mSelectCallback;
    /**
     * mScale is matrix value 0 and mInverseScale the same value of the inverted matrix; mScale
     * stays 0 until the first onMatrixChanged, and onDraw, getElementById and selectElementByXY
     * return early while it is 0.
     */
    private float mScale, mInverseScale;
    /**
     * Translations come from matrix values 2 and 5. For example, a matrix with scale 2, tx 40 and
     * ty 10 gives inverse scale 0.5, inverse tx -20 and inverse ty -5.
     */
    private float mTx, mInverseTx;
    private float mTy, mInverseTy;
    private FileImportView mPageControl;
    /**
     * Set by every removeSvgInternal call that reaches the lookup, to null when the id was not
     * found; addSvgElementWithFlags reads it once for the same id and then clears it.
     */
    private SvgElement mDeletedElement;
    private SensorManager mSensorManager;

    private float mTouchX, mTouchY;

    /**
     * Maps each serialized tag of a locally created element to its unique id, so that
     * addSvgElementWithFlags can tell when the model sends the same tag back under another id.
     */
    private Map<String, String> mTagToId = new HashMap<>();
    /**
     * the svg that has attached to current page
     */
    private List<SvgElement> mAttachedSvgs = new CopyOnWriteArrayList<>();
    /**
     * Keyed by unique id, this holds the screen-space copy built on the first draw of an element;
     * mAttachedSvgs holds the same copies in a copy-on-write list. Both are cleared per id on
     * removal and on restoreElements, and entirely in clearAll.
     */
    private Map<String, SvgElement> mCachedElements = new HashMap<>();

    public SvgLayer(Context context) {
        super(context);
        this.mContext = context;
        this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Acts only on DateField elements whose current user is the signer and whose text is not
     * empty. It converts the element back to page coordinates with unapplyMatrix2, auto-sizes it
     * and submits its tag without child lists or a callback.
     */
    private void commitSubmittedElement(SvgElement element) {
        if (!(element instanceof DateField)) {
            return;
        }

        final SignatureFieldElement field = (SignatureFieldElement) element;
        if (!field.isCurrentUserSigner() || TextUtils.isEmpty(field.getText())) {
            return;
        }

        unapplyMatrix2(element);
        final DateField dateField = (DateField) element;
        dateField.autoSizeField();
        mModelCallback.submitBatchRetry(
                element.getUniqueIdValue(),
                element.toSvgElement(),
                element.getValueKind(),
                null,
                null,
                null);
    }

    /**
     * Acts on any SignatureFieldElement with the current user as signer and non-empty text. It
     * converts back to page space, auto-sizes CenteredTextAnnotation and DateField instances,
     * records the element state in AppConfig and then submits, so the state is set before the
     * model call.
     */
    private void saveTransformedElement(SvgElement element2) {
        if (!(element2 instanceof SignatureFieldElement)) {
            return;
        }

        final SignatureFieldElement element = (SignatureFieldElement) element2;
        if (!element.isCurrentUserSigner() || TextUtils.isEmpty(element.getText())) {
            return;
        }

        unapplyMatrix2(element2);
        if (element2 instanceof CenteredTextAnnotation) {
            ((CenteredTextAnnotation) element2).autoSizeField();
        } else if (element2 instanceof DateField) {
            ((DateField) element2).autoSizeField();
        }

        AppConfig.getInstance().updateElementState(
                element2.getUniqueIdValue(),
                element2.isContainer());

        mModelCallback.submitBatchRetry(
                element2.getUniqueIdValue(),
                element2.toSvgElement(),
                element2.getValueKind(),
                null,
                null,
                null);
    }

    /**
     * The toolbar is shown or hidden only in view mode 2; the false second argument is passed on
     * every call.
     */
    private void updatePageControl(boolean show) {
        if (AppConfig.getInstance().getViewMode() == 2) {
            mPageControl.setToolbarVisible(show, false);
        }
    }

    /**
     * Scans the drawn copies rather than the container, so elements that have never been drawn are
     * not counted.
     */
    private boolean hasAudioBubble() {
        for (SvgElement svgElement : mAttachedSvgs) {
            if (svgElement.getShapeType() == ElementType2.AudioBubble) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for kind 80, which addSvgElementWithFlags turns into a date field, only while the
     * element is in preview mode.
     */
    private static boolean isType80Ready(SvgElement elementData) {
        return elementData.getValueKind() == 80
                && elementData.isPreviewMode();
    }

    /**
     * These are the five kinds that addSvgElementWithFlags converts into the centered, long,
     * short, medium and extra long text annotations; all of them also require preview mode.
     */
    private static boolean isInteractiveType(SvgElement elementData) {
        return (elementData.getValueKind() == 110 ||
                elementData.getValueKind() == 150 ||
                elementData.getValueKind() == 130 ||
                elementData.getValueKind() == 140 ||
                elementData.getValueKind() == 160) &&
                elementData.isPreviewMode();
    }

    /**
     * A null element counts as not locked; otherwise only bit 0x8000 of the flags is tested.
     */
    private boolean isLocked(SvgElement elementData) {
        return elementData != null
                && (elementData.getFlags() & 0x8000) == 0x8000;
    }

    /**
     * indexOf finds the child that equals the new element, so the replacement takes that child's
     * slot and keeps the drawing order; nothing happens when no child is equal.
     */
    private void replaceElement(SvgElement newSvgElement) {
        final int index = mSvgContainer.getChildren().indexOf(newSvgElement);
        if (index != -1) {
            mSvgContainer.getChildren().set(index, newSvgElement);
            invalidate();
        }
    }

    /**
     * Returns null for a null or empty id and otherwise the first element whose unique id matches.
     */
    private SvgElement findElementById(List<SvgElement> elements, String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (SvgElement element : elements) {
            if (id.equals(element.getUniqueIdValue())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Only view modes 1, 2 and 4 update the busy state, which is set to whether the select
     * callback reports the current element as editable; the add and remove callbacks call this
     * after the model answers.
     */
    private void notifyPageControlScale() {
        if (AppConfig.getInstance().getViewMode() == 1 || AppConfig.getInstance().getViewMode() == 2 || AppConfig.getInstance().getViewMode() == 4) {
            mPageControl.setBusy(mSelectCallback.isCurrentElementEditable());
        }
    }

    /**
     * Removing and re-adding moves the element to the end of the children, so it is drawn last and
     * found first by selectElementByXY. Both steps talk to the model and may push undo entries.
     * When removeSvgInternal ignores the id as invalid, the element stays in place and addSvg2
     * takes its replace path instead.
     */
    public void selectSvgById(String id) {
        SvgElement selectedChild = null;
        for (SvgElement svgElement : mSvgContainer.getChildren()) {
            if (svgElement.getUniqueIdValue().equals(id)) {
                selectedChild = svgElement;
                break;
            }
        }
        if (selectedChild != null) {
            removeSvg2(id);
            addSvg2(selectedChild);
        }
        mPageControl.refreshPages();
    }

    /**
     * Returns a copy moved into screen space with the current scale and translation, or null when
     * no matrix is set yet or no child matches; id must not be null because equals is called on
     * it.
     */
    public SvgElement getElementById(String id) {
        if (mScale == 0) {
            Log.i("SvgLayer", "getElementById mScale is 0");
            return null;
        }
        for (SvgElement svgElement : mSvgContainer.getChildren()) {
            if (id.equals(svgElement.getUniqueIdValue())) {
                final SvgElement element = svgElement.copyElement();
                element.updatePath();
                Log.i("brad", "getElementById: original svg tag = " + element.toSvgElement());
                Log.i("brad", "getElementById: scale = {}, tx = {}, ty = {}", mScale, mTx, mTy);
                element.setScale(mScale);
                element.dragBy(mTx, mTy, false);
                return element;
            }
        }
        return null;
    }

    /**
     * Matches on getId, the group id, not on the unique id; elements with an empty group id never
     * match, and the result holds copyElement results in child order.
     */
    public List<SvgElement> getElementsByGroupId(String id) {
        final List<SvgElement> elements = new ArrayList<>();
        for (SvgElement elementData : mSvgContainer.getChildren()) {
            if (!TextUtils.isEmpty(elementData.getId()) && elementData.getId().equals(id)) {
                elements.add(elementData.copyElement());
            }
        }
        return elements;
    }

    /**
     * Only the first child with the id changes. The undo entry uses action 3 for hide and 4 for
     * show, with the same element as before and after state, and the view is redrawn even when
     * nothing matched.
     */
    public void hideSvg2(String id, boolean isHide) {
        Log.d("SvgLayer", "hideSvg() called with: id = [" + id + "], hidden = [" + isHide + "]");
        for (SvgElement svgElement : mSvgContainer.getChildren()) {
            if (svgElement.getUniqueIdValue().equals(id)) {
                svgElement.setHidden(isHide);
                if (!UndoRedoManager.getInstance().performing) {
                    UndoRedoManager.getInstance().pushUndo2(new UndoableAction(this,
                            isHide ? 3 : 4,
                            svgElement,
                            svgElement));
                }
                break;
            }
        }
        invalidate();
    }

    /**
     * Every matching child changes, but only one undo entry is pushed for the whole batch, even
     * when no id matched.
     */
    public void hideSvgs(List<String> ids, boolean isHide) {
        Log.d("SvgLayer", "hideSvg() called with: ids = [" + ids + "], hidden = [" + isHide + "]");
        final List<SvgElement> svgElements = new ArrayList<>(ids.size());
        for (SvgElement svgElement : mSvgContainer.getChildren()) {
            if (ids.contains(svgElement.getUniqueIdValue())) {
                svgElements.add(svgElement);
                svgElement.setHidden(isHide);
            }
        }
        if (!UndoRedoManager.getInstance().performing) {
            UndoRedoManager.getInstance().pushUndo2(new UndoableAction(this,
                    isHide ? 3 : 4,
                    svgElements,
                    svgElements));
        }
        invalidate();
    }

    /**
     * Works on the given element objects directly without looking them up in the container, so
     * only elements that are themselves children change on screen.
     */
    public void hideElements(final List<SvgElement> elements, boolean isHide) {
        for (SvgElement element : elements) {
            element.setHidden(isHide);
        }
        if (!UndoRedoManager.getInstance().performing) {
            UndoRedoManager.getInstance().pushUndo2(new UndoableAction(this,
                    isHide ? 3 : 4,
                    elements,
                    elements));
        }
        invalidate();
    }

    /**
     * Removes the old element as if the model had deleted it, so no delete request and no undo
     * entry are made.
     */
    public void replaceSvg(String oldId, String newId) {
        removeSvgInternal(oldId, true);
    }

    /**
     * The loop does not stop at a match, so the last child with the id is used. processChildren
     * finishes asynchronously; the callback then gets the image path for an ImageElement and null
     * otherwise, and it is never called when no child matches.
     */
    public void updateSvgValue(String id, final ResultCallback2<String> callback) {
        SvgElement targetElementData = null;
        for (SvgElement svgElement : mSvgContainer.getChildren()) {
            if (id.equals(svgElement.getUniqueIdValue())) {
                targetElementData = svgElement;
            }
        }
        if (targetElementData != null) {
            targetElementData.setContext(mModelCallback);
            final SvgElement tmp = targetElementData;
            targetElementData.processChildren(new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    invalidate();
                    if (null != callback) {
                        if (tmp instanceof ImageElement) {
                            callback.onResult(((ImageElement) tmp).getImagePath());
                        } else {
                            callback.onResult(null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("SvgLayer", "onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (null != callback) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }


    /**
     * Same as addSvgWithCallback with no caller callback.
     */
    public void addSvg2(SvgElement element) {
        Log.d("SvgLayer", "addSvg() called with: svgElement = [" + element + "], tag = " + element.toSvgElement());
        addSvgWithCallback(element, null);
    }

    /**
     * add svg to view and model
     *
     * @param svgElement svg element
     */
    public void addSvgWithCallback(final SvgElement svgElement, final ResultCallback2<Void> callback) {
        Log.i("SvgLayer", "addSvg() called with: svgElement = {}, callback = {}", svgElement, callback);
        // For kinds accepted by MediaUtils.isSupportedSize the element state is recorded first;
        // kind 100 (check box in addSvgElementWithFlags) is always recorded as a container.
        if (MediaUtils.isSupportedSize(svgElement.getValueKind())) {
            if (svgElement.getValueKind() == 100) {
                AppConfig.getInstance().updateElementState(svgElement.getUniqueIdValue(), true);
            } else {
                AppConfig.getInstance().updateElementState(svgElement.getUniqueIdValue(), svgElement.isContainer());
            }
        }
        // Container elements of kind 60 or 70 are reset with resetToOriginal before they are
        // stored or sent.
        if (svgElement.isContainer() && (svgElement.getValueKind() == 70 || svgElement.getValueKind() == 60)) {
            ImageElement imageElement = (ImageElement) svgElement;
            imageElement.resetToOriginal();
        }

        final int index = mSvgContainer.getChildren().indexOf(svgElement);
        if (index != -1) { //the svg has added to page before, just replace it
            // Check box: reset the other check boxes in the same group
            if (MediaUtils.isSupportedSize(svgElement.getValueKind()) && svgElement.getValueKind() == 100 && isLocked(svgElement)) {
                // Only a locked check box triggers this. For example, if B is locked in a group
                // with A and C, then A and C are marked as containers, unchecked and
                // force-checked, their draft "value" is set to "0" through sendMessage, and each
                // is submitted with its child lists, while B is left alone.
                final List<SvgElement> elements = getElementsByGroupId(svgElement.getId());
                if (elements != null && elements.size() > 0) {
                    for (SvgElement element : elements) {
                        if (!TextUtils.equals(element.getUniqueIdValue(), svgElement.getUniqueIdValue())) {
                            AppConfig.getInstance().updateElementState(element.getUniqueIdValue(), true);
                            final CheckBox2 checkBox2 = (CheckBox2) element;
                            checkBox2.setChecked(false);
                            checkBox2.setForceChecked(true);
                            final ArrayList<String> svgs = new ArrayList<>();
                            final ArrayList<String> ts = new ArrayList<>();
                            element.collectChildSvgs(svgs, ts);
                            String draftValue = element.getDraft();
                            // A draft that fails to parse is only logged; the submitBatchRetry
                            // below still runs for that element.
                            try {
                                if (!TextUtils.isEmpty(draftValue)) {
                                    JSONObject object = new JSONObject(draftValue);
                                    object.put("value", "0");
                                    mModelCallback.sendMessage(
                                            element.getUniqueIdValue(),
                                            element.getValueKind(),
                                            object.toString(),
                                            "",
                                            null);
                                }
                            } catch (Exception e) {
                                Log.e("SvgLayer", "clean radio button error");
                            }
                            mModelCallback.submitBatchRetry(
                                    element.getUniqueIdValue(),
                                    element.toSvgElement(),
                                    element.getValueKind(), svgs, ts, null);
                        }
                    }
                }
            }
            // A copy of the current child is taken before it is overwritten, so the error callback
            // can put the old state back at the same index.
            final SvgElement oldSvgElement = mSvgContainer.getChildren().get(index).copyElement();
            final ResultCallback2<Void> callbackInternal2 = new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    notifyPageControlScale();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                    // Error code 400 keeps the new element; every other error restores the copy
                    // and unhides it, which pushes a show undo entry unless performing is set.
                    if (errorCode == 400) {
                        return;
                    }

                    // failed, just revert it
                    mSvgContainer.getChildren().set(index, oldSvgElement);
                    hideSvg2(oldSvgElement.getUniqueIdValue(), false);
                    invalidate();
                    notifyPageControlScale();
                }
            };

            // Hides the toolbar again once sendMessage finishes, whether it succeeds or fails.
            final ResultCallback2<Void> textCallback = new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    updatePageControl(false);
                }

                @Override
                public void onError(int errorCode, String message) {
                    updatePageControl(false);
                }
            };

            // The new element takes the old slot; hideSvg2 then unhides it and pushes a show entry
            // unless performing is set.
            mSvgContainer.getChildren().set(index, svgElement);
            hideSvg2(svgElement.getUniqueIdValue(), false);

            // Compound elements are submitted with their collected child svgs and ts lists. In
            // view mode 2 fillable ones also go through sendMessage, and the tag is passed as the
            // extra argument only for a check box that is not checked.
            if (svgElement.isCompound()) {
                final ArrayList<String> svgs = new ArrayList<>();
                final ArrayList<String> ts = new ArrayList<>();
                svgElement.collectChildSvgs(svgs, ts);
                final String tag = svgElement.toSvgElement();
                mModelCallback.submitBatchRetry(
                        svgElement.getUniqueIdValue(),
                        tag,
                        svgElement.getValueKind(),
                        svgs,
                        ts,
                        callbackInternal2);
                if (svgElement.isFillable()) {
                    if (AppConfig.getInstance().getViewMode() == 2) {
                        updatePageControl(true);
                        boolean isCheckBox = svgElement.getValueKind() == 100 && !((CheckBox2) svgElement).isChecked();
                        mModelCallback.sendMessage(svgElement.getUniqueIdValue(),
                                svgElement.getValueKind(),
                                svgElement.toSvgString(),
                                isCheckBox ? tag : null,
                                textCallback);
                    }
                }
            } else {
                // A kind 90 text area holding only whitespace, for example "   ", has its text set
                // to null and the method returns. The element is already in the container, but the
                // model is not updated and the caller's callback is never called.
                if (svgElement.getValueKind() == 90) {
                    final SvgTextArea textArea = (SvgTextArea) svgElement;
                    if (!TextUtils.isEmpty(textArea.getText()) && TextUtils.isEmpty(textArea.getText().trim())) {
                        textArea.setText(null);
                        invalidate();
                        return;
                    }
                }
                if (svgElement.isFillable()) {
                    if (AppConfig.getInstance().getViewMode() == 2) {
                        updatePageControl(true);
                        // The full string is built before the text is cleared, then the tag is
                        // built with no text and the text is put back; reordering these lines
                        // would send the wrong string or tag.
                        String svgTag = svgElement.toSvgString();
                        final SignatureFieldElement textArea = (SignatureFieldElement) svgElement;
                        final String text = textArea.getText();
                        textArea.setText(null);
                        final String tag = svgElement.toSvgElement();
                        textArea.setText(text);
                        mModelCallback.sendMessage(
                                svgElement.getUniqueIdValue(),
                                svgElement.getValueKind(),
                                svgTag,
                                tag,
                                textCallback);
                    }
                }
                // Non-compound elements are submitted in every view mode, after any sendMessage
                // above.
                mModelCallback.submitBatchRetry(
                        svgElement.getUniqueIdValue(),
                        svgElement.toSvgElement(),
                        svgElement.getValueKind(),
                        null,
                        null,
                        callbackInternal2);
            }
            invalidate();
        } else { //the svg has not been added to page, add it to page
            // A new element is appended on top, its tag is mapped to its id for echo detection,
            // and the undo entry stores copies so later edits to the live element don't change the
            // history.
            mSvgContainer.addChild(svgElement);
            String tag = svgElement.toSvgElement();
            mTagToId.put(tag, svgElement.getUniqueIdValue());
            if (!UndoRedoManager.getInstance().performing) {
                UndoRedoManager.getInstance().pushUndo2(new UndoableAction(this,
                        0,
                        svgElement.copyElement(),
                        svgElement.copyElement()));
            }

            // When the model fails to create the element, it stays in the container but is hidden,
            // which also pushes a hide undo entry unless performing is set.
            final ResultCallback2<Void> callbackInternal = new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    notifyPageControlScale();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                    // failed, Hide it
                    hideSvg2(svgElement.getUniqueIdValue(), true);
                    invalidate();
                    notifyPageControlScale();
                }
            };
            // Compound elements are created with their child lists, others with nulls; both use
            // the same callback.
            if (svgElement.isCompound()) {
                final ArrayList<String> svgs = new ArrayList<>();
                final ArrayList<String> ts = new ArrayList<>();
                svgElement.collectChildSvgs(svgs, ts);
                mModelCallback.createElement(svgElement.getUniqueIdValue(),
                        tag,
                        svgElement.getValueKind(),
                        svgs,
                        ts,
                        callbackInternal);
            } else {
                mModelCallback.createElement(svgElement.getUniqueIdValue(),
                        tag,
                        svgElement.getValueKind(),
                        null,
                        null,
                        callbackInternal);
            }
            invalidate();
        }
    }

    /**
     * Clears only local state; the model is not told and no undo entry is pushed, and the emptied
     * caches make the next draw rebuild every copy.
     */
    public void clearAll() {
        if (null != mSvgContainer) {
            mSvgContainer.getChildren().clear();
        }
        mAttachedSvgs.clear();
        mCachedElements.clear();
        invalidate();
    }

    /**
     * Only elements already present are replaced; others in the list are ignored. Each replacement
     * is submitted without a callback, and the final hideSvgs call unhides them all under a single
     * undo entry.
     */
    public void addSvgs(List<SvgElement> elements) {
        Log.d("SvgLayer", "addSvg() called with: svgElements = [" + elements + "]");
        final List<String> ids = new ArrayList<>();
        final List<SvgElement> svgElements = new ArrayList<>();
        for (SvgElement element : elements) {
            final int index = mSvgContainer.getChildren().indexOf(element);
            if (index != -1) {
                mSvgContainer.getChildren().set(index, element);
                ids.add(element.getUniqueIdValue());
                svgElements.add(element);
            }
        }

        for (SvgElement element : svgElements) {
            if (element.isCompound()) {
                final ArrayList<String> svgs = new ArrayList<>();
                final ArrayList<String> ts = new ArrayList<>();
                element.collectChildSvgs(svgs, ts);
                mModelCallback.submitBatchRetry(element.getUniqueIdValue(), element.toSvgElement(), element.getValueKind(), svgs, ts, null);
            } else {
                mModelCallback.submitBatchRetry(element.getUniqueIdValue(), element.toSvgElement(), element.getValueKind(), null, null, null);
            }
        }
        hideSvgs(ids, false);
    }

    /**
     * Action codes, as used across this class: 0 add, 1 remove, 2 replace, 3 hide, 4 show. Adding
     * inserts a copy, so the element held by the history is never placed in the container.
     */
    @Override
    public void applyElement(int action, SvgElement baseElement) {
        switch (action) {
            case 0:
                addSvg2(baseElement.copyElement());
                break;
            case 1:
                removeSvg2(baseElement.getUniqueIdValue());
                break;
            case 2:
                replaceElement(baseElement);
                break;
            case 3:
                hideSvg2(baseElement.getUniqueIdValue(), true);
                break;
            case 4:
                hideSvg2(baseElement.getUniqueIdValue(), false);
                break;
            default:
                break;
        }
    }

    /**
     * Reverses applyElement: an added element is removed, a removed one is re-added as a copy, a
     * hide is undone by showing and a show by hiding, and a replacement is reapplied with the
     * given element.
     */
    @Override
    public void restoreElement(int action, SvgElement baseElement) {
        switch (action) {
            case 0:
                removeSvg2(baseElement.getUniqueIdValue());
                break;
            case 1:
                addSvg2(baseElement.copyElement());
                break;
            case 2:
                replaceElement(baseElement);
                break;
            case 3:
                hideSvg2(baseElement.getUniqueIdValue(), false);
                break;
            case 4:
                hideSvg2(baseElement.getUniqueIdValue(), true);
                break;
            default:
                break;
        }
    }

    /**
     * Lists support hide, show and remove; add and replace are logged and skipped.
     */
    @Override
    public void applyElementList(int action, List<SvgElement> baseElements) {
        switch (action) {
            case 3:
                hideElements(baseElements, true);
                break;
            case 4:
                hideElements(baseElements, false);
                break;
            // Each removeSvg2 call pushes its own undo entry unless performing is set.
            case 1:
                for (SvgElement element : baseElements) {
                    removeSvg2(element.getUniqueIdValue());
                }
                break;
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / UPDATE");
                break;
            default:
                break;
        }
    }

    /**
     * Reverses applyElementList; removed elements come back as copies through addSvg2, which asks
     * the model to create or resubmit them.
     */
    @Override
    public void restoreElementList(int action, List<SvgElement> baseElements) {
        switch (action) {
            case 3:
                hideElements(baseElements, false);
                break;
            case 4:
                hideElements(baseElements, true);
                break;
            case 1:
                for (SvgElement element : baseElements) {
                    addSvg2(element.copyElement());
                }
                break;
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / UPDATE");
                break;
            default:
                break;
        }
    }

    /**
     * A local removal: the model is asked to delete the element and an undo entry is pushed.
     */
    public void removeSvg2(String id) {
        removeSvgInternal(id, false);
    }

    /**
     * Elements are collected before anything is removed so the undo entry still holds them.
     * Setting performing around the loop stops per-element undo entries, leaving one entry for the
     * batch; performing is set to false afterwards whatever its earlier value.
     */
    public void removeSvgs(List<String> ids) {
        final List<SvgElement> removeElements = new ArrayList<>(ids.size());
        for (SvgElement element : mSvgContainer.getChildren()) {
            if (ids.contains(element.getUniqueIdValue())) {
                removeElements.add(element);
            }
        }

        UndoRedoManager.getInstance().performing = true;

        for (String id : ids) {
            removeSvg2(id);
        }

        UndoRedoManager.getInstance().performing = false;

        UndoRedoManager.getInstance().pushUndo2(new UndoableAction(this,
                1,
                removeElements,
                removeElements));
    }

    /**
     * Ids the model callback rejects as invalid are ignored entirely. A found element is removed
     * at once; for local removals the model is asked to delete it, and on any error other than 404
     * it is put back at its old index and unhidden. Removals coming from the model skip both the
     * request and the undo entry.
     */
    public void removeSvgInternal(String id, boolean isFromModel) {
        if (!mModelCallback.isValid(id)) {
            Log.d("SvgLayer", "removeSvg() called with: id = [" + id + "], not created by myself, ignore...");
            return;
        }
        Log.d("SvgLayer", "removeSvg() called with: id = [" + id + "], isFromModel = [" + isFromModel + "]");
        if (null != mSvgContainer) {
            final SvgElement deletedElement = findElementById(mSvgContainer.getChildren(), id);
            mDeletedElement = deletedElement;
            if (null != deletedElement) {
                if (AudioPlayerManager.getInstance(mContext).isPlaying()) {
                    AudioPlayerManager.getInstance(mContext).stopPlayback();
                }
                final int index = mSvgContainer.getChildren().indexOf(deletedElement);
                mSvgContainer.getChildren().remove(deletedElement);
                if (!isFromModel) {
                    mModelCallback.deleteElement(id, deletedElement.getValueKind(), new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void result) {
                            notifyPageControlScale();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            notifyPageControlScale();
                            if (index != -1 && errorCode != 404) {
                                try {
                                    mSvgContainer.getChildren().add(index, deletedElement);
                                    hideSvg2(deletedElement.getUniqueIdValue(), false);
                                    invalidate();
                                } catch (Exception e) {
                                    Log.w("SvgLayer", "", e);
                                }
                            }
                        }
                    });
                }
                if (!UndoRedoManager.getInstance().performing && !isFromModel) {
                    UndoRedoManager.getInstance().pushUndo2(new UndoableAction(this,
                            1,
                            deletedElement,
                            deletedElement));
                }
            }
        }
        // The drawn copy and cache entry are dropped by id even when the container had no such
        // element, so the next draw cannot reuse a stale copy.
        final SvgElement element = findElementById(mAttachedSvgs, id);
        if (element != null) {
            mAttachedSvgs.remove(element);
        }
        mCachedElements.remove(id);
        invalidate();
    }

    /**
     * Passes false for the force-checked flag and uses checked as the selected flag for signature
     * fields.
     */
    public boolean addSvgElement(String id, int svgType, String tag, boolean checked, String draftValue) {
        return addSvgElementWithFlags(id, svgType, tag, false, checked, draftValue);
    }

    /**
     * Returns true only when the tag was created locally and has now come back from the model. In
     * that case the old local element is removed as a model-side removal, except in view mode 4
     * for types 60, 70 and 120; the undo history is renamed to the new id and the mapping dropped.
     * The tag is then parsed and added in every case.
     */
    public boolean addSvgElementWithFlags(String id, int svgType, String tag, boolean isChecked,
                                          boolean checked, String draftValue) {
        Log.d("SvgLayer", "addSvg() called with: uniqueId = [" + id + "], elementType = [" + svgType + "], svgTag = [" + tag + "]");
        boolean isFound = false;
        if (mTagToId.containsKey(tag)) {
            final String oldId = mTagToId.get(tag);
            if (!(AppConfig.getInstance().getViewMode() == 4 && (svgType == 60 || svgType == 70 || svgType == 120))) {
                Log.d("SvgLayer", "Detect svg uniqueId changed from " + oldId + " to " + id);
                replaceSvg(oldId, id);
            }
            UndoRedoManager.getInstance().renameInHistory(oldId, id);
            mTagToId.remove(tag);
            isFound = true;
        }
        try {
            // Every child of the parsed root is converted and added. The casts need the parsed
            // class to fit svgType; any exception reaches the catch below, which logs it, and
            // children added before it stay in the container.
            final List<SvgElement> svgElements = Queries.parse(tag).getChildren();
            for (SvgElement element : svgElements) {
                if (element instanceof Group2 && !TextUtils.isEmpty(element.getLabel()) &&
                        (element.getLabel().startsWith("audioBubble")
                                || element.getLabel().startsWith("audioTag")
                                || element.getLabel().startsWith("textTag"))) {
                    // Labels starting with audioBubble, audioTag or textTag turn a group
                    // into its tag-element form before the type-specific conversion.
                    element = ((Group2) element).createCopy();
                }
                element.setDraft(draftValue);
                if (svgType == 30) {
                    element = ((ImageElement) element).toTextField();
                }
                if (svgType == 10) {
                    element = ((SvgPathElement) element).toPolyPath();
                }
                if (svgType == 60) {
                    element = ((ImageElement) element).toComboBox();
                    // In view mode 2 with a draft, type 60 takes the signature image path and type
                    // 70 the initials path from the page control.
                    if (!TextUtils.isEmpty(draftValue) && AppConfig.getInstance().getViewMode() == 2) {
                        ((SvgSignatureElement) element).setImagePath(mPageControl.getSignaturePath());
                    }
                }
                if (svgType == 70) {
                    element = ((ImageElement) element).toRadioButton();
                    if (!TextUtils.isEmpty(draftValue) && AppConfig.getInstance().getViewMode() == 2) {
                        ((SvgSignatureElement) element).setImagePath(mPageControl.getInitialsPath());
                    }
                }
                if (svgType == 120) {
                    element = ((ImageElement) element).toListBox();
                }
                if (svgType == 100) {//check box
                    element = ((ImageElement) element).toCheckBox();
                    ((CheckBox2) element).setForceChecked(isChecked);
                }
                // A date field gets its draft value as text only when it has no text of its own
                // and the view is in mode 2.
                if (svgType == 80) {//date field
                    element = ((SvgTextArea) element).toDateField();
                    if (TextUtils.isEmpty(((DateField) element).getText())) {
                        if (!TextUtils.isEmpty(draftValue) && AppConfig.getInstance().getViewMode() == 2) {
                            ((DateField) element).setText(element.getDraftValue());
                        }
                    }
                }
                if (svgType == 110) {
                    element = ((SvgTextArea) element).toCenteredTextAnnotation();
                }
                if (svgType == 140) {
                    element = ((SvgTextArea) element).toMediumTextAnnotation();
                }
                if (svgType == 150) {
                    element = ((SvgTextArea) element).toLongTextAnnotation();
                }
                if (svgType == 160) {
                    element = ((SvgTextArea) element).toExtraLongTextAnnotation();
                }
                if (svgType == 130) {
                    element = ((SvgTextArea) element).toShortTextAnnotation();
                }
                // The checked argument becomes the selected flag; empty text is filled from the
                // draft under the same rule as date fields.
                if (svgType == 90) {//signature Field
                    element = ((SvgTextArea) element).toSignatureFieldElement();
                    element.setSelected(checked);
                    if (TextUtils.isEmpty(((SignatureFieldElement) element).getText())) {
                        if (!TextUtils.isEmpty(draftValue) && AppConfig.getInstance().getViewMode() == 2) {
                            ((SignatureFieldElement) element).setText(element.getDraftValue());
                        }
                    }
                }
                // The id is set after conversion so that the converted object, not the parsed one,
                // carries it.
                element.setUniqueId(id);

                // When this id was the last one removed, the new element's hidden flag takes the
                // removed element's isModified value; the stored element is used once and cleared.
                if (null != mDeletedElement && mDeletedElement.getUniqueIdValue().equals(id)) {
                    Log.d("SvgLayer", "mDeleteElement==hidden" + mDeletedElement.isModified());
                    element.setHidden(mDeletedElement.isModified());
                    mDeletedElement = null;
                }
                // processChildren completes asynchronously and both outcomes only redraw.
                mSvgContainer.addChild(element);
                element.setContext(mModelCallback);
                element.processChildren(new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        invalidate();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        invalidate();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("SvgLayer", "addSvg", e);
        }
        return isFound;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Playback stops on detach only when a drawn copy is an audio bubble.
        if (hasAudioBubble()) {
            AudioPlayerManager.getInstance(mContext).stopPlayback();
        }
    }

    /**
     * A first draw for an id copies the element, moves it into screen space, draws it and caches
     * it; later draws copy the model element into the cached copy, apply the transform again and
     * draw it. Elements that are not drawable are skipped and never cached.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mScale == 0) {
            Log.i("SvgLayer", "onDraw mScale is 0 ");
            return;
        }
        for (SvgElement element : mSvgContainer.getChildren()) {
            if (element.isDrawable()) {
                if (!mCachedElements.containsKey(element.getUniqueIdValue())) {
                    final SvgElement clonedElement = element.copyElement();
                    clonedElement.setScale(mScale);
                    clonedElement.dragBy(mTx, mTy, false);
                    clonedElement.draw(canvas);
                    mCachedElements.put(element.getUniqueIdValue(), clonedElement);
                    mAttachedSvgs.add(clonedElement);

                    // The mode 2 submissions run only on the first draw for an id, since later
                    // draws take the cached branch; they run again only after the cache entry is
                    // dropped. Kind 90 elements that are selected or not interactive are submitted
                    // directly, other interactive or date preview kinds use
                    // saveTransformedElement, and any other element with a draft value uses
                    // commitSubmittedElement.
                    if (AppConfig.getInstance().getViewMode() == 2) {
                        if (clonedElement.getValueKind() == 90
                                && (clonedElement.isSelected() || !clonedElement.isInteractive())) {
                            if (clonedElement instanceof SignatureFieldElement) {
                                final SignatureFieldElement sfe = (SignatureFieldElement) clonedElement;
                                if (sfe.isCurrentUserSigner()
                                        && !TextUtils.isEmpty(sfe.getText())) {
                                    unapplyMatrix2(clonedElement);
                                    AppConfig.getInstance().updateElementState(clonedElement.getUniqueIdValue(), clonedElement.isContainer());
                                    mModelCallback.submitBatchRetry(
                                            clonedElement.getUniqueIdValue(),
                                            clonedElement.toSvgElement(),
                                            clonedElement.getValueKind(),
                                            null,
                                            null,
                                            null);
                                }
                            }
                        } else if (isInteractiveType(clonedElement) || isType80Ready(clonedElement)) {
                            saveTransformedElement(clonedElement);
                        } else if (!TextUtils.isEmpty(clonedElement.getDraftValue())) {
                            commitSubmittedElement(clonedElement);
                        }
                    }
                } else {
                    final SvgElement cachedElement = mCachedElements.get(element.getUniqueIdValue());
                    cachedElement.copyFrom(element);
                    cachedElement.setScale(mScale);
                    cachedElement.dragBy(mTx, mTy, false);
                    cachedElement.draw(canvas);
                }
            }
        }
    }

    /**
     * Children are searched from last to first, so the topmost drawn element is tested first, each
     * one as a screen-space copy so that x and y are screen coordinates.
     */
    public SvgElement selectElementByXY(float x, float y, ElementType2 type) {
        if (mScale == 0) {
            Log.i("SvgLayer", "selectElementByXY mScale is 0 ");
            return null;
        }
        final List<SvgElement> foundElements = new ArrayList<>();
        for (int i = mSvgContainer.getChildren().size() - 1; i >= 0; i--) {
            SvgElement element = mSvgContainer.getChildren().get(i);
            SvgElement clonedElement = element.copyElement();
            clonedElement.setScale(mScale);
            clonedElement.dragBy(mTx, mTy, false);
            clonedElement.updatePath();
            // With bounds left 100 and right 120 and the default padding 3, width is 60, so a
            // touch at x 150 (past 120, at most 160) becomes x 119. An aspect_ratio attribute
            // replaces the padding, and the changed x is kept for the rest of the loop.
            if (type == ElementType2.Sign && clonedElement.getValueKind() == 100 && AppConfig.getInstance().getViewMode() == 1) {//if user touch checkbox padding area but we find checkbox, we should fix it
                final RectF bounds = clonedElement.getBounds();
                float padding = 3;
                if (clonedElement.getAttributes() != null && clonedElement.getAttributes().containsKey("aspect_ratio")) {
                    padding = Float.parseFloat((String) clonedElement.getAttributes().get("aspect_ratio"));
                }
                final float width = (bounds.right - bounds.left) * padding;
                if (x > bounds.right && x <= bounds.left + width) {
                    x = bounds.right - 1;
                }
            }
            // Audio bubble searches accept only audio bubbles, and sign searches accept only kinds
            // that MediaUtils.isSupportedSize allows.
            if (clonedElement.containsPoint(x, y) && (type != ElementType2.AudioBubble || type == clonedElement.getShapeType()) &&
                    (type != ElementType2.Sign || MediaUtils.isSupportedSize(clonedElement.getValueKind()))) {
                // In view mode 2 a sign search skips fields whose assignee is missing or is not
                // the current user.
                if (type == ElementType2.Sign && MediaUtils.isSupportedSize(clonedElement.getValueKind())
                        && AppConfig.getInstance().getViewMode() == 2) {
                    final User signer = AppConfig.getInstance().getAssignee(clonedElement.getUniqueIdValue());
                    if (signer == null || !signer.isMyself()) {
                        continue;
                    }
                }
                // Elements with isModified set are never returned. A match of an unsupported kind
                // is returned at once; supported kinds are collected so that non-containers can
                // win over containers.
                if ((type == ElementType2.Select || type == ElementType2.Eraser || type == clonedElement.getShapeType()
                        || AppConfig.getInstance().getViewMode() == 1) && !clonedElement.isModified()) {
                    if (!MediaUtils.isSupportedSize(clonedElement.getValueKind())) {
                        return clonedElement;
                    } else {
                        foundElements.add(clonedElement);
                    }
                }
            }
        }
        if (foundElements.size() > 0) {
            // Candidates are in top-to-bottom order, so the first non-container found is the
            // topmost one.
            for (SvgElement foundElement : foundElements) {
                if (!foundElement.isContainer()) {
                    return foundElement;
                }
            }
            // every candidate is a container: fall back to the last one
            return foundElements.get(foundElements.size() - 1);
        }
        return null;
    }

    /**
     * Returns null for any type except Select and tests the screen-space drawn copies, so rectF
     * must be in screen coordinates. RectF.intersect counts only overlap with positive area, not
     * shared edges, and when it returns true it shrinks the rect from getBounds to the overlap.
     */
    public List<SvgElement> selectElementsInRect(RectF rectF, ElementType2 type) {
        if (type != ElementType2.Select) {
            return null;
        }
        final List<SvgElement> elements = new ArrayList<>();
        for (SvgElement element : mAttachedSvgs) {
            element.updatePath();
            if (element.getBounds().intersect(rectF)) {
                elements.add(element.copyElement());
            }
        }
        return elements;
    }

    /**
     * Only scale X and the two translations are read from the matrix, and the scale is also stored
     * in AppConfig. If Matrix.invert fails, invertMatrix stays the identity, giving inverse scale
     * 1 and translations 0.
     */
    @Override
    public void onMatrixChanged(final Matrix matrix) {
        Log.d("SvgLayer", "onDisplayMatrixChanged() called with: displayMatrix = [" + matrix + "]");
        mDisplayMatrix = matrix;
        float[] values = matrixValues(matrix);
        mScale = values[0];
        AppConfig.getInstance().setScale(mScale);
        mTx = values[2];
        mTy = values[5];

        Matrix invertMatrix = new Matrix();
        if (null != mDisplayMatrix) {
            mDisplayMatrix.invert(invertMatrix);
            values = matrixValues(invertMatrix);
            mInverseScale = values[0];
            mInverseTx = values[2];
            mInverseTy = values[5];
        }
        invalidate();
    }

    /**
     * Matrix.getValues fills nine values in row-major order: 0 is scale X, 2 translate X, 5
     * translate Y.
     */
    private float[] matrixValues(final Matrix matrix) {
        final float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Reverses the screen transform used in onDraw with the inverted matrix values, scale first
     * and then the shift, and changes the given element in place.
     */
    public void unapplyMatrix2(SvgElement svgElement) {
        Log.d("SvgLayer", "unapplyMatrix() called with: svgElement = [" + svgElement + "]");
        svgElement.setScale(mInverseScale);
        svgElement.dragBy(mInverseTx, mInverseTy, false);
    }

    @Override
    public void setPageSize(float width, float height) {
        this.mTouchX = width;
        this.mTouchY = height;
    }

    public void setModelCallback(FileActions callback) {
        this.mModelCallback = callback;
    }

    /**
     * The page control is used for the toolbar, the busy state, the signature and initials paths
     * and page refresh.
     */
    public void setPageControl(FileImportView pageControl) {
        this.mPageControl = pageControl;
    }

    public void setSelectCallback(ViewGestureHandler callback) {
        this.mSelectCallback = callback;
    }

    /**
     * Replaces matching children without any model call or undo entry, and drops their cached
     * copies so the next draw rebuilds them, which also runs the mode 2 first-draw submissions
     * again.
     */
    public void restoreElements(final List<SvgElement> elements) {
        for (SvgElement element : elements) {
            final int index = mSvgContainer.getChildren().indexOf(element);
            if (index != -1) {
                mSvgContainer.getChildren().set(index, element);
                mCachedElements.remove(element.getUniqueIdValue());
                mAttachedSvgs.remove(element);
            }
        }
        invalidate();
    }

    /**
     * Stays 0 until the first onMatrixChanged.
     */
    public float getScale() {
        return mScale;
    }

    /**
     * This layer does not consume scrolls or scale gestures.
     */
    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onScale(float factor, float focalX, float focusY, float scale) {
        return false;
    }

    /**
     * x and y are compared against the drawn screen copies. The first image or audio bubble that
     * contains the point is passed, as that copy, to startEditingElement, and the tap is consumed.
     */
    @Override
    public boolean onDoubleTap(final float x, final float y) {
        for (SvgElement element : mAttachedSvgs) {
            if (element.containsPoint(x, y)
                    && (element.getShapeType() == ElementType2.Image || element.getShapeType() == ElementType2.AudioBubble)) {
                mSelectCallback.startEditingElement(element);
                return true;
            }
        }
        return false;
    }

    /**
     * The container's hidden flag is cleared while a gesture runs and set again when it ends.
     */
    @Override
    public void onGestureStart() {
        mSvgContainer.setHidden(false);
    }

    @Override
    public void onGestureEnd() {
        mSvgContainer.setHidden(true);
    }

    /**
     * Key presses are not consumed, and isTouchable reports false for every point.
     */
    @Override
    public boolean onKeyDown(final int keyCode) {
        return false;
    }

    @Override
    public boolean isTouchable(float x, float y) {
        return false;
    }

}
