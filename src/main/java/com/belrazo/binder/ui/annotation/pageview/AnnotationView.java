/*
 * Hosts a stack of page layers (background bitmap, stored SVG elements, a drawing and editing
 * layer, a text editor and position comments) and moves annotation elements between them.
 * Selecting an element hides it in the SVG layer and hands it to the draw layer; committing
 * validates it, takes the view matrix back off it and stores it in the SVG layer, then clears the
 * draw and text layers. The background layer owns the zoom and pan matrix and broadcasts it to the
 * other layers and to this view, which keeps the matrix and its inverse for point mapping and
 * sizes four mask views around the page. Background images are decoded off the main thread with
 * downsampling and tracked through soft references so they can be recycled on detach or destroy.
 * Most public methods at the end forward to the members that do the work.
 */
package com.belrazo.binder.ui.annotation.pageview;

import com.bumptech.glide.request.RequestOptions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.BitmapCompat;

import com.belrazo.binder.ui.annotation.pageview.common.AnnotationStyleSetter;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.TextEditLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.TouchLayer;
import com.belrazo.util.BitMapUtils;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import app.model.BinderPositionComment;
import app.model.SigningTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.binder.ResultCallback2;

import app.image.BitmapUtil;

import app.annotation.AudioBubble;
import app.annotation.CenteredTextAnnotation;
import app.annotation.CheckBox2;
import app.annotation.DateField;
import app.annotation.ExtraLongTextAnnotation;
import app.annotation.ImageElement;
import app.annotation.LongTextAnnotation;
import app.annotation.MediumTextAnnotation;
import app.annotation.ShortTextAnnotation;
import app.annotation.SignatureFieldElement;
import app.annotation.SignatureItem;
import app.annotation.SvgElement;
import app.annotation.SvgSignatureScaledElement;
import app.annotation.SvgTextArea;

import callback.EraseCallback;
import callback.MatrixChangedCallback;

import fileimport.view.FileImportView;

import app.annotation.Annotation;
import app.config.AppConfig;
import app.config.ElementType2;
import app.config.TextTagData;

import app.ui.callback.FileActions;
import app.ui.callback.PresenterView;
import app.ui.callback.TouchListener;
import app.ui.callback.ViewGestureHandler;

import annotation.tools2.SignDrawer;

import app.media.MediaUtils;

import app.ui.util.DdrUtil;

import com.caverock.androidsvg.SVG;

import app.undo.UndoLayer;
import app.undo.UndoRedoManager;

/**
 * Business Logic of Annotation
 *
 */
public class AnnotationView extends AnnotationPageView implements AnnotationStyleSetter, PresenterView, ViewGestureHandler, TouchListener, TouchLayer.MatrixListener {
    private static final String TAG = "AnnotationView";
    private BackgroundLayer2 backgroundLayer;
    private SvgLayer svgLayer;
    private DrawLayer drawLayer;
    private TextEditLayer selectLayer;
    private PositionCommentLayer commentLayer;
    /**
     * Page size as given to setPageSize, before any rotation; showBackground3 derives scaledWidth
     * and scaledHeight from it.
     */
    private float pageWidth;
    private float pageHeight;
    /**
     * Page size after rotation, swapped relative to pageWidth and pageHeight when the rotation is
     * not a multiple of 180; every layer, the mask sizing and getBitmapSizeForPDFRender use this
     * pair.
     */
    private float scaledWidth;
    private float scaledHeight;
    private FileActions modelCallback;
    private FileImportView pageControl;
    /**
     * Latest matrix from the background layer, kept by reference; it stays null until the first
     * onMatrixChanged, so getBitmapSizeForPDFRender needs a matrix to have arrived first.
     */
    private Matrix pageMatrix;
    /**
     * True once a second pointer goes down and reset on the next ACTION_DOWN, so one gesture keeps
     * a single value from that point until it ends.
     */
    private boolean multiTouch = false;
    /**
     * Undoable layers keyed 1 for the SVG layer, 2 for the draw layer and 3 for the text editor;
     * filled in initLayers.
     */
    private Map<Integer, UndoLayer> layerMap = new HashMap<>();
    /**
     * Starts as the identity, so mapping view points to the page before any matrix change leaves
     * them unchanged.
     */
    private Matrix inverseMatrix = new Matrix();
    private EraseCallback eraseCallback = null;
    private MatrixChangedCallback matrixChangedCallback = null;
    /**
     * Plain views covering the strips between the view edges and the page edges; onMatrixChanged
     * resizes them.
     */
    private View leftMask, topMask, rightMask, bottomMask;
    /**
     * Soft references to background bitmaps handed to the background layer; entries pile up with
     * each new background until releaseBitmaps recycles those still reachable and empties the
     * list.
     */
    private List<SoftReference<Bitmap>> bitmapCache = new ArrayList<>();
    // last selected element id
    private String lastElementId;

    /**
     * Layers are built at once, because setters such as setPageControl and setModelCallback
     * dereference them right after inflation.
     */
    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayers();
    }

    /**
     * Picks a power-of-two sample size in two passes: first by halving the half-dimensions until
     * either fits the request, then by halving a pixel count down to twice the requested area.
     * Example with 4000x3000 and a 1024x1024 request: the first loop stops at 2, the pixel count
     * 6,000,000 drops to 1,500,000 while the sample goes 2, 4, 8, and since 1,500,000 is within
     * 85% of the 2,097,152 cap, it steps back to 4.
     */
    private static int calculateInSampleSize2(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            long totalPixels = (width * height) / inSampleSize;
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels > totalReqPixelsCap) {
                totalPixels /= 2;
                inSampleSize *= 2;
            }
            // A count well under the cap (85% or less) takes back one doubling. This can drop a
            // sample of 1 to 0: a 1100x500 image against 1024x1024 never enters either loop,
            // 550,000 is under the threshold, and the check below raises the 0 back to 1.
            if (totalPixels <= (totalReqPixelsCap * 0.85)) {
                inSampleSize = (inSampleSize) / 2;
            }
        }
        if (inSampleSize <= 0) {
            inSampleSize = 1;
        }
        Log.d(TAG, "calculateInSampleSize(), inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Both sides are scaled by the square root of 90 MiB over the current allocation, so the pixel
     * count, and with it the byte size, lands near 90 MiB. Example: a 160 MiB bitmap gives a
     * factor of 0.75, so 4000x3000 becomes 3000x2250.
     */
    private Bitmap scaleBitmapToLimit(Bitmap bitmap) {
        double inSampleSize = Math.sqrt(90 * 1024 * 1024 / (double) BitmapCompat.getAllocationByteCount(bitmap));
        int w = (int) (bitmap.getWidth() * inSampleSize);
        int h = (int) (bitmap.getHeight() * inSampleSize);
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    // release all bitmaps for background and elements
    private void releaseBitmaps() {
        if (bitmapCache.size() > 0) {
            for (SoftReference<Bitmap> ref : bitmapCache) {
                if (ref != null) {
                    Bitmap bmp = ref.get();
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
            }
            bitmapCache.clear();
        }
        if (drawLayer != null) {
            drawLayer.clear();
        }
        if (backgroundLayer != null) {
            backgroundLayer.release();
        }
    }

    /**
     * A page edge can pass the view edge when zoomed or panned, giving a negative size, so it is
     * clamped to 0 and the mask collapses.
     */
    private void setViewHeight(View view, int height) {
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
        invalidate();
    }

    /**
     * Fills only outWidth and outHeight without allocating pixels; the options stay in bounds
     * mode, so a caller reusing them must reset inJustDecodeBounds before decoding pixels.
     */
    private void decodeBounds(String path, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
    }

    /**
     * Commits a multi-element selection. Only non-null, valid elements get their drawn flag reset
     * and the matrix taken off, yet the whole list goes to addSvgs.
     */
    private void onSvgElementsDrawn(List<SvgElement> svgElements) {
        Log.d(TAG, "onDrawFinished() called with: svgElements = [" + svgElements + "]");

        if (svgLayer != null) {
            for (SvgElement element : svgElements) {
                if (element != null && element.isValid()) {//Validate element
                    element.setDrawn(false);
                    svgLayer.unapplyMatrix2(element);
                }
            }
            svgLayer.addSvgs(svgElements);
            // Dereferences pageControl, so setPageControl must have run before anything commits a
            // drawing.
            pageControl.refreshPages();
        }
        // The temporary elements are cancelled and cleared even when the SVG layer is missing,
        // leaving the draw layer empty after every commit.
        if (drawLayer != null) {
            drawLayer.cancelDrawing();
            drawLayer.clear();//Clear temp elements
        }
        if (selectLayer != null) {
            selectLayer.hideAndRemove();
        }
    }

    /**
     * Only a SignatureFieldElement takes the text; any other element, or null, is ignored without
     * committing.
     */
    private void applyTextToElement(SvgElement svgElement, String text) {
        if (svgElement != null && svgElement instanceof SignatureFieldElement) {
            SignatureFieldElement field = (SignatureFieldElement) svgElement;
            field.setText(text);
            // Commits whatever the draw layer currently holds; the callers pass that same current
            // element.
            commitDrawing();
        }
    }

    /**
     * Commits one element. A valid element without a unique id gets a random UUID first, so every
     * stored element can be found by unique id. The callback reaches the SVG layer only for a
     * valid element; for a null or invalid element it is never called from here.
     */
    private void finishDrawing(SvgElement element, ResultCallback2<Void> callback) {
        Log.i(TAG, "onDrawFinished() called with: svgElement = {}, callback = {}", element, callback);
        if (svgLayer != null && element != null) {
            if (element.isValid()) {//Validate element
                if(element.getUniqueIdValue() == null) {
                    element.setUniqueId(UUID.randomUUID().toString());
                }
                element.setDrawn(false);
                // Pages are refreshed before the matrix is taken off and the element is stored.
                pageControl.refreshPages();
                //NOTE: Unapply Current Bitmap Matrix
                svgLayer.unapplyMatrix2(element);
                svgLayer.addSvgWithCallback(element, callback);
            }
        }
        if (drawLayer != null) {
            drawLayer.cancelDrawing();
            drawLayer.clear();//Clear temp elements
        }
        if (selectLayer != null) {
            selectLayer.hideAndRemove();
        }
    }

    /**
     * The && chain checks null and feature type 90 before the cast, so the cast runs only for
     * feature type 90, which callers must reserve for SignatureFieldElement.
     */
    private boolean hasPendingText(SvgElement element) {
        return element != null && element.getFeatureType() == 90
                && !TextUtils.isEmpty(((SignatureFieldElement) element).getPendingText());
    }

    /**
     * Full-size decode; running out of memory returns null instead of crashing, so the caller can
     * fall back to a sampled decode. A missing or unreadable file also yields null.
     */
    private static Bitmap decodeBitmapSafe(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            return null;
        }
    }

    /**
     * Two-pass decode: bounds first, then pixels at the chosen sample size. RGB_565 takes 2 bytes
     * per pixel and drops alpha; a 4000x3000 file in a 1024 box samples by 4 to 1000x750, which is
     * 1,500,000 bytes. When the file cannot be read, the bounds stay negative, the sample stays 1
     * and the result is null.
     */
    private static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight, boolean isMutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = calculateInSampleSize2(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inMutable = isMutable;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            return null;
        }
    }

    /**
     * Same clamping as setViewHeight, for the left and right masks.
     */
    private void setViewWidth(View view, int width) {
        if (width < 0) {
            width = 0;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
        invalidate();
    }

    /**
     * Commits the single current element with no completion callback.
     */
    private void onSingleElementDrawn(SvgElement svgElement) {
        Log.d(TAG, "onDrawFinished() called with: svgElement = [" + svgElement + "]");
        finishDrawing(svgElement, null);
    }

    /**
     * Gets a path to an image, not text: the element must be a SvgSignatureScaledElement, and the
     * stored url is the file name with a PNG suffix ensured. An empty path (nothing chosen) leaves
     * the element as it was.
     */
    private void updateTextContent(SvgElement element, String path) {
        if (!TextUtils.isEmpty(path)) {
            ImageElement scaledElement = (SvgSignatureScaledElement) element;
            scaledElement.setImagePath(path);
            String url = MediaUtils.ensurePngSuffix(BitmapUtil.getFileName(path));
            scaledElement.setUrl(url);
            // onPrepare then updatePath rebuild the element from the new image before the draw
            // layer is redrawn.
            element.onPrepare();
            element.updatePath();
            requestRender();
        }
    }

    /**
     * Moves a stored element into editing: it is hidden in the SVG layer and handed to the draw
     * layer. In mode 2 its id is remembered so getCurrentElementId still reports it once the draw
     * layer lets go.
     */
    private void onElementSelected(final SvgElement svgElement) {
        if (svgElement != null) {
            if (AppConfig.getInstance().getMode() == 2) {
                lastElementId = svgElement.getId();
            }
            // Hide the selected element
            UndoRedoManager.getInstance().performing = true;
            // Hidden by unique id here, whereas handleSelection and selectElementsInRect pass
            // getId().
            svgLayer.hideSvg2(svgElement.getUniqueIdValue(), true);
            // The performing flag is raised only around hideSvg2. The same bracket appears in
            // handleSelection and selectElementsInRect.
            UndoRedoManager.getInstance().performing = false;
            // Mode 1 with feature type 90: a stale link clears the text and the registered link; a
            // field with a value has its text cleared and its link id (a new random UUID if it had
            // none) registered in AppConfig under the element id.
            if (svgElement instanceof SignatureFieldElement && svgElement.getFeatureType() == 90
                    && AppConfig.getInstance().getMode() == 1) {
                if (DdrUtil.isStale(svgElement.getLinkId(), svgElement.getId())) {
                    ((SignatureFieldElement) svgElement).setText("");
                    AppConfig.getInstance().putLinkId(svgElement.getId(), "");
                }
                if (!TextUtils.isEmpty(svgElement.getValue())) {
                    ((SignatureFieldElement) svgElement).setText("");
                    String hintText = svgElement.getLinkId();
                    if (TextUtils.isEmpty(hintText)) {
                        hintText = UUID.randomUUID().toString();
                        svgElement.setLinkId(hintText);
                    }
                    AppConfig.getInstance().putLinkId(svgElement.getId(), hintText);
                }
            }
            // Flag bit 0x8000 marks a grouped check box. Every other member of the group is
            // unchecked, marked modified and redrawn in the SVG layer, while the selected one goes
            // to the draw layer with the whole group; members are cast to CheckBox2, so a group
            // must contain only check boxes.
            if ((svgElement.getFlags() & 0x8000) == 0x8000) {
                List<SvgElement> group = svgLayer.getElementsByGroupId(svgElement.getGroupId());
                if (group != null) {
                    // Uncheck the other checkboxes of the group.
                    List<SvgElement> cbs = new ArrayList<>();
                    for (SvgElement element : group) {
                        if (!element.getId().equals(svgElement.getId())) {
                            CheckBox2 cb = (CheckBox2) element;
                            cb.setChecked(false);
                            cb.setModified(true);
                            cbs.add(element);
                        }
                    }
                    // Draw the others in SvgLayer.
                    if (cbs.size() > 0) {
                        svgLayer.restoreElements(cbs);
                    }
                }
                // When no group is found the group passed is null, the same as the ungrouped
                // branch.
                drawLayer.editElement(svgElement, group);
            } else {
                drawLayer.editElement(svgElement, null);
            }
        }
    }

    /**
     * Text areas are edited in the text editor layer rather than the draw layer. The draw layer
     * becomes INVISIBLE, keeping its layout, and the editor becomes visible, which makes
     * isTextEditing true. The draw callback is set before setComment so edits can report back.
     */
    @Override
    public void handleSelection(final SvgTextArea element) {
        // Hide the selected element
        UndoRedoManager.getInstance().performing = true;
        svgLayer.hideSvg2(element.getId(), true);
        UndoRedoManager.getInstance().performing = false;
        drawLayer.setVisibility(View.INVISIBLE);
        selectLayer.setVisibility(View.VISIBLE);
        selectLayer.setDrawCallback(this);
        pageControl.refreshPages();
        selectLayer.setComment(element);
    }

    public boolean hasEditableContent() {
        return backgroundLayer.hasEditableContent();
    }

    /**
     * Asks the SVG layer for the element's resource path asynchronously. The path is applied only
     * if that element is still the current one in the draw layer when the result comes back; an
     * empty result changes nothing, and an error is only logged.
     */
    public void loadResourceForElement(final String elementId) {
        if (svgLayer != null) {
            svgLayer.updateSvgValue(elementId, new ResultCallback2<String>() {
                @Override
                public void onResult(String result) {
                    if (drawLayer == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty(result)) {
                        SvgElement selectElement = drawLayer.getCurrentSvgElement();
                        if (selectElement != null && elementId.equals(selectElement.getId())) {
                            if (selectElement instanceof ImageElement) {
                                ((ImageElement) selectElement).setImagePath(result);
                                selectElement.updatePath();
                            }
                        }
                        drawLayer.invalidate();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "loadResourceForElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Returns false when no element lies under the touch. A previously edited check box with a
     * different id is unchecked but, unlike group members in onElementSelected, not marked
     * modified, and nothing is committed before the new selection.
     */
    @Override
    public boolean selectGroupElementAt(float touchX, float touchY) {
        SvgElement element = svgLayer.selectElementByXY(touchX, touchY, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectGroupElementByXY: selected element is " + element);
        if (element != null) {//Check and validate if a svg element exists in the current position.
            // Uncheck the previous selection if it is CheckBox2
            SvgElement preSelectedElem = drawLayer.getCurrentSvgElement();
            if (preSelectedElem != null && !preSelectedElem.getId().equals(element.getId()) && preSelectedElem instanceof CheckBox2) {
                CheckBox2 ckb = (CheckBox2) preSelectedElem;
                ckb.setChecked(false);
            }
            onElementSelected(element);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Maps x,y pairs in place. true applies pageMatrix, from page to view coordinates; false
     * applies the inverse, from view to page. Before the first matrix change, true leaves points
     * as they are because pageMatrix is null.
     */
    public void mapPointsByMatrix(float[] points, boolean isInverse) {
        if (pageMatrix != null && isInverse) {
            pageMatrix.mapPoints(points);
        }
        if (inverseMatrix != null && !isInverse) {
            inverseMatrix.mapPoints(points);
        }
    }

    /**
     * addAudioBubble must leave a current element in the draw layer, since its bounds, types and
     * form-field flag are reported to pageControl straight after.
     */
    public void onAudioBubbleSaved2(Annotation annotation) {
        Log.d(TAG, "onAudioBubbleSaved() called with: bubbleTagData = [" + annotation + "]");
        drawLayer.addAudioBubble(annotation);
        pageControl.setSignatureBounds(drawLayer.getCurrentSvgElement().getBounds(), drawLayer.getCurrentSvgElement().getElementType(), false, drawLayer.getCurrentSvgElement().getFeatureType(), false, drawLayer.getCurrentSvgElement().isDocumentFormField());
    }

    @Override
    public void requestRender() {
        if (drawLayer != null) {
            drawLayer.invalidate();
        }
    }

    /**
     * Like commitDrawing but passes a callback; the callback travels only with a single current
     * element, and a multi-element commit does not receive it.
     */
    public void finishCurrentDrawing(ResultCallback2<Void> callback) {
        if (drawLayer.getCurrentSvgElement() != null) {
            finishDrawing(drawLayer.getCurrentSvgElement(), callback);
        } else if (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0) {
            onSvgElementsDrawn(drawLayer.getCurrentSvgElements());
        }
    }

    /**
     * Acts only on a SignatureItem. An empty path removes the element in mode 4 and clears its
     * image and resizes it in mode 2; other modes change nothing. A non-empty path sets the image,
     * its PNG url and the new bounds.
     */
    public void updateImageElement(String path) {
        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        if (svgElement != null && svgElement instanceof SignatureItem) {
            if (TextUtils.isEmpty(path)) {
                if (AppConfig.getInstance().getMode() == 4) {
                    String elementId = svgElement.getId();
                    drawLayer.cancelDrawing();
                    svgLayer.removeSvg2(elementId);
                } else if (AppConfig.getInstance().getMode() == 2) {
                    svgElement.setDrawn(false);
                    ImageElement signatureItem = (SignatureItem) svgElement;
                    signatureItem.setImagePath(null);
                    signatureItem.setUrl(null);
                    // The larger ratio is used, so the box keeps SignDrawer's default width:height proportions and
                    // covers at least the original on both sides. Example: with x:y of 2:1, a
                    // 300x100 box becomes 300x150.
                    float scaleW = signatureItem.getWidth() / SignDrawer.defaultWidth;
                    float scaleH = signatureItem.getHeight() / SignDrawer.defaultHeight;
                    float scale = Math.max(scaleW, scaleH);
                    signatureItem.setWidth(SignDrawer.defaultWidth * scale);
                    signatureItem.setHeight(scale * SignDrawer.defaultHeight);
                    svgElement.updatePath();
                    commitDrawing();
                }
            } else {
                // The drawn flag goes false before updatePath and back to true after it, so only
                // the element's dirty rect needs redrawing.
                svgElement.setDrawn(false);// Reset the drawn flag for updating DrawLayer
                ImageElement signatureItem = (SignatureItem) svgElement;
                signatureItem.setImagePath(path);
                File file = new File(path);
                String url = MediaUtils.ensurePngSuffix(file.getName());
                signatureItem.setUrl(url);
                svgElement.updatePath();
                svgElement.setDrawn(true);
                drawLayer.invalidate(svgElement.getDirtyRect());
                pageControl.setSignatureBounds(drawLayer.getCurrentSvgElement().getBounds(), drawLayer.getCurrentSvgElement().getElementType(), false, drawLayer.getCurrentSvgElement().getFeatureType(), false, drawLayer.getCurrentSvgElement().isDocumentFormField());
            }
            // The busy state follows isCurrentElementEditable for every SignatureItem, whichever
            // branch ran.
            pageControl.setBusy(isCurrentElementEditable());
        }
    }

    /**
     * Text areas lose their text, image elements their path and url, and check boxes (checked
     * after ImageElement, so they fall in that branch) are also unchecked; any current element is
     * then committed, changed or not.
     */
    public void clearElementContent() {
        if (drawLayer != null) {
            SvgElement svgElement = drawLayer.getCurrentSvgElement();
            if (svgElement != null) {
                if (svgElement instanceof SvgTextArea) {
                    ((SvgTextArea) svgElement).setText("");
                } else if (svgElement instanceof ImageElement) {
                    ((ImageElement) svgElement).setImagePath("");
                    ((ImageElement) svgElement).setUrl("");
                    if (svgElement instanceof CheckBox2) {
                        ((CheckBox2) svgElement).setChecked(false);
                    }
                }
                commitDrawing();
            }
        }
    }

    /**
     * While annotationDisabled is true, set by startAnnotationWithTool and startEditingElement,
     * page gestures run only if a tool is active or the draw layer declines the event, and the
     * text editor is hidden; a single-finger event then goes to the draw layer, whose answer is
     * returned. Multi-touch returns true, and otherwise gestures are handled and false is
     * returned.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // Record multiple touch status
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A second pointer going down, as either raw action value, marks the rest of the
            // gesture as multi-touch.
            multiTouch = false;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == 0x105) {
            multiTouch = true;
        }
        drawLayer.setMultipleTouch(multiTouch);

        if (annotationDisabled) {
            // isToolActive is tested first, so dispatchTouch is not called while a tool is active.
            if ((drawLayer.isToolActive() || !drawLayer.dispatchTouch(event)) && selectLayer.getVisibility() != View.VISIBLE) {
                super.handleTouchEvent(event);
                handleGestureTouch(event);
            }
            if (!multiTouch && drawLayer != null) {// Handle Draw Layer for drawing
                return drawLayer.handleTouch(event);
            }
            return true;
        } else {
            super.handleTouchEvent(event);
            handleGestureTouch(event);
        }
        return false;
    }

    public void resetZoom() {
        backgroundLayer.resetMatrix();
    }

    /**
     * Scrolls the page so the element's bounds fit inside this view's window rect, padded by the
     * tool bar at the top and the sign bar at the bottom. Right and bottom overflow take
     * precedence over left and top. Example: view spanning window y 100 to 900, element bottom at
     * 950, sign bar 60, gives offsetY 110 and scrollBy(0, -110).
     */
    public void selectElementById(final String elementId) {
        if (svgLayer != null) {
            // Pan the view to make selected element fully visible
            SvgElement element = svgLayer.getElementById(elementId);
            if (element != null) {
                RectF rectF = element.getBounds();
                // Get view rect in window coordinates
                int[] loc = new int[2];
                getLocationInWindow(loc);
                RectF rect = new RectF(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight());
                float offsetX = 0.0f;
                float offsetY = 0.0f;
                if (rectF.left < rect.left) {
                    offsetX = rectF.left - rect.left;
                }
                if (rectF.top < rect.top) {
                    offsetY = rectF.top - rect.top - pageControl.getToolBarHeight();
                }
                if (rectF.right > rect.right) {
                    offsetX = rectF.right - rect.right;
                }
                if (rectF.bottom > rect.bottom) {
                    offsetY = rectF.bottom - rect.bottom + pageControl.getSignBarHeight();
                }
                // Move the view
                if (offsetX != 0.0f || offsetY != 0.0f) {
                    backgroundLayer.scrollBy(-offsetX, -offsetY);
                }
                // Select the element
                element = svgLayer.getElementById(elementId);
                onElementSelected(element);
                // In mode 2 a feature type 100 element is committed at once instead of staying in
                // the draw layer.
                if (element.getFeatureType() == 100 && AppConfig.getInstance().getMode() == 2) {
                    finishEditing();
                }
            } else {
                Log.w(TAG, "selectElementById: Can't select element by ID = {}", elementId);
            }
        }
    }

    /**
     * Resets the rotated size to the plain size and pushes it to every layer; a later
     * showBackground3 with a quarter-turn rotation swaps it.
     */
    public void setPageSize(float width, float height) {
        Log.d(TAG, "setPageSize: " + width + ", " + height);
        pageWidth = width;
        pageHeight = height;
        scaledWidth = width;
        scaledHeight = height;
        for (TouchLayer layer : layers) {
            layer.setPageSize(scaledWidth, scaledHeight);
        }
    }

    /**
     * Tracked in bitmapCache so releaseBitmaps can recycle it.
     */
    public void addBackgroundBitmap(Bitmap bitmap) {
        bitmapCache.add(new SoftReference<Bitmap>(bitmap));
        backgroundLayer.setBitmap(bitmap, true);
    }

    /**
     * Set the background bitmap with the given rotation
     */
    public void addRotatedBackgroundBitmap(Bitmap bitmap, int rotation, boolean autoFit) {
        bitmapCache.add(new SoftReference<>(bitmap));
        backgroundLayer.setBitmap(bitmap, autoFit, rotation);
    }

    /**
     * An empty path yields a blank ARGB page-sized bitmap, but only once the page size is known;
     * otherwise nothing changes. A path is decoded mutable within a 1024 box. Neither bitmap is
     * added to bitmapCache.
     */
    public void setBackgroundImage(String path) {
        if (TextUtils.isEmpty(path)) {
            if (pageWidth != 0.0f && pageHeight != 0.0f) {
                Bitmap bitmap = Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Bitmap.Config.ARGB_8888);
                backgroundLayer.setBitmap(bitmap, true);
            }
        } else {
            backgroundLayer.setBitmap(decodeScaledBitmap(path, 1024, 1024, true), true);
        }
    }

    /**
     * Show the background image with rotation
     *
     * @param path     The image path
     * @param rotation The rotation
     */
    public void showBackground3(final String path, final int rotation, boolean isGif, final boolean isOriginalImage, String mimeType) {
        // Picks one of three loaders: GIFs get a sized placeholder and are drawn by Glide,
        // original SVG files are rendered on an IO thread, and everything else is decoded in an
        // AsyncTask. Each loader reselects the current element afterwards so its resize handles
        // come back.
        Log.d(TAG, "showBackground() called with: path = [" + path + "], rotation = [" + rotation + "]], isGif = [" + isGif + "], isOriginalImage={}, contentType={}", isOriginalImage, mimeType);

        // A quarter turn swaps the page sides for every layer; 600x800 at 90 or -90 becomes
        // 800x600.
        if (rotation % 180 != 0) {
            scaledWidth = pageHeight;
            scaledHeight = pageWidth;
        } else {
            scaledWidth = pageWidth;
            scaledHeight = pageHeight;
        }
        for (TouchLayer layer : layers) {
            layer.setPageSize(scaledWidth, scaledHeight);
        }
        if (isGif) {
            // The placeholder starts at page size and is replaced by the sampled file size when
            // the bounds decode. Example: a 3000x2000 GIF in a 1024 box samples by 2, giving
            // 1500x1000.
            int width = (int) pageWidth;
            int height = (int) pageHeight;
            BitmapFactory.Options options = new BitmapFactory.Options();
            decodeBounds(path, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sample = calculateInSampleSize2(options.outWidth, options.outHeight, 1024, 1024);
                width = options.outWidth / sample;
                height = options.outHeight / sample;
            }
            // ALPHA_8 keeps the placeholder at one byte per pixel, since Glide loads the image
            // over it.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            bitmapCache.add(new SoftReference<Bitmap>(bitmap));
            backgroundLayer.setBitmap(bitmap, true, rotation);
            loadBackgroundWithGlide(path, width, height);
            // Select the element for showing the resize handler
            if (!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
                onElementSelected(svgLayer.getElementById(getCurrentElementId()));
            }
        } else if (isOriginalImage && "image/svg+xml".equalsIgnoreCase(mimeType)) {
            ThreadHelper.executeByIo(new ThreadHelper.Task<Bitmap>() {
                @Override
                public Bitmap doInBackground() throws Throwable {
                    InputStream inputStream;
                    // Files.newInputStream needs API 26; older devices use FileInputStream. Both
                    // are closed by the try-with-resources below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        inputStream = Files.newInputStream(Paths.get(path));
                    } else {
                        inputStream = new FileInputStream(path);
                    }
                    try (InputStream in = inputStream) {
                        SVG message2 = SVG.getFromInputStream(in);
                        // A document width of -1 fails the task, so onFail only logs and the
                        // background stays as before.
                        if (message2.getDocumentWidth() == -1f) {
                            throw new Throwable("SVG file width is -1");
                        }
                        // Rendered at the document size rounded up, in ARGB_8888 so transparency
                        // survives.
                        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(message2.getDocumentWidth()), (int) Math.ceil(message2.getDocumentHeight()), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        message2.renderToCanvas(canvas);
                        return bitmap;
                    }
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // The SVG and comment layers are shown once the background bitmap is in place.
                    if (svgLayer != null) {
                        svgLayer.setVisibility(View.VISIBLE);
                    }
                    if (commentLayer != null) {
                        commentLayer.setVisibility(VISIBLE);
                    }
                    bitmapCache.add(new SoftReference<Bitmap>(bitmap));
                    backgroundLayer.setBitmap(bitmap, false, rotation);
                    if (!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
                        onElementSelected(svgLayer.getElementById(getCurrentElementId()));
                    }
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onFail(Throwable t) {
                    Log.e(TAG, "read svg failed for {}", t.getMessage());
                }
            });
        } else {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap;
                    // Originals are tried at full size first; on failure the file is decoded at
                    // its own size, which keeps sample 1 but uses RGB_565 at half the bytes. A
                    // result over 100 MiB is scaled toward 90 MiB, and a total failure falls back
                    // to 5000 and then 1024 boxes. Non-original images always use the 1024 box.
                    if (isOriginalImage) { //Reading original image
                        bitmap = decodeBitmapSafe(path);
                        if (bitmap == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            try {
                                BitmapFactory.decodeFile(path, options);
                                bitmap = decodeScaledBitmap(path, options.outWidth, options.outHeight, true);
                            } catch (Exception e) {
                                Log.e(TAG, "decodeFile error");
                            }
                        }

                        if (bitmap != null) {
                            // Example: 6000x4500 in ARGB_8888 is 108,000,000 bytes, about 103 MiB,
                            // so it is scaled by about 0.935 to roughly 5608x4206.
                            if (BitmapCompat.getAllocationByteCount(bitmap) > 100 * 1024 * 1024) {
                                Log.d(TAG, "showBackground() original image too large, rescale");
                                bitmap = scaleBitmapToLimit(bitmap);
                            }
                        } else {
                            bitmap = decodeScaledBitmap(path, 5000, 5000, true);
                            if (bitmap == null) {
                                bitmap = decodeScaledBitmap(path, 1024, 1024, true);
                            }
                        }
                    } else {
                        bitmap = decodeScaledBitmap(path, 1024, 1024, true);
                    }
                    // The degrees read from the file's orientation data are applied by returning a
                    // rotated copy when they are non-zero.
                    int orientation = BitMapUtils.readPictureDegree(path);
                    int orientation1 = orientation;
                    Log.d(TAG, "rotateImage orientation={}", orientation1);
                    if (bitmap != null && orientation1 != 0) {
                        return BitMapUtils.rotateImage(orientation1, bitmap);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (svgLayer != null) {
                        svgLayer.setVisibility(View.VISIBLE);
                    }
                    if (commentLayer != null) {
                        commentLayer.setVisibility(VISIBLE);
                    }
                    bitmapCache.add(new SoftReference<Bitmap>(bitmap));
                    backgroundLayer.setBitmap(bitmap, false, rotation);
                    if (!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
                        onElementSelected(svgLayer.getElementById(getCurrentElementId()));
                    }
                }
            }.execute(path);
        }
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called on a looper thread.
     * After 80 ms Glide loads the file at the given size into the background layer, skipping its
     * memory cache.
     */
    public void loadBackgroundWithGlide(final String path, final int width, final int height) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                com.bumptech.glide.Glide.with(getContext()).load(path)
                        .apply(RequestOptions.overrideOf(width, height).skipMemoryCache(true))
                        .into(backgroundLayer);
            }
        }, 80);
    }

    /**
     * Visibility changes at once; drawing the pointer is posted to this view's queue so it runs
     * after any pending layout.
     */
    public void moveCommentTo(final float x, final float y) {
        if (commentLayer != null) {
            if (commentLayer.getVisibility() != VISIBLE) {
                commentLayer.setVisibility(VISIBLE);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    commentLayer.showCreatePositionComment2(x, y);
                }
            });
        }
    }

    /**
     * Show comment list
     */
    public void setCommentList(final List<BinderPositionComment> comments) {
        // Posted so the comments are placed after any pending layout of the comment layer.
        if (commentLayer != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    commentLayer.showPositionComments2(comments);
                }
            });
        }
    }

    /**
     * The current element is captured now, and the chosen path is applied to it later through
     * updateTextContent, even if the selection changes in between.
     */
    public void requestTextInput() {
        if (pageControl == null) {
            Log.w(TAG, "mPageControl is null");
            return;
        }
        pageControl.refreshPages();
        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        pageControl.showPageDetails(path -> updateTextContent(svgElement, path));
    }

    /**
     * Callbacks are registered again on every call. Setting annotationDisabled routes touches to
     * the draw layer in handleTouchEvent.
     */
    public void startAnnotationWithTool(ElementType2 tool) {
        Log.d(TAG, "startAnnotationWithShapeDrawTool() called with: tool = [" + tool + "]");
        drawLayer.setVisibility(View.VISIBLE);
        // ElementType2.None keeps the tool already set on drawLayer.
        if (tool != ElementType2.None) {
            drawLayer.setShapeDrawTool(tool);
        }
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.setMovableCallback(this);
        annotationDisabled = true;
    }

    /**
     * Without finish, the current drawing is not committed. The undo history is cleared either
     * way.
     */
    public void stopAnnotation2(boolean finish) {
        Log.i(TAG, "stopAnnotation() called with: save = {}", finish);
        if (finish) {
            commitDrawing();
        }
        drawLayer.setVisibility(View.GONE);
        UndoRedoManager.getInstance().clear();
        annotationDisabled = false;
    }

    public void addImage(String path) {
        drawLayer.addImage2(path);
    }

    /**
     * Unlike startAnnotationWithTool, this sets no movable callback and leaves annotationDisabled
     * as it is.
     */
    public void startDrawingAt(int strokeColor, float x, float y, float offsetX, float offsetY) {
        drawLayer.setVisibility(View.VISIBLE);
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.addSignature(strokeColor, x, y, offsetX, offsetY);
    }

    public void addSvg3(String elementId, int feature, String data,
                        boolean drawing, String signerId) {
        addSvgElement(elementId, feature, data, false, drawing, signerId);
    }

    /**
     * needUpdate picks the flagged add with true. A newly added element whose feature has a
     * supported size is selected for resizing in mode 2, except feature type 90.
     */
    public void addSvgElement(String elementId, int feature, String data, boolean needUpdate,
                              boolean drawing, String signerId) {
        Log.i(TAG, "SVG CRUD: addSvg() called with: id = {}, elementType = {}, svgTag = {}", elementId, feature, data);
        svgLayer.setVisibility(View.VISIBLE);
        boolean newAdded;
        if (needUpdate) {
            newAdded = svgLayer.addSvgElementWithFlags(elementId, feature, data, true, drawing, signerId);
        } else {
            newAdded = svgLayer.addSvgElement(elementId, feature, data, drawing, signerId);
        }
        Log.i(TAG, "addSvg: newAdded = {} id = {} svgTag = {}", newAdded, elementId, data);
        if (newAdded && MediaUtils.isSupportedSize(feature)) {
            // Select the added element for resizing, except feature type 90
            if (feature != 90 && AppConfig.getInstance().getMode() == 2) {
                selectElementById(elementId);
            }
        }
    }

    /**
     * Requires a current element in the draw layer, since it is dereferenced without a check.
     * Under the Select tool the draw layer and pageControl switch to the element's own type first,
     * and the action then depends on element type and, for Sign, feature type.
     */
    @Override
    public void editCurrentElement() {
        if (pageControl == null) {
            Log.w(TAG, "mPageControl is null");
            return;
        }
        pageControl.refreshPages();
        final SvgElement element = drawLayer.getCurrentSvgElement();
        if (drawLayer.getShapeDrawTool() == ElementType2.Select) {
            drawLayer.setShapeDrawTool(element.getElementType());
            pageControl.setShapeDrawTool(element.getElementType());
            // Handle for selection for new added element
            drawLayer.editElement(element, null);
        }
        if (element.getElementType() == ElementType2.Text) {
            handleSelection((SvgTextArea) element);
        } else if (element.getElementType() == ElementType2.Signature) {
            pageControl.showSaveDialog();
        } else if (element.getElementType() == ElementType2.AudioBubble) {
            AudioBubble bubble = (AudioBubble) element;
            pageControl.showAudioBubble(bubble.buildInfo());
        } else if (element.getElementType() == ElementType2.Sign) {
            switch (element.getFeatureType()) {
                case 90:
                    // With pending text, a dialog shows the field's label, hint and pending text,
                    // and its result is applied and committed through applyTextToElement; without
                    // it the field opens in the text editor.
                    if (hasPendingText(element)) { // Has pending text
                        SignatureFieldElement signatureFieldElement = (SignatureFieldElement) element;
                        pageControl.showShareDialog(path -> applyTextToElement(element, path), signatureFieldElement.getLabel(), signatureFieldElement.getHint(), signatureFieldElement.getPendingText());
                    } else {
                        handleSelection((SvgTextArea) element);
                    }
                    break;
                case 60:
                    pageControl.showSaveDialog();
                    break;
                case 70:
                    pageControl.clearSelection();
                    break;
                // Feature types 80 to 160 fill the field from pageControl, each cast to the class
                // that feature type must carry, redraw only the element's dirty rect and update
                // the busy state without committing.
                case 80: // 签署 - 日期
                    ((DateField) element).setText(pageControl.formatDate(new Date()));
                    drawLayer.invalidate(element.getDirtyRect());
                    pageControl.setBusy(isCurrentElementEditable());
                    break;
                case 110: // 签署 - 全名
                    ((CenteredTextAnnotation) element).setText(pageControl.getFullName());
                    drawLayer.invalidate(element.getDirtyRect());
                    pageControl.setBusy(isCurrentElementEditable());
                    break;
                case 130: // 签署 - 用户ID
                    ((ShortTextAnnotation) element).setText(pageControl.getUserDisplayId());
                    drawLayer.invalidate(element.getDirtyRect());
                    pageControl.setBusy(isCurrentElementEditable());
                    break;
                case 140: // 签署 - 邮箱
                    ((MediumTextAnnotation) element).setText(pageControl.getEmail());
                    drawLayer.invalidate(element.getDirtyRect());
                    pageControl.setBusy(isCurrentElementEditable());
                    break;
                case 150: // 签署 - 电话号码
                    ((LongTextAnnotation) element).setText(pageControl.getPhoneNumber());
                    drawLayer.invalidate(element.getDirtyRect());
                    pageControl.setBusy(isCurrentElementEditable());
                    break;
                case 160: // 签署 - 职称
                    ((ExtraLongTextAnnotation) element).setText(pageControl.getUserTitle());
                    drawLayer.invalidate(element.getDirtyRect());
                    pageControl.setBusy(isCurrentElementEditable());
                    break;
                // Toggled in place and its bounds reported again, still uncommitted.
                case 100: // 签署 - 勾选框
                    CheckBox2 checkBox = (CheckBox2) element;
                    checkBox.setChecked(!checkBox.isChecked());
                    drawLayer.invalidate(element.getDirtyRect());
                    pageControl.setSignatureBounds(element.getBounds(), element.getElementType(), false, element.getFeatureType(), false, element.isDocumentFormField());
                    pageControl.setBusy(isCurrentElementEditable());
                    break;
            }
        }
    }

    /**
     * Commits whatever was being drawn before selecting. In mode 1, touching an element of another
     * signing task switches the current task and notifies pageControl.
     */
    @Override
    public boolean selectElementAt(float touchX, float touchY) {
        SvgElement element = svgLayer.selectElementByXY(touchX, touchY, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectElementByXY: selected element is " + element);
        if (element != null) {
            commitDrawing();
            onElementSelected(element);
            // Switch to the signer of the selected element
            SigningTask user = AppConfig.getInstance().getSigningTask(element.getId());
            if (user != null && !user.equals(AppConfig.getInstance().getCurrentSigningTask()) && AppConfig.getInstance().getMode() == 1) {
                AppConfig.getInstance().setCurrentSigningTask(user);
                pageControl.onSignerChanged();
                invalidate();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Page size on screen at the current zoom, truncated to ints; a 600x800 page under a 2x matrix
     * gives 1200x1600. pageMatrix must be set.
     */
    public int[] getBitmapSizeForPDFRender() {
        int[] size = new int[2];
        RectF rect = new RectF(0, 0, scaledWidth, scaledHeight);
        pageMatrix.mapRect(rect);
        size[0] = (int) rect.width();
        size[1] = (int) rect.height();
        return size;
    }

    /**
     * Get current selected element id including temporary drawing element
     *
     * @return The selected element id
     */
    public String getCurrentElementId() {
        if (drawLayer != null && drawLayer.getCurrentSvgElement() != null) {
            return drawLayer.getCurrentSvgElement().getId();
        } else {
            // With nothing in the draw layer, mode 2 falls back to the id remembered in
            // onElementSelected, which can refer to an element that has already been committed.
            if (AppConfig.getInstance().getMode() == 2) {
                return lastElementId;
            }
        }
        return null;
    }

    public List<SvgElement> getGroupElements() {
        if (drawLayer != null) {
            return drawLayer.getElementGroups();
        }
        return null;
    }

    public float getScale() {
        return svgLayer.getScale();
    }

    /**
     * Every element in the rect is hidden in the SVG layer and passed to the draw layer as one
     * multi-selection, which commitDrawing later stores through onSvgElementsDrawn.
     */
    @Override
    public void selectElementsInRect(RectF rect) {
        List<SvgElement> elements = svgLayer.selectElementsInRect(rect, drawLayer.getShapeDrawTool());
        if (elements != null && !elements.isEmpty()) {
            // Hide the selected elements
            UndoRedoManager.getInstance().performing = true;
            for (final SvgElement element : elements) {
                svgLayer.hideSvg2(element.getId(), true);
            }
            UndoRedoManager.getInstance().performing = false;
            drawLayer.setSelectedElements(elements);
        }
    }

    /**
     * Only the Select tool starts editing. Any element already in the draw layer is committed
     * first so it is stored before being replaced; the new element is then hidden, its type
     * applied and handed to the draw layer.
     */
    @Override
    public void startEditingElement(SvgElement svgElement) {
        if (drawLayer.getShapeDrawTool() != ElementType2.Select) {
            return;
        }
        if (!annotationDisabled) {
            drawLayer.setVisibility(View.VISIBLE);
            drawLayer.setDrawCallback(this);
            drawLayer.setSelectCallback(this);
            drawLayer.setMovableCallback(this);
        }
        if (drawLayer.getCurrentSvgElement() != null) {
            commitDrawing();
        }
        svgLayer.hideSvg2(svgElement.getId(), true);
        drawLayer.applyShapeDrawTool(svgElement.getElementType(), true);
        drawLayer.editElement(svgElement, null);
        pageControl.setShapeDrawTool(svgElement.getElementType());

        // Turn annotation on after the draw layer has been set up.
        post(new Runnable() {
            @Override
            public void run() {
                // Until this runs, handleTouchEvent keeps the value annotationDisabled had when
                // the editing started.
                annotationDisabled = true;
            }
        });
    }

    /**
     * A single current element takes precedence over a multi-selection; with neither, nothing
     * happens.
     */
    @Override
    public void commitDrawing() {
        if (drawLayer.getCurrentSvgElement() != null) {
            onSingleElementDrawn(drawLayer.getCurrentSvgElement());
        } else if (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0) {
            onSvgElementsDrawn(drawLayer.getCurrentSvgElements());
        }
    }

    /**
     * The id is read before commitDrawing because committing clears drawLayer's current element. There
     * must be one when this is called.
     */
    public void deleteCurrentElement() {
        String elementId = drawLayer.getCurrentSvgElement().getId();
        commitDrawing();
        // The committed element is now stored in the SVG layer, and removing it by its id takes it
        // out.
        svgLayer.removeSvg2(elementId);
    }

    @Override
    public void selectAtTouch(MotionEvent event) {
        selectLayer.selectAtTouch(event);
    }

    @Override
    public void removeSvgElement(String elementId) {
        svgLayer.removeSvg2(elementId);
    }

    /**
     * Hit testing uses the touch point as given, and the element is removed by unique id; the
     * callback gets the point mapped into page coordinates.
     */
    @Override
    public void eraseElementAt(float x, float y) {
        // Remove SVG using model
        SvgElement element = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        if (element != null) {
            svgLayer.removeSvg2(element.getUniqueIdValue());
        }
        if (eraseCallback != null) {
            float[] points = new float[]{x, y};
            mapPointsByMatrix(points, false);
            Log.d(TAG, "eraseElementByXY: " + x + ", " + y + " -> " + points[0] + ", " + points[1]);
            eraseCallback.onErase(points[0], points[1]);
        }
    }

    /**
     * delete all svgs
     */
    public void deleteAllSvgs2() {
        Log.d(TAG, "SVG CRUD: deleteAllSvgs() called");
        svgLayer.clearAll();
    }

    /**
     * Bitmaps are released and the undo manager is detached from the page control and cleared
     * before the view goes.
     */
    @Override
    protected void onDetachedFromWindow() {
        // release allocated bitmaps
        releaseBitmaps();
        // Clear memory
        UndoRedoManager.getInstance().setView(null);
        // getInstance returns one shared manager, so clearing it clears history beyond this view.
        UndoRedoManager.getInstance().clear();
        super.onDetachedFromWindow();
    }

    /**
     * An element without an id was never stored, so only the draw layer and any open text editor
     * are cleared; a stored element is also removed from the SVG layer. A multi-selection is
     * removed only under the Select tool. Drawing is cancelled in every case.
     */
    public void deleteSelected() {
        SvgElement element = drawLayer.getCurrentSvgElement();
        if (element != null) {
            if (element.getId() == null) {
                drawLayer.clear();
                if (selectLayer.getVisibility() == View.VISIBLE) {
                    selectLayer.hideAndRemove();
                }
            } else {
                drawLayer.clear();
                svgLayer.removeSvg2(element.getId());
            }
        } else if (drawLayer.getShapeDrawTool() == ElementType2.Select) {
            List<SvgElement> elements = drawLayer.getCurrentSvgElements();
            if (elements != null && elements.size() > 0) {
                List<String> elementIds = new ArrayList<>(elements.size());
                for (SvgElement element2 : elements) {
                    elementIds.add(element2.getId());
                }
                svgLayer.removeSvgs(elementIds);
            }
        }
        if (pageControl != null) {
            pageControl.refreshPages();
        }
        drawLayer.cancelDrawing();
        if (AppConfig.getInstance().getMode() == 1 || AppConfig.getInstance().getMode() == 4) {
            if (pageControl != null) {
                pageControl.setBusy(isCurrentElementEditable());
            }
        }
    }

    @Override
    public void reshowKeyboard() {
        selectLayer.reshowKeyboard();
    }

    public void deleteSvg2(String id) {
        Log.i(TAG, "SVG CRUD: deleteSvg() called with: id = {}", id);
        // The true argument goes to removeSvgInternal unchanged; in mode 4 the text editor is also
        // hidden.
        svgLayer.removeSvgInternal(id, true);
        if (selectLayer != null && 4 == AppConfig.getInstance().getMode()) {
            selectLayer.hideAndRemove();
        }
    }

    /**
     * The current element must be a CheckBox2; it is toggled, marked modified and committed.
     */
    public void toggleCurrentCheckbox() {
        SvgElement element = drawLayer.getCurrentSvgElement();
        if (element != null) {
            CheckBox2 checkBox = (CheckBox2) element;
            checkBox.setChecked(!checkBox.isChecked());
            checkBox.setModified(true);
            commitDrawing();
        }
    }

    @Override
    public void layoutTextEditor() {
        selectLayer.layoutEditor(false);
    }

    public void showDrawLayer() {
        drawLayer.setVisibility(View.VISIBLE);
        // Any current element is committed as soon as the layer is shown.
        commitDrawing();
    }

    /**
     * Arrow lines take the color for both fill and stroke; every other tool takes it as stroke,
     * with the fill set to null.
     */
    public void setColor(int color) {
        if (drawLayer != null) {
            if (drawLayer.getShapeDrawTool() == ElementType2.ArrowLine) {
                drawLayer.setFillColor(color);
                drawLayer.setStrokeColor(color);
            } else {
                drawLayer.setStrokeColor(color);
                drawLayer.setFillColor(null);
            }
        }
    }

    public void setEraseCallback(EraseCallback callback) {
        this.eraseCallback = callback;
    }

    @Override
    public void setFillColor(Integer color) {
        if (drawLayer != null) {
            drawLayer.setFillColor(color);
        }
    }

	@Override
    public void setFontSize(float fontSize){
        if (drawLayer != null) {
            drawLayer.setFontSize(fontSize);
        }
    }


    @Override
    public void setStrokeColor(Integer color) {
    }

    public void setMatrixChangedCallback(MatrixChangedCallback callback) {
        this.matrixChangedCallback = callback;
    }

    /**
     * Passed straight to the SVG layer, which exists from construction on.
     */
    public void setModelCallback(FileActions modelCallback) {
        this.modelCallback = modelCallback;
        svgLayer.setModelCallback(modelCallback);
    }

    /**
     * Must run before anything that commits, refreshes pages or checks editability, since those
     * dereference pageControl. Every layer, plus the shared undo manager, gets the same instance.
     */
    public void setPageControl(FileImportView lhsView) {
        Log.w(TAG, "setPageControl pageControl=" + lhsView);
        this.pageControl = lhsView;
        drawLayer.setPageControl(pageControl);
        svgLayer.setPageControl(pageControl);
        selectLayer.setPageControl(pageControl);
        commentLayer.setPageControl(pageControl);
        // Set page control for the undo/redo manager
        UndoRedoManager.getInstance().setView(pageControl);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        if (commentLayer != null) {
            commentLayer.setPositionCommentDragListener(listener);
        }
    }

    /**
     * false changes nothing; true redraws the SVG layer.
     */
    public void setPrimary(boolean isPrimary) {
        if (isPrimary && svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    public void setShapeDrawTool(ElementType2 shapeDrawTool) {
        Log.d(TAG, "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawTool + "]");
        // Committed before switching, so the current element is stored under the tool it was drawn
        // with.
        commitDrawing();
        if (pageControl != null) {
            pageControl.refreshPages();
        }
        drawLayer.setShapeDrawTool(shapeDrawTool);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        if (drawLayer != null) {
            drawLayer.setStrokeWidth(strokeWidth);
        }
    }

    public void setTextTagData(TextTagData textTagData) {
        drawLayer.setTextTagData(textTagData);
        // A current element means the editor may be showing, so it is laid out again for the new
        // text settings.
        if (drawLayer.getCurrentSvgElement() != null) {
            layoutTextEditor();
        }
    }

    /**
     * Drawing is cancelled and the busy state updated only when pageControl is set.
     */
    public void finishEditing() {
        commitDrawing();
        if (pageControl != null) {
            pageControl.refreshPages();
            drawLayer.cancelDrawing();
            if (AppConfig.getInstance().getMode() == 1) {
                pageControl.setBusy(isCurrentElementEditable());
            }
        }
    }

    @Override
    public boolean isTextEditing() {
        return selectLayer != null && selectLayer.getVisibility() == View.VISIBLE;
    }

    /**
     * Unlike stopAnnotation2, this leaves the draw layer visible and the undo history intact;
     * pageControl must be set.
     */
    public void saveAndStop(ResultCallback2<Void> callback) {
        finishCurrentDrawing(callback);
        pageControl.refreshPages();
        drawLayer.cancelDrawing();
        if (AppConfig.getInstance().getMode() == 1) {
            pageControl.setBusy(isCurrentElementEditable());
        }
    }

    public void updateElementData(final String oldId, final String newId) {
        // The same rename is applied to the undo history so later undo and redo steps refer to the
        // new id.
        svgLayer.replaceSvg(oldId, newId);
        // Change ID in the UndoRedoManager
        UndoRedoManager.getInstance().renameInHistory(oldId, newId);
    }

    /**
     * Stores the matrix and its inverse, publishes the page rect on screen and sizes the masks to
     * it. Example: a 1080-wide view with the page spanning 40 to 1000 gives a 40 left mask and an
     * 80 right mask. A matrix that cannot be inverted leaves inverseMatrix at its previous value.
     */
    @Override
    public void onMatrixChanged(Matrix matrix) {
        pageMatrix = matrix;
        matrix.invert(inverseMatrix);
        RectF pageRect = new RectF();
        matrix.mapRect(pageRect, new RectF(0, 0, scaledWidth, scaledHeight));
        AppConfig.getInstance().setPageRect(pageRect);
        setViewWidth(leftMask, (int) pageRect.left);
        setViewWidth(rightMask, (int) (getWidth() - pageRect.right));
        setViewHeight(topMask, (int) pageRect.top);
        setViewHeight(bottomMask, (int) (getHeight() - pageRect.bottom));
        if (matrixChangedCallback != null) {
            matrixChangedCallback.onMatrixChanged(matrix);
        }
    }

    /**
     * Add order sets the z-order: background, SVG, draw, text editor and comments, with the masks
     * last so they cover anything drawn outside the page. The draw and text layers start hidden.
     */
    protected void initLayers() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Add background layer at bottom
        backgroundLayer = new BackgroundLayer2(getContext());
        addView(backgroundLayer, params);
        // Add annotation layer at middle
        svgLayer = new SvgLayer(getContext());
        addView(svgLayer, params);
        drawLayer = new DrawLayer(getContext());
        drawLayer.setVisibility(View.GONE);
        addView(drawLayer, params);
        selectLayer = new TextEditLayer(getContext());
        selectLayer.setVisibility(View.GONE);
        addView(selectLayer, params);
        commentLayer = new PositionCommentLayer(getContext());
        addView(commentLayer, params);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        params1.gravity = Gravity.LEFT;

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        params2.gravity = Gravity.RIGHT;

        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        params3.gravity = Gravity.TOP;

        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        params4.gravity = Gravity.BOTTOM;

        leftMask = new View(getContext());
        addView(leftMask, params1);
        rightMask = new View(getContext());
        addView(rightMask, params2);
        topMask = new View(getContext());
        addView(topMask, params3);
        bottomMask = new View(getContext());
        addView(bottomMask, params4);
        // Register the undoable layers
        layerMap.put(1, svgLayer);
        layerMap.put(2, drawLayer);
        layerMap.put(3, selectLayer);
        // Add matrix listener
        backgroundLayer.addMatrixListener(svgLayer);
        backgroundLayer.addMatrixListener(drawLayer);
        backgroundLayer.addMatrixListener(selectLayer);
        backgroundLayer.addMatrixListener(commentLayer);
        backgroundLayer.addMatrixListener(this);
        // Add layers
        layers.add(drawLayer);
        layers.add(svgLayer);
        layers.add(backgroundLayer);
        layers.add(selectLayer);
        if (commentLayer != null) {
            layers.add(commentLayer);
        }
        svgLayer.setSelectCallback(this);
        selectLayer.setSelectCallback(this);
    }

    /**
     * In mode 1 any current element counts as editable. Otherwise pageControl.isPathValid decides,
     * given the element id or null, and a valid path then defers to the element's own flag, with
     * no element meaning true.
     */
    @Override
    public boolean isCurrentElementEditable() {
        if (AppConfig.getInstance().getMode() == 1 &&
                drawLayer.getCurrentSvgElement() != null) {
            return true;
        } else {
            String elementId = drawLayer.getCurrentSvgElement() != null ? drawLayer.getCurrentSvgElement().getId() : null;
            if (pageControl.isPathValid(elementId)) {
                if (drawLayer.getCurrentSvgElement() != null) {
                    return drawLayer.getCurrentSvgElement().isEditable();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    public void invalidateSvgLayer() {
        if (svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    /**
     * @return True if any drawing item is selected
     */
    public boolean hasSelection() {
        return drawLayer != null && (drawLayer.getCurrentSvgElement() != null
                || drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0);
    }

    /*
     * The page containers (image, PDF and meeting-share pages) drive this view by these names;
     * each hands on to the member above that does the work.
     */

    /**
     * Leaving the page commits what is being drawn.
     */
    public void onPageHidden() {
        // Leaving the page commits and then hides the draw layer.
        stopAnnotation2(true);
    }

    /**
     * Stops annotating; revert drops what is being drawn instead of committing it.
     */
    public void cancelAnnotation(boolean revert) {
        // revert true skips the commit; the undo history is cleared either way.
        stopAnnotation2(!revert);
    }

    public void onPageSelected() {
        setPrimary(true);
    }

    public void onPageDeselected() {
        // setPrimary(false) causes no redraw.
        setPrimary(false);
    }

    public void onPageShown() {
        setPrimary(true);
    }

    public void onPageRendered() {
        invalidateSvgLayer();
    }

    public void onPageEdited() {
        invalidateSvgLayer();
    }

    /**
     * Commits with the callback and cancels drawing.
     */
    public void onLoadCompleted(ResultCallback2<Void> callback) {
        saveAndStop(callback);
    }

    public void resetTool() {
        if (drawLayer != null) {
            drawLayer.cancelDrawing();
        }
    }

    public void recycle() {
        // Unlike destroy, keeps the undo manager and its history.
        releaseBitmaps();
    }

    /**
     * Same cleanup as onDetachedFromWindow, without detaching the view.
     */
    public void destroy() {
        releaseBitmaps();
        UndoRedoManager.getInstance().setView(null);
        UndoRedoManager.getInstance().clear();
    }

    public boolean canSupportAnnotations() {
        return hasEditableContent();
    }

    /**
     * The page may be zoomed (and turned) while no drawing tool takes the gestures.
     */
    public boolean supportsZoom() {
        return drawLayer == null || !drawLayer.isToolActive();
    }

    public boolean isEditable() {
        return hasEditableContent();
    }

    public void removeElement(String elementId) {
        deleteSvg2(elementId);
    }

    /**
     * Shows a check box field; its element's content "1" means checked.
     */
    public void setSignElement(String elementId, int type, String svgTag, String content, boolean readOnly,
                               String draftValue) {
        // The readOnly argument goes to the drawing parameter and draftValue to signerId, while
        // the checked state becomes needUpdate, choosing the flagged add.
        addSvgElement(elementId, type, svgTag, "1".equals(content), readOnly, draftValue);
    }

    public void setElement(String elementId, int type, String svgTag, boolean readOnly, String draftValue) {
        // Adds without the flagged update; readOnly goes to the drawing parameter and draftValue
        // to signerId.
        addSvg3(elementId, type, svgTag, readOnly, draftValue);
    }

    public void loadElements(String svgTags) {
        invalidateSvgLayer();
    }

    public void setBitmap(Bitmap bitmap) {
        addBackgroundBitmap(bitmap);
    }

    public void setBitmapWithRotation(Bitmap bitmap, int rotation, boolean autoFit) {
        addRotatedBackgroundBitmap(bitmap, rotation, autoFit);
    }

    public void mapPoints(float[] points, boolean reverse) {
        mapPointsByMatrix(points, reverse);
    }

    public void showMedia(String path, int rotation, boolean isGif, boolean isOriginalImage, String mimeType) {
        showBackground3(path, rotation, isGif, isOriginalImage, mimeType);
    }

    public void onToolSettingsChanged(Annotation settings) {
        // The Annotation passed must also be a TextTagData, since setTextTagData takes one.
        setTextTagData(settings);
    }

    public void applyToolSettings(Annotation settings) {
        onToolSettingsChanged(settings);
    }

    public void showPositionComments(List<BinderPositionComment> comments) {
        setCommentList(comments);
    }

    /**
     * Moves the position-comment pointer; (-1, -1) takes it off the page.
     */
    public void setPointer(float x, float y) {
        moveCommentTo(x, y);
    }

    public void mapId(String oldId, String newId) {
        updateElementData(oldId, newId);
    }

    public void selectElement(String elementId) {
        selectElementById(elementId);
    }

    public void setEditableElementType(ElementType2 type) {
        startAnnotationWithTool(type);
    }

    public void switchTool(ElementType2 type) {
        setEditableElementType(type);
    }

    public void drawShape(int strokeColor, float x, float y, float offsetX, float offsetY) {
        startDrawingAt(strokeColor, x, y, offsetX, offsetY);
    }

    /**
     * Puts text into the field being edited.
     */
    public void setValue(String text) {
        // Applies only when the current element is a SignatureFieldElement, and then commits it.
        applyTextToElement(drawLayer.getCurrentSvgElement(), text);
    }

    public void updateText(String text) {
        setValue(text);
    }

    public void refreshElement(String text) {
        setValue(text);
    }

    public void selectTextTag(String elementId) {
        selectElementById(elementId);
    }

    public void endEditing() {
        finishEditing();
    }

    /**
     * A finger went down on the page: hide the text editor while it moves.
     */
    public void onPageTouched() {
        // Only an open text editor hides its keyboard; nothing else reacts to the touch.
        if (selectLayer != null && selectLayer.getVisibility() == View.VISIBLE) {
            selectLayer.hideKeyboard();
        }
    }

    public void onPageTouchReleased() {
        if (selectLayer != null && selectLayer.getVisibility() == View.VISIBLE) {
            // Relays the editor out after the touch, without reopening the keyboard through
            // reshowKeyboard.
            selectLayer.layoutEditor(false);
        }
    }

    public void onTouched() {
        onPageTouched();
    }

    public void onTouchReleased() {
        onPageTouchReleased();
    }
}
