/*
 * Transparent overlay view that hosts a single active DrawTool, which creates, selects and edits
 * annotation elements on the page. Style values and callbacks are cached in fields and forwarded
 * to the current tool, and applyShapeDrawTool pushes all of them into each newly created tool.
 * Touch, scale, scroll, double-tap and key input reach the tool only while it is active, and
 * afterwards only the affected region is repainted. onMatrixChanged takes the page-to-screen
 * matrix, caches its scale, its translation and their inverse, and uses them to move between
 * screen and page coordinates for the current element. The selection box and the selection reports
 * to the page control are derived from the tool's current element or selected items.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.ui.annotation.pageview.common.AnnotationStyleSetter;
import com.belrazo.util.Log;

import app.annotation.SvgElement;
import app.annotation.ImageElement;
import app.annotation.SvgTextArea;
import app.media.MediaUtils;
import app.model.SigningTask;
import app.ui.callback.PresenterView;
import app.ui.callback.TouchListener;
import app.ui.callback.ViewGestureHandler;
import app.ui.util.DdrUtil;
import app.undo.UndoLayer;
import annotation.tools2.AudioBubbleTool;
import annotation.tools2.BaseItemTool;
import annotation.tools2.DrawTool;
import annotation.tools2.DrawToolFactory;
import annotation.tools2.SelectionTool;
import annotation.tools2.SignDrawer;
import annotation.tools2.TouchState;
import fileimport.view.FileImportView;

import app.annotation.Annotation;
import app.config.AppConfig;
import app.config.ElementType2;
import app.config.TextTagData;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawLayer extends View implements TouchLayer, AnnotationStyleSetter,
        TouchLayer.MatrixListener, UndoLayer {

    /**
     * Defaults cached here so that a tool created before any setter call still gets a colour and
     * width.
     */
    private Integer strokeColor = Color.BLUE;
    private float strokeWidth = 3.0f;
    private Integer fillColor;
    private float fontSize;

    private PresenterView drawCallback;
    private ViewGestureHandler selectCallback;
    private TouchListener movableCallback;
    private Matrix matrix;
    private RectF pageRect = new RectF();
    private ElementType2 shapeType;
    private DrawTool tool;
    private float pageWidth;
    private float pageHeight;
    private TextTagData textTagData;

    private FileImportView pageControl;

    /**
     * Scale and translation of the latest page-to-screen matrix; they move copies of grouped
     * elements onto the screen.
     */
    private float scaleX;
    private float translateX;
    private float translateY;

    /**
     * Scale and translation of the inverted matrix, used to turn screen positions back into page
     * positions.
     */
    private float inverseScale;
    private float inverseTranslateX;
    private float inverseTranslateY;

    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Padded union of the current element and its group; null means no box is drawn.
     */
    private RectF selectionBounds;
    /**
     * Elements selected together with the current one; null or empty removes the selection box.
     */
    private List<SvgElement> elementGroups;

    /**
     * When set, gesture start and end also refresh the UI for a tool that is not active.
     */
    private boolean multipleTouch;

    /**
     * Current element's geometry in page coordinates, written back to the element by
     * onMatrixChanged while a SignDrawer is the tool.
     */
    private float elementX;
    private float elementY;
    private float elementWidth;
    private float elementHeight;
    private float elementFontSize = 9;

    public DrawLayer(Context context) {
        super(context);
    }

    private float[] getMatrixValues(Matrix matrix) {
        float[] fs = new float[9];
        matrix.getValues(fs);
        return fs;
    }

    /**
     * A new selection tool is created only when the current tool is not already one, so an
     * existing selection tool is reused and then reset.
     */
    private void selectElements(List<SvgElement> elementDatas) {
        pageControl.refreshPages();
        if (!(tool instanceof SelectionTool)) {
            tool = DrawToolFactory.create(ElementType2.Select);
            tool.setHostLayer(this);
        }
        tool.reset();
        ((SelectionTool) tool).setSelectedItems(elementDatas);
        invalidate();
        refreshSelectionUi();
    }

    private void selectElement(SvgElement data) {
        pageControl.refreshPages();
        tool.reset();
        tool.setCurrentSvgElement(data);
        invalidate();
        refreshSelectionUi();
    }

    /**
     * Precedence groups this as (color & 0x00FFFFFF) | (alpha << 24). Example: 0.2 gives alpha 51,
     * so 0xFF0000FF becomes 0x330000FF; a value of 1.5 is clamped to 255.
     */
    private int withAlpha(float alpha01, int color) {
        int alpha = Math.min(255, Math.max(0, (int) (alpha01 * 255f)));
        return color & 0x00FFFFFF | alpha << 24;
    }

    private List<SvgElement> copyElements(List<SvgElement> elementDatas) {
        // Sized to the input so the list never needs to grow while copies are added.
        List<SvgElement> dataList = new ArrayList<>(elementDatas.size());

        for (SvgElement data : elementDatas) {
            dataList.add(data.copyElement());
        }

        return dataList;
    }

    /**
     * Report the bounds of the current selection to the page control.
     */
    private void refreshSelectionUi() {
        // Does nothing before a page control is set or while no tool exists.
        if (pageControl == null || tool == null) {
            return;
        }

        SvgElement currentElement = tool.getCurrentSvgElement();
        if (currentElement != null) {
            RectF bounds = currentElement.getBounds();

            // Skip all-zero bounds.
            if (bounds.left == 0 && bounds.top == 0 && bounds.right == 0 && bounds.bottom == 0) {
                return;
            }

            // The global selected element is recorded before the page control is asked to refresh.
            AppConfig.getInstance().setSelectedElement(tool.getCurrentSvgElement());

            pageControl.refreshPages();
            pageControl.setSignatureBounds(currentElement.getBounds(),
                    currentElement.getShapeType(), false, currentElement.getValueKind(),
                    DdrUtil.isVariableInElement(currentElement.getName(),
                            currentElement.getUniqueIdValue()), currentElement.isTopLayer());
        } else if (tool instanceof SelectionTool) {
            pageControl.setSignatureBounds(((SelectionTool) tool).getUnionBounds(),
                    ElementType2.Select, true, -1, false, false);
        }
    }

    /**
     * Fill is the task colour or default colour at 20% alpha and the dashed stroke is the same
     * colour at full alpha; with no current element both paints keep Paint's default black.
     */
    private void drawSelectionBox(Canvas canvas) {
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(6.0f);

        SvgElement selectedElement = tool.getCurrentSvgElement();
        if (selectedElement != null) {
            SigningTask task =
                    AppConfig.getInstance().getSigningTask(selectedElement.getUniqueIdValue());
            if (task != null) {
                fillPaint.setColor(withAlpha(0.2f, task.getColor()));
                strokePaint.setColor(task.getColor());
            } else {
                fillPaint.setColor(withAlpha(0.2f, AppConfig.getInstance().getDefaultColor()));
                strokePaint.setColor(AppConfig.getInstance().getDefaultColor());
            }
        }
        strokePaint.setAntiAlias(true);
        // Dash pattern of 10 units drawn, then 10 units skipped.
        PathEffect dash = new DashPathEffect(new float[] {10, 10}, 0);
        strokePaint.setPathEffect(dash);

        if (selectionBounds != null) {
            canvas.drawRoundRect(selectionBounds, 6, 6, fillPaint);
            canvas.drawRoundRect(selectionBounds, 6, 6, strokePaint);
        }
    }

    /**
     * The current element's bounds are joined with those of the other group members, then padded
     * by 15 on every side; for example, bounds (100,100,200,150) alone become (85,85,215,165).
     */
    private void updateSelectionBounds(SvgElement data) {
        if (elementGroups == null || elementGroups.isEmpty()) {
            selectionBounds = null;
        } else {
            int inset = 15;

            RectF bounds = data.getBounds();
            for (SvgElement selected : elementGroups) {
                // Members with the same id as the current element are skipped, so it is not
                // counted twice.
                if (!selected.getUniqueIdValue().equals(data.getUniqueIdValue())) {
                    // Working on a copy leaves the stored group member unchanged while it is
                    // scaled and moved into screen position.
                    selected = selected.copyElement();
                    // Scale
                    selected.setScale(scaleX);
                    // Translate
                    selected.dragBy(translateX, translateY, false);

                    selected.updatePath();
                    bounds.union(selected.getBounds());
                }
            }

            if (bounds != null) {
                selectionBounds = new RectF(
                        bounds.left - inset,
                        bounds.top - inset,
                        bounds.right + inset,
                        bounds.bottom + inset);
            }
        }
    }

    public void addImage2(String imageUri) {
        Log.d("DrawLayer", "addImage() called with: path = [" + imageUri + "]");
        // With the sign tool, the URI becomes the signer's text value; any other tool must be a
        // BaseItemTool, or the cast throws.
        if (shapeType == ElementType2.Sign) {
            ((SignDrawer) tool).setTextValue(imageUri);
            invalidate();
        } else {
            BaseItemTool drawTool = (BaseItemTool) tool;
            drawTool.insertImage(imageUri);
            invalidate();
            refreshSelectionUi();
        }
    }

    /**
     * Add a signature at the specified location.
     */
    public void addSignature(int id, float left, float top, float wdth, float wdthVersion) {
        // The tool is switched first so the calls that follow configure the new sign tool.
        setShapeDrawTool(ElementType2.Sign);
        tool.setSignatureId(id);
        tool.setDrawCallback(drawCallback);
        // Font size is 30% of the given height; for example, a height of 100 gives 30.
        setFontSize(wdthVersion * 0.3f);
        tool.placeSignature(left, top, wdth, wdthVersion,
                (int) (9.0f * scaleX), scaleX);

        // Screen to page conversion. Example: inverseScale 0.5, inverseTranslateX -20 and left 240
        // give elementX 100; the font is kept at its unscaled 9.
        elementX = inverseScale * left + inverseTranslateX;
        elementY = inverseScale * top + inverseTranslateY;
        elementWidth = inverseScale * wdth;
        elementHeight = inverseScale * wdthVersion;
        elementFontSize = 9;
    }

    /**
     * Display multiple selections at once.
     *
     * @param elements Mulitiple Svg elements to be selected
     */
    public void setSelectedElements(List<SvgElement> elements) {
        // Only a selection tool accepts several elements; any other tool causes just a warning.
        if (tool instanceof SelectionTool) {
            setVisibility(View.VISIBLE);
            ((SelectionTool) tool).setSelectedItems(elements);
            invalidate();
        } else {
            Log.w("DrawLayer", "The multiple selection can only apply to Select tool");
        }
    }

    public void editElement(SvgElement data, List<SvgElement> selectedElementGroups) {
        Log.d("DrawLayer", "editSelectedElement() called with: svgElement = [" + data + "]");
        if (data == null) {
            return;
        }
        setVisibility(View.VISIBLE);

        // Geometry is captured and onPrepare called only for value kinds that MediaUtils accepts.
        if (MediaUtils.isSupportedSize(data.getValueKind())) {
            if (data instanceof ImageElement) {
                ImageElement imageData = (ImageElement) data;

                elementX = inverseScale * imageData.getPosX() + inverseTranslateX;
                elementY = inverseScale * imageData.getPosY() + inverseTranslateY;
                elementWidth = inverseScale * imageData.getWidth();
                elementHeight = inverseScale * imageData.getHeight();
            } else if (data instanceof SvgTextArea) {
                SvgTextArea textAreaData = (SvgTextArea) data;

                elementX = inverseScale * textAreaData.getX() + inverseTranslateX;
                elementY = inverseScale * textAreaData.getY() + inverseTranslateY;
                elementWidth = inverseScale * textAreaData.getWidth();
                elementHeight = inverseScale * textAreaData.getHeight2();
                elementFontSize = inverseScale * textAreaData.getBaseFontSize();
            }
            data.onPrepare();
        }

        if (tool != null) {
            tool.setCurrentSvgElement(data);
        }
        if (pageControl != null) {
            pageControl.showDocument(data);

            refreshSelectionUi();
        }

        // Must be stored before updateSelectionBounds, which reads the group.
        elementGroups = selectedElementGroups;

        updateSelectionBounds(data);
        // Only the element's hit area is repainted.
        invalidate(data.getHitBounds());
    }

    public boolean handleTouch(MotionEvent e) {
        if (tool != null) {
            TouchState state = tool.handleTouchEvent(e);
            if (state == null) {
                return false;
            }
            if (state.selected) {
                // The page control is refreshed only when something is selected and the tool
                // reports a change; needsRedraw asks for a full selection report, otherwise only
                // the pages are refreshed.
                if (tool.getCurrentSvgElement() != null
                        || (tool instanceof SelectionTool) && ((SelectionTool) tool)
                                .getSelectedItems() != null
                                && ((SelectionTool) tool).getSelectedItems().size() > 0) {
                    if (pageControl != null && tool.isModified()) {
                        if (state.needsRedraw) {
                            refreshSelectionUi();
                        } else {
                            pageControl.refreshPages();
                        }
                    }
                }

                // When the gesture finishes, the element's new geometry is captured in page
                // coordinates and the selection box follows it.
                if (state.done) {
                    SvgElement data = getCurrentSvgElement();
                    if (data != null) {
                        if (data instanceof ImageElement) {
                            ImageElement imageData = (ImageElement) data;

                            elementX = inverseScale * imageData.getPosX() + inverseTranslateX;
                            elementY = inverseScale * imageData.getPosY() + inverseTranslateY;
                            elementWidth = inverseScale * imageData.getWidth();
                            elementHeight = inverseScale * imageData.getHeight();
                        } else if (data instanceof SvgTextArea) {
                            SvgTextArea textAreaData = (SvgTextArea) data;

                            elementX = inverseScale * textAreaData.getX() + inverseTranslateX;
                            elementY = inverseScale * textAreaData.getY() + inverseTranslateY;
                            elementWidth = inverseScale * textAreaData.getWidth();
                            elementHeight = inverseScale * textAreaData.getHeight2();
                            elementFontSize = inverseScale * textAreaData.getBaseFontSize();
                        }
                        updateSelectionBounds(data);
                    }
                }
                // A partial repaint is used when the tool supplies bounds, otherwise the whole
                // layer is repainted.
                if (state.bounds != null) {
                    invalidate(state.bounds);
                } else {
                    invalidate();
                }
            }
            // A null state returns false above; otherwise the tool's active flag decides whether
            // the event is consumed.
            return state.active;
        }

        return false;
    }

    public void addAudioBubble(Annotation musicBubbleInfo) {
        // The icon is written to a cache PNG named with the current time, so each bubble gets its
        // own file; a failed write is only logged and the path is still passed on.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), musicBubbleInfo.iconResId);

        String path = getContext().getCacheDir() + "/audio_bubble_" + System.currentTimeMillis()
                + ".png";

        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e("DrawLayer", "Error when save picture.", e);
        }

        if (tool != null) {
            // The current tool must be an AudioBubbleTool here, or the cast throws.
            AudioBubbleTool bubbleTool = (AudioBubbleTool) tool;
            bubbleTool.updateBubble2(musicBubbleInfo, path, bitmap.getWidth(), bitmap.getHeight());
        }

        // The tool receives only the file path and the size, so the bitmap is recycled straight
        // after and must not be used again.
        bitmap.recycle();

        invalidate();
    }

    public void cancelDrawing() {
        if (tool != null) {
            tool.reset();
        }

        invalidate();
    }

    public void applyShapeDrawTool(ElementType2 style, boolean force) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + style
                + "], isDoubleTapTriggered = [" + force + "]");
        // None removes the tool but keeps the previous shapeType.
        if (style == ElementType2.None) {
            tool = null;
            return;
        }

        this.shapeType = style;
        // Every call builds a fresh tool, dropping the old one's state, and then pushes in all
        // cached settings and callbacks.
        tool = DrawToolFactory.create(shapeType);
        tool.setDrawCallback(drawCallback);
        tool.setSelectCallback(selectCallback);
        tool.setMovableCallback(movableCallback);
        tool.setStrokeColor(strokeColor);
        tool.setStrokeWidth(strokeWidth);
        tool.setFillColor(fillColor);
        tool.setPageControl(pageControl);
        tool.setFontSize(fontSize);
        tool.setHostLayer(this);

        if (pageRect != null) {
            tool.setPageBounds(pageRect);
        }

        // Stroke tools report the current colour and width to the page control.
        if (tool.isStrokeTool()) {
            if (pageControl != null) {
                pageControl.setPageZoom(strokeColor, strokeWidth);
            }
        }


        // The progress indicator is dismissed only for a non-forced switch to the image tool.
        if (!force && shapeType == ElementType2.Image) {
            if (pageControl != null) {
                pageControl.dismissProgress();
            }
        }
    }

    @Override
    public boolean onDoubleTap(float focusX, float focusY) {
        if (tool != null && tool.isActive()) {
            boolean ret = tool.handleDoubleTap(focusX, focusY);
            if (ret) {
                // A handled double tap is expected to leave a current element whose hit bounds can
                // be repainted.
                invalidate(tool.getCurrentSvgElement().getHitBounds());
            }
            return ret;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        if (tool != null && tool.isActive()) {
            boolean ret = tool.handleKeyDown(keyCode);
            if (ret) {
                invalidate(tool.getCurrentSvgElement().getHitBounds());
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Does nothing without a tool; otherwise the text buffer and the selection box are cleared as
     * well.
     */
    public void clear() {
        if (tool != null) {
            tool.clear();

            textBuffer.setLength(0);

            selectionBounds = null;
            elementGroups = null;
            invalidate();
        }
    }

    @Override
    public void applyElement(int type, SvgElement data) {
        // Only type 2 is applied: a copy of the element is selected. Types 0 and 1 are logged as
        // unsupported, and other values are ignored.
        if (type == 0 || type == 1) {
            Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
        } else if (type == 2) {
            selectElement(data.copyElement());
        }
    }

    @Override
    public void applyElementList(int type, List<SvgElement> dataList) {
        if (type == 0 || type == 1) {
            Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
        } else if (type == 2) {
            // Selects copies of the list's elements, switching to a selection tool if needed.
            selectElements(copyElements(dataList));
        }
    }

    @Override
    public void restoreElement(int type, SvgElement data) {
        if (type == 0 || type == 1) {
            Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
        } else if (type == 2) {
            selectElement(data.copyElement());
        }
    }

    @Override
    public void restoreElementList(int type, List<SvgElement> dataList) {
        if (type == 0 || type == 1) {
            Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
        } else if (type == 2) {
            selectElements(copyElements(dataList));
        }
    }

    @Override
    public boolean onScale(float scaleFactor, float focusX, float focusY,
                           float deltaFactor) {
        if (tool != null && tool.isActive()) {
            boolean ret = tool.handleScale(scaleFactor, focusX, focusY, deltaFactor);
            if (ret) {
                if (tool.getCurrentSvgElement() != null) {
                    invalidate(tool.getCurrentSvgElement().getHitBounds());
                }
            }
            return ret;
        } else {
            return false;
        }
    }

    @Override
    public boolean isTouchable(float x, float y) {
        // The point is ignored: the layer takes any touch while it is visible.
        return getVisibility() == View.VISIBLE;
    }

    public SvgElement getCurrentSvgElement() {
        if (tool != null) {
            return tool.getCurrentSvgElement();
        }
        return null;
    }

    public List<SvgElement> getCurrentSvgElements() {
        if (tool instanceof SelectionTool) {
            return ((SelectionTool) tool).getSelectedItems();
        }
        return null;
    }

    /**
     * Get the selected element groups.
     *
     * @return selected element groups
     */
    public List<SvgElement> getElementGroups() {
        return elementGroups;
    }

    public ElementType2 getShapeDrawTool() {
        return shapeType;
    }

    @Override
    public void onGestureStart() {
        // The UI is refreshed at gesture start only when there is a current element and either the
        // tool is active or multiple touch is set.
        if (tool != null && (tool.isActive() || multipleTouch)
                && tool.getCurrentSvgElement() != null) {
            refreshSelectionUi();
        }
    }

    @Override
    public void onGestureEnd() {
        if (tool != null && (tool.isActive() || multipleTouch)
                && tool.getCurrentSvgElement() != null) {
            pageControl.refreshPages();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tool != null) {
            // The tool draws first, so the selection box is painted on top.
            tool.draw(canvas);
        }

        // The box is recomputed on every draw so it follows the element while it is being dragged
        // or scaled; with no current element (drawing cancelled) there is no box.
        if (selectionBounds != null && getCurrentSvgElement() != null) {
            SvgElement currentElement = getCurrentSvgElement();
            updateSelectionBounds(currentElement);

            drawSelectionBox(canvas);
        }
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (tool != null && tool.isActive()) {
            boolean ret = tool.scrollBy(dx, dy);
            if (ret) {
                // A scroll handled by a selection tool does not repaint a hit area here.
                if (!(tool instanceof SelectionTool)) {
                    invalidate(tool.getCurrentSvgElement().getHitBounds());
                }
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Each setter caches the value for later tools and forwards it to the current tool, if there
     * is one.
     */
    public void setDrawCallback(PresenterView drawCallback) {
        this.drawCallback = drawCallback;
        if (tool != null) {
            tool.setDrawCallback(drawCallback);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
        if (tool != null) {
            tool.setFillColor(fillColor);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        if (tool != null) {
            tool.setFontSize(fontSize);
        }
    }

    public void setMovableCallback(TouchListener movableCallback) {
        this.movableCallback = movableCallback;
        if (tool != null) {
            tool.setMovableCallback(movableCallback);
        }
    }

    public void setMultipleTouch(boolean multipleTouch) {
        this.multipleTouch = multipleTouch;
    }

    @Override
    public void setPageSize(float width, float height) {
        // Used on the next onMatrixChanged to map the page rectangle to the screen.
        pageWidth = width;
        pageHeight = height;
    }

    public void setPageControl(FileImportView pageControl) {
        this.pageControl = pageControl;
        if (tool != null) {
            tool.setPageControl(pageControl);
        }
    }

    public void setSelectCallback(ViewGestureHandler selectCallback) {
        this.selectCallback = selectCallback;
        if (tool != null) {
            tool.setSelectCallback(selectCallback);
        }
    }

    public void setShapeDrawTool(ElementType2 style) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + style + "]");
        applyShapeDrawTool(style, false);
    }

    @Override
    public void setStrokeColor(Integer color) {
        this.strokeColor = color;
        if (tool != null) {
            tool.setStrokeColor(color);
        }
    }

    @Override
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        if (tool != null) {
            tool.setStrokeWidth(width);
        }
    }

    public void setTextTagData(TextTagData textTagData) {
        this.textTagData = textTagData;
        if (tool != null) {
            tool.setTextTagData(textTagData);
        }

        // While the text tool has a current element, the new style is applied to that text area
        // straight away.
        if (tool != null && tool.getCurrentSvgElement() != null
                && shapeType == ElementType2.Text) {
            SvgTextArea data = (SvgTextArea) tool.getCurrentSvgElement();
            data.applyStyle(textTagData);
        }
    }

    public boolean isToolActive() {
        if (tool != null) {
            if (tool instanceof SignDrawer) {
                return tool.isActive();
            } else {
                return tool.isActive();
            }
        }

        return false;
    }

    public boolean dispatchTouch(MotionEvent event) {
        // Requires a tool; unlike the other entry points, there is no null check.
        return tool.processTouch(event);
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        // Example: scale 2, translation (10,20) and a 100x50 page give pageRect (10,20,210,120).
        matrix.mapRect(pageRect, new RectF(0, 0, pageWidth, pageHeight));
        if (tool != null) {
            tool.setPageBounds(pageRect);
        }
        // Keeps the listener's matrix instance, which the caller reuses between calls.
        this.matrix = matrix;
        float[] matrixValues = getMatrixValues(matrix);
        float wdth = matrixValues[Matrix.MSCALE_X];
        scaleX = wdth;
        translateX = matrixValues[Matrix.MTRANS_X];
        translateY = matrixValues[Matrix.MTRANS_Y];

        // The inverse matrix maps screen coordinates back to page coordinates
        Matrix invertMatrix = new Matrix();
        if (this.matrix != null) {
            this.matrix.invert(invertMatrix);
            matrixValues = getMatrixValues(invertMatrix);

            // Example: scale 2 and translation (10,20) invert to scale 0.5 and translation
            // (-5,-10), so page x = 0.5 × screen x − 5.
            inverseScale = matrixValues[Matrix.MSCALE_X];
            inverseTranslateX = matrixValues[Matrix.MTRANS_X];
            inverseTranslateY = matrixValues[Matrix.MTRANS_Y];
        }

        SvgElement currentElement = getCurrentSvgElement();
        // Only a visible SignDrawer element is repositioned when the matrix changes.
        if (currentElement != null && tool != null && tool instanceof SignDrawer) {
            if (getVisibility() == View.VISIBLE) {
                if (currentElement instanceof ImageElement) {
                    ImageElement imageData = (ImageElement) currentElement;

                    // The stored page geometry is restored first; setScale and moveBy then project
                    // it onto the new screen position.
                    imageData.setPosX(elementX);
                    imageData.setPosY(elementY);
                    imageData.setHeight(elementHeight);
                    imageData.setWidth(elementWidth);
                } else if (currentElement instanceof SvgTextArea) {
                    SvgTextArea textAreaData = (SvgTextArea) currentElement;

                    textAreaData.setX(elementX);
                    textAreaData.setY(elementY);
                    textAreaData.setHeight(elementHeight);
                    textAreaData.setWidthValue(elementWidth);
                    textAreaData.setFontSizeValue(elementFontSize);
                }
                currentElement.setScale(scaleX);
                currentElement.moveBy(translateX, translateY);

                updateSelectionBounds(currentElement);
                invalidate();
            }
        }
    }
}
