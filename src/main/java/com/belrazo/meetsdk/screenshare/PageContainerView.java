/*
 * A page view that lays an annotation view over a container holding a remote attendee's shared
 * screen, and forwards the drawing to the meeting's screen-share provider. Touches go to the
 * annotation view. With the user-pointer tool on a zoomable page, they are instead mapped to page
 * coordinates and sent as indicator points. New SVG from the annotation view arrives through the
 * FileActions callback, where submitBatch turns each element into a point list for drawEvent.
 * Erase and undo/redo go straight to the provider, which is looked up through SessionManager on
 * every call. Matrix changes in the annotation view are copied onto the attendee view's scale and
 * translation, and the inner annotator is registered with the provider only while the view is
 * attached.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.core.R;
import com.belrazo.mxds.MXDSAttendeeView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.binder.ResultCallback2;

import app.annotation.CubicSegment;
import app.annotation.LineSegment;
import app.annotation.MoveSegment;
import app.annotation.QuadraticSegment;
import app.annotation.Box;
import app.annotation.SvgElement;
import app.annotation.SvgEllipse;
import app.annotation.SvgLineElement;
import app.annotation.SvgPathElement;
import app.annotation.PathSegment;

import svg.Queries;

import app.annotation.Annotation;
import app.config.AppConfig;
import app.config.ElementType2;
import app.config.TextTagData;

import callback.EraseCallback;
import callback.MatrixChangedCallback;

import app.meet.pager2.PageSize;
import meet.session.SessionManager;
import app.model.BinderPage;
import app.ui.callback.FileActions;
import fileimport.view.FileImportView;
import app.meet.pager.AnnotationPresenter.AnnotationTool;

public class PageContainerView extends PageView {
    private static final String TAG = "d";
    /**
     * Receives every MXDSAttendeeView passed to addView; looked up once in bindViews.
     */
    private ViewGroup attendeeContainer;
    /**
     * Re-read in onMeasure as the container's first child, or null when the container is empty;
     * while null the touch listener swallows touches and the matrix callback does nothing.
     */
    private View attendeeView;
    private AnnotationView annotationView;

    /**
     * Starts at 0x0; setPageSize compares against it to detect a change, and onAttachedToWindow
     * reads the size from the view's tag only while both sides are still zero.
     */
    private PageSize pageSize = new PageSize(0L, 0L);
    /**
     * Kept current by onMeasure and onLayout; the matrix callback uses it to centre the page.
     */
    private PageSize viewSize = new PageSize(0L, 0L);

    private EraseCallback eraseCallback = (x, y) -> onPointErased(x, y);

    /**
     * Set on this view in bindViews; it decides whether a touch becomes a pointer indicator, an
     * annotation gesture or a plain click.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (attendeeView == null) {
                return true;
            }
            // getTool() is null until the provider calls setTool, so the pointer branch is skipped
            // before that.
            if (isZoomable() && annotator.getTool() == ElementType2.UserPointer) {
                float[] pos = {motionEvent.getX(), motionEvent.getY()};
                // Converts the touch position in place through the annotation view's mapping; the
                // result is cut to int for the Point.
                annotationView.mapPoints(pos, false);
                sendIndicator(new Point((int) pos[0], (int) pos[1]), annotator.getColor());
                return true;
            } else {
                // The annotation view always sees the event first; on a page that is not zoomable,
                // even a consumed event still falls through to performClick so click listeners
                // fire.
                boolean consumed = annotationView.handleTouchEvent(motionEvent);
                if (isZoomable() && consumed) {
                    return true;
                }
                return view.performClick();
            }
        }
    };

    /**
     * Created with the looper of the thread that builds the view; it only runs the delayed refresh
     * queued by submitBatch and is emptied in onPageDestroyed.
     */
    private final Handler handler = new Handler();

    private AnnotatorImpl annotator = new AnnotatorImpl();

    /**
     * Model callbacks for the annotation view. Most of them only log and answer their callback
     * with null; submitBatch is the one that sends drawing to the provider.
     */
    private FileActions modelCallback = new FileActions() {

        @Override
        public void requestText(String itemId, String fileName, final ResultCallback2<String> callback) {
            Log.d(TAG, "MxDSPageContainerView: getResourcePath, id=" + itemId + "type=" + fileName);
            if (callback != null) {
                callback.onResult(null);
            }
        }

        @Override
        public void requestAction(String id, int type, final ResultCallback2<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: deleteElement, id=" + id + "type=" + type);
            if (callback != null) {
                callback.onResult(null);
            }
        }

        @Override
        public void sendMessage(final String id, int type, String para, String para2, final ResultCallback2<Void> callback) {
        }

        private void refreshText(String text) {
            PageContainerView.this.annotationView.refreshElement(text);
        }

        @Override
        public void submitBatch(String id, String dsText, int type, List<String> push, List<String> delete, final ResultCallback2<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: createElement, id=" + id + ", svgTag=" + dsText + "type=" + type);

            // With no provider the method returns before answering the callback and before queuing
            // the refresh.
            ScreenShareProvider provider = getMxScreenShareProvider();
            if (provider == null) {
                return;
            }
            try {
                ScreenShareProvider.AnnotationEvent event = ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_NONE;
                List<Point> points = new ArrayList<>();
                Iterable<SvgElement> elements = Queries.parse(dsText).getElements();
                Point startPoint = null;
                for (SvgElement element : elements) {
                    // points and startPoint are reset for each element, but event is not; an
                    // element of an unsupported kind keeps the previous event, and its empty list
                    // means nothing is sent.
                    points.clear();
                    startPoint = null;
                    if (element.getType() == SvgElement.Kind.svgRect) { //rect
                        event = ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_STROKE_RECTANGLE;
                        Box rect = (Box) element;
                        // A rectangle is sent as two corners. For example, origin (10,20) with
                        // width 30 and height 40 gives (10,20) and (40,60).
                        points.add(new Point((int) rect.getOriginX(), (int) rect.getOriginY()));
                        points.add(new Point((int) (rect.getOriginX() + rect.getWidth()), (int) (rect.getOriginY() + rect.getHeight())));
                    } else if (element.getType() == SvgElement.Kind.svgPath) { //path
                        SvgPathElement path = (SvgPathElement) element;
                        for (PathSegment seg : path.getSegments()) {
                            if (seg.getType() == PathSegment.SegmentType.curveToQuadratic) {
                                QuadraticSegment curves = (QuadraticSegment) seg;
                                points.add(new Point((int) curves.getX(), (int) curves.getY()));
                            } else if (seg.getType() == PathSegment.SegmentType.moveTo) {
                                MoveSegment move = (MoveSegment) seg;
                                // Only the first moveTo of the path is remembered, and only when
                                // type is 10, the same case that selects the fill event below.
                                if (startPoint == null && type == 10) {
                                    startPoint = new Point((int) move.getX(), (int) move.getY());
                                }
                                points.add(new Point((int) move.getX(), (int) move.getY()));
                            } else if (seg.getType() == PathSegment.SegmentType.curveToCubic) {
                                CubicSegment curves = (CubicSegment) seg;
                                // A cubic segment adds its second control point, then its end
                                // point, then its first control point, in that order.
                                points.add(new Point((int) curves.getX2(), (int) curves.getY2()));
                                points.add(new Point((int) curves.getX(), (int) curves.getY()));
                                points.add(new Point((int) curves.getX1(), (int) curves.getY1()));
                            } else if (seg.getType() == PathSegment.SegmentType.lineTo) {
                                LineSegment line = (LineSegment) seg;
                                points.add(new Point((int) line.getX(), (int) line.getY()));
                            }
                        }
                        // close a filled path with its first point
                        if (startPoint != null) {
                            points.add(startPoint);
                        }
                        event = type == 10 ?
                                ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_FILL_POINTS :
                                ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_STROKE_POINTS;
                    } else if (element.getType() == SvgElement.Kind.svgEllipse) {
                        event = ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_STROKE_ELLIPSE;
                        SvgEllipse ellipse = (SvgEllipse) element;
                        // An ellipse is sent as its bounding box. For example, centre (50,30) with
                        // radii 10 and 5 gives (40,25) and (60,35).
                        points.add(new Point((int) (ellipse.getCx() - ellipse.getRx()), (int) (ellipse.getCy() - ellipse.getRy())));
                        points.add(new Point((int) (ellipse.getCx() + ellipse.getRx()), (int) (ellipse.getCy() + ellipse.getRy())));
                    } else if (element.getType() == SvgElement.Kind.svgLine) {
                        event = ScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_STROKE_POINTS;
                        SvgLineElement line = (SvgLineElement) element;
                        points.add(new Point((int) line.getX1(), (int) line.getY1()));
                        points.add(new Point((int) line.getX2(), (int) line.getY2()));
                    } else {
                        // The log line is written, but the code below still runs. No points
                        // were gathered for this element, so nothing is sent.
                        Log.d(TAG, "unsupported SvgElement: " + element);
                    }

                    // alpha in the top byte, stroke color in the low 24 bits
                    int color = (0xff & (element.getOpacity() != null ? element.getOpacity().intValue() : 0xff)) << 24 | (0xffffff & (element.getStrokeColor() != null ? element.getStrokeColor().intValue() : 0));
                    // With opacity 128 and stroke colour 0xFF0000 the packed value is 0x80FF0000;
                    // a null opacity gives alpha 0xff and a null stroke colour gives black.
                    if (!points.isEmpty()) {
                        // The stroke width is cut to an int.
                        provider.drawEvent(event, color, (int) element.getStrokeWidth(), points);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            // The callback is answered whether or not each element was sent.
            if (callback != null) {
                callback.onResult(null);
            }
            // refresh the element's text after a delay
            handler.postDelayed(() -> refreshText(id), 7000);

        }

        @Override
        public void submitBatchRetry(String id, String fileName, int type, List<String> push, List<String> delete, final ResultCallback2<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: updateElement, id=" + id + ", svgTag=" + fileName + "type=" + type);
            if (callback != null) {
                callback.onResult(null);
            }
        }

        @Override
        public boolean isValid(String id) {
            // Every id is reported as valid.
            return true;
        }

    };

    /**
     * All field initializers, including matrixCallback declared at the end of the class, run
     * before this body, so bindViews hands out non-null callbacks.
     */
    public PageContainerView(Context context) {
        super(context);
        super.setBackgroundColor(0xFF333333);
        bindViews();
    }

    /**
     * Returns null when there is no meeting session; every caller checks for null and then does
     * nothing.
     */
    private ScreenShareProvider getMxScreenShareProvider() {
        if (SessionManager.getInstance().getMeetSession() != null) {
            return SessionManager.getInstance().getMeetSession().getScreenShareProvider();
        }
        return null;
    }

    /**
     * Takes the smaller of the width and height ratios so the whole page fits. For example, view
     * 1000x500 and page 2000x2000 give 0.5 and 0.25, so 0.25. Page sides of 1 or less return 1.0
     * and avoid a division by zero; a view side of 0 gives 0.
     */
    private float computeFitScale(PageSize viewSize, PageSize pageSize) {
        if (pageSize.width > 1L && pageSize.height > 1L) {
            float scaleW = viewSize.width * 1.0f / pageSize.width;
            float scaleH = viewSize.height * 1.0f / pageSize.height;
            return scaleW > scaleH ? scaleH : scaleW;
        } else {
            return 1.0f;
        }
    }

    private void sendIndicator(Point point, int color) {
        Log.d(TAG, "sendIndicatorCommand: point={}, color={}", point, color);
        ScreenShareProvider mxScreenShareProvider = getMxScreenShareProvider();
        if (mxScreenShareProvider == null) {
            return;
        }
        mxScreenShareProvider.sendIndicator(point, color);
    }

    /**
     * Maps the presenter's tool names to element types: Arrow becomes ArrowLine, RoundRect becomes
     * Rect and Handwriting becomes Points. Any value not listed also falls back to Points.
     */
    private static ElementType2 toolFromType(AnnotationTool type) {
        ElementType2 tool;
        switch (type) {
            case Signature:
                tool = ElementType2.Signature;
                break;
            case Arrow:
                tool = ElementType2.ArrowLine;
                break;
            case Handwriting:
                tool = ElementType2.Points;
                break;
            case Highlight:
                tool = ElementType2.Highlight;
                break;
            case Line:
                tool = ElementType2.Line;
                break;
            case RoundRect:
                tool = ElementType2.Rect;
                break;
            case Eraser:
                tool = ElementType2.Eraser;
                break;
            case LaserPointer:
                tool = ElementType2.LaserPointer;
                break;
            case Ellipse:
                tool = ElementType2.Ellipse;
                break;
            case Select:
                tool = ElementType2.Select;
                break;
            case Text:
                tool = ElementType2.Text;
                break;
            case Image:
                tool = ElementType2.Image;
                break;
            case AudioBubble:
                tool = ElementType2.AudioBubble;
                break;
            case UserPointer:
                tool = ElementType2.UserPointer;
                break;
            default:
                tool = ElementType2.Points;
        }
        return tool;
    }

    /**
     * The erased point is cut to int coordinates before it is sent.
     */
    private void onPointErased(float x, float y) {
        Log.d(TAG, "onPointErased: " + x + ", " + y);
        ScreenShareProvider mxProvider = getMxScreenShareProvider();
        if (mxProvider == null) {
            return;
        }
        mxProvider.erase(new Point((int) x, (int) y));
    }

    /**
     * The cast means the attendee container in the layout must be a FrameLayout.
     */
    private void bindViews() {
        attendeeContainer = (FrameLayout) super.findViewById(R.id.ds_attendee_container);
        annotationView = super.findViewById(R.id.ds_annotation_view);
        annotationView.setEraseCallback(eraseCallback);
        annotationView.setModelCallback(modelCallback);
        annotationView.setMatrixChangedCallback(matrixCallback);
        setOnTouchListener(touchListener);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_ds_page;
    }

    /**
     * Removes the attendee view; the next onMeasure re-reads the first child, which is then null.
     */
    public void clearAttendeeView() {
        attendeeContainer.removeAllViews();
        attendeeView = null;
    }

    /**
     * Scale gestures are not handled here. Because onScaleBegin returns false,
     * ScaleGestureDetector drops the gesture.
     */
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    /**
     * The annotation view is cancelled before the base class handles the cancel.
     */
    @Override
    public void onAnnotationCancelled(boolean cancel) {
        annotationView.cancelAnnotation(cancel);
        super.onAnnotationCancelled(cancel);
    }

    /**
     * Unlike the annotator's undo, this does not end text editing before asking the provider.
     */
    public void undo() {
        if (SessionManager.getInstance().getMeetSession() != null) {
            ScreenShareProvider provider = SessionManager.getInstance().getMeetSession().getScreenShareProvider();
            if (provider != null) {
                provider.undo();
            }
        }
    }

    @Override
    public void onPageSelected() {
        annotationView.onPageSelected();
    }

    @Override
    public void onPageDeselected() {
        annotationView.onPageDeselected();
    }

    @Override
    public void onLoadCompleted(ResultCallback2<Void> callback) {
        annotationView.onLoadCompleted(callback);
    }

    @Override
    public void onToolReset() {
        annotationView.resetTool();
        super.onToolReset();
    }

    @Override
    public void onPageRecycled() {
        annotationView.recycle();
    }

    @Override
    public void onPageDestroyed() {
        // Removes the pending delayed refresh from submitBatch so it cannot run after the page is
        // gone.
        handler.removeCallbacksAndMessages(null);
        if (annotationView != null) {
            annotationView.destroy();
        }
    }

    /**
     * Also gates the touch listener: the pointer indicator and the early return on a consumed
     * annotation touch happen only when this is true.
     */
    @Override
    public boolean isZoomable() {
        // In annotation mode 0 only annotation support matters. Other modes also need the page to be zoomable.
        if (AppConfig.getInstance().getAnnotationMode() == 0) {
            return annotationView.canSupportAnnotations();
        } else {
            return annotationView.canSupportAnnotations() && annotationView.supportsZoom();
        }
    }

    @Override
    public boolean isRotatable() {
        return annotationView.supportsZoom();
    }

    @Override
    public boolean isEditable() {
        return annotationView.isEditable();
    }

    @Override
    protected void mapTouchPoints(float[] coords, boolean reverse) {
        annotationView.mapPoints(coords, reverse);
    }

    @Override
    public void onToolSettingsChanged(Annotation settings) {
        annotationView.applyToolSettings(settings);
    }

    @Override
    public void onElementSelected(String id) {
        annotationView.selectElement(id);
    }

    @Override
    public void onPageRendered() {
        if (annotationView != null) {
            annotationView.onPageRendered();
        }
    }

    @Override
    public void addView(View view, int index) {
        // Attendee views go into the dedicated container, where onMeasure and the matrix callback
        // find them; all other views are added to this view directly.
        if (view instanceof MXDSAttendeeView) {
            attendeeContainer.addView(view, index);
        } else {
            super.addView(view, index);
        }
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        if (view instanceof MXDSAttendeeView) {
            attendeeContainer.addView(view, index, params);
        } else {
            super.addView(view, index, params);
        }
    }

    @Override
    public void onTextChanged(String text) {
        if (annotationView != null) {
            annotationView.updateText(text);
        }
    }

    @Override
    public void activatePanTool() {
        // Switching to pan moves the annotation view to the Sign tool.
        super.activatePanTool();
        annotationView.switchTool(ElementType2.Sign);
    }

    @Override
    public void onPageDrawn() {
        // Once the page is drawn, the annotation view returns to no tool.
        annotationView.switchTool(ElementType2.None);
    }

    @Override
    public String getCurrentElementId() {
        return annotationView != null ? annotationView.getCurrentElementId() : super.getCurrentElementId();
    }

    @Override
    public void setDrawMode(boolean drawMode) {
        super.setDrawMode(drawMode);
        annotationView.switchTool(ElementType2.Sign);
    }

    public void setPageSize(PageSize pageSize) {
        // A zero width or height hides both the attendee container and the annotation view;
        // visibility is updated on every call, even when the size has not changed.
        boolean noSize = pageSize.width == 0 || pageSize.height == 0;
        attendeeContainer.setVisibility(noSize ? View.GONE : View.VISIBLE);
        annotationView.setVisibility(noSize ? View.GONE : View.VISIBLE);
        // Only a real change in size recomputes the fit scale from the current view size, resizes
        // the annotation view, reloads its elements and asks for a new layout; the following
        // onMeasure computes zoomScale again.
        if (pageSize.width != this.pageSize.width || pageSize.height != this.pageSize.height) {
            this.pageSize = pageSize;
            zoomScale = computeFitScale(new PageSize(getWidth(), getHeight()), this.pageSize);
            annotationView.setPageSize(pageSize.width, pageSize.height);
            annotationView.loadElements("");
            requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (SessionManager.getInstance().getMeetSession() != null) {
            ScreenShareProvider provider = SessionManager.getInstance().getMeetSession().getScreenShareProvider();
            if (provider != null) {
                Log.d(TAG, "onAttachedToWindow: attach annotator");
                provider.setAnnotator(annotator);
            } else {
                Log.d(TAG, "onAttachedToWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onAttachedToWindow: SessionProvider null");
        }
        // Continues only while the stored page size is still 0x0; once setPageSize has supplied a
        // size, the tag is not read.
        if (pageSize.width != 0 || pageSize.height != 0) {
            return;
        }
        Object tag = super.getTag();
        if (tag == null) {
            Log.d(TAG, "onAttachedToWindow: tag is null");
            return;
        }
        // If the tag is not a BinderPage, page keeps whatever value it already had, and
        // loadElements still runs below.
        if (tag instanceof BinderPage) {
            page = (BinderPage) tag;
            Log.d(TAG, "Page width = " + page.getWidth() + ", height = " + page.getHeight());
        } else {
            Log.d(TAG, "onAttachedToWindow: not BinderPage");
        }

        if (annotationView != null) {
            if (page != null) {
                annotationView.setPageSize(page.getWidth(), page.getHeight());
            }
            annotationView.loadElements("");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (SessionManager.getInstance().getMeetSession() != null) {
            ScreenShareProvider provider = SessionManager.getInstance().getMeetSession().getScreenShareProvider();
            if (provider != null) {
                Log.d(TAG, "onAttachedToWindow: detach annotator");
                provider.setAnnotator(null);
            } else {
                Log.d(TAG, "onDetachedFromWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onDetachedFromWindow: SessionProvider null");
        }
        // Any annotation in progress is cancelled when the view leaves the window.
        annotationView.cancelAnnotation(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewSize.height = bottom - top;
        viewSize.width = right - left;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewSize.width = MeasureSpec.getSize(widthMeasureSpec);
        viewSize.height = MeasureSpec.getSize(heightMeasureSpec);
        // The fit scale is recomputed on every measure pass, and the attendee view is refreshed
        // from the container's first child.
        zoomScale = computeFitScale(viewSize, pageSize);
        attendeeView = attendeeContainer.getChildAt(0);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        attendeeContainer.removeAllViews();
    }

    @Override
    public void removeView(View view) {
        if (view instanceof MXDSAttendeeView) {
            attendeeContainer.removeView(view);
        } else {
            super.removeView(view);
        }
        super.removeView(view);
    }

    @Override
    public void setAnnotationTool(ElementType2 tool) {
        Log.d(TAG, "setAnnotationTool: " + tool);
        super.setAnnotationTool(tool);
        // LaserPointer reaches the base class but is never given to the annotation view as a shape
        // tool.
        if (tool != ElementType2.LaserPointer) {
            annotationView.setShapeDrawTool(tool);
        }
    }

    @Override
    public void setColor(int color) {
        annotationView.setColor(color);
    }

    @Override
    public void setPageControl(FileImportView pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    @Override
    public void setPrimary(boolean primary) {
        annotationView.setPrimary(true);
    }

    @Override
    public void setStrokeWidth(float width) {
        annotationView.setStrokeWidth(width);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        annotationView.setTextTagData(textTagData);
    }

    @Override
    public void onTextTagSelected(String tag) {
        annotationView.selectTextTag(tag);
    }

    @Override
    public void onShapeDrawn(int shape, float beginX, float beginY, float endX, float endY) {
        annotationView.drawShape(shape, lastTouchX, lastTouchY, endX, endY);
    }

    @Override
    public void onPageTouchReleased() {
        annotationView.onTouchReleased();
    }

    @Override
    public void onPageTouched() {
        annotationView.onTouched();
    }

    /**
     * Registered with the provider while the view is attached. It stores the tool, colour and
     * stroke width that the provider sends; before start() these are only stored, and start()
     * pushes them to the annotation view.
     */
    private class AnnotatorImpl implements AnnotationListener {
        /**
         * Set by start and cleared by stop; setters apply their values to the annotation view only
         * while this is true.
         */
        boolean started = false;
        private ElementType2 tool;
        private int color;
        private float strokeWidth;

        private void applyTool() {
            // A tool that is null (setTool not yet called) or UserPointer is not applied; the
            // touch listener handles UserPointer itself through getTool().
            if (tool == null || tool == ElementType2.UserPointer) {
                return;
            }
            annotationView.setShapeDrawTool(tool);
            annotationView.setColor(color);
            switch (tool) {
                case ArrowLine:
                    // (the app's tools have no filled shapes; those would use 1 as well)
                    annotationView.setStrokeWidth(1.0f);
                    break;
                default:
                    annotationView.setStrokeWidth(strokeWidth);
                    break;
            }
        }

        @Override
        public void setColor(int color) {
            Log.d(TAG, "IMxScreenShareAnnotator: setColor - " + color);
            this.color = color;
            if (started) {
                annotationView.setColor(this.color);
            }
        }

        @Override
        public void setTool(AnnotationTool type) {
            Log.d(TAG, "IMxScreenShareAnnotator: setType - " + type);
            tool = toolFromType(type);
            if (started) {
                applyTool();
            }
        }

        /**
         * Ends any text editing first. The provider is then told to undo one step.
         */
        @Override
        public void undo() {
            annotationView.endEditing();
            ScreenShareProvider mxProvider = getMxScreenShareProvider();
            if (mxProvider == null) {
                return;
            }
            mxProvider.undo();
        }

        @Override
        public void redo() {
            annotationView.endEditing();
            ScreenShareProvider mxProvider = getMxScreenShareProvider();
            if (mxProvider == null) {
                return;
            }
            mxProvider.redo();
        }

        int getColor() {
            return color;
        }

        ElementType2 getTool() {
            return tool;
        }

        @Override
        public void setStrokeWidth(float width) {
            Log.d(TAG, "IMxScreenShareAnnotator: setStrokeWidth - " + width);
            strokeWidth = width;
            if (started) {
                applyTool();
            }
        }

        /**
         * The annotation view is switched to no tool before started is set, and applyTool then
         * installs the stored tool, colour and width.
         */
        @Override
        public void start() {
            Log.d(TAG, "IMxScreenShareAnnotator: start...");
            annotationView.switchTool(ElementType2.None);
            started = true;
            applyTool();
        }

        @Override
        public void stop() {
            Log.d(TAG, "IMxScreenShareAnnotator: stop...");
            annotationView.endEditing();
            annotationView.cancelAnnotation(true);
            started = false;
        }
    }

    /**
     * Keeps the attendee view aligned with the annotation view's pan and zoom. For example, with
     * view 1000x500, page 2000x1000 and zoomScale 0.5: at matrix scale 0.5 the attendee scale is 1
     * and offsetX is 0. At matrix scale 1 the attendee scale is 2 and offsetX is -500, so a matrix
     * translation of -500 gives an attendee translation of 0.
     */
    private MatrixChangedCallback matrixCallback = new MatrixChangedCallback() {
        @Override
        public void onMatrixChanged(Matrix matrix) {
            if (attendeeView != null) {
                float[] values = new float[9];
                matrix.getValues(values);
                float scaleX = values[Matrix.MSCALE_X];
                float scaleY = values[Matrix.MSCALE_Y];
                // This is half the gap left when the scaled page is centred in the view; it is
                // negative when the page is larger than the view.
                float offsetX = (viewSize.width - pageSize.width * scaleX) / 2;
                float offsetY = (viewSize.height - pageSize.height * scaleY) / 2;

                Log.d(TAG, "onMatrixChanged: {}, offset={}, {}", matrix, offsetX, offsetY);

                float sX = values[Matrix.MSCALE_X] / zoomScale;
                float sY = values[Matrix.MSCALE_Y] / zoomScale;

                // Before the view is measured zoomScale can be 0, which gives Infinity or NaN
                // here; the scale then falls back to 1.
                if (Float.isInfinite(sX) ||
                        Float.isNaN(sX)) {
                    sX = 1.0f;
                }

                if (Float.isInfinite(sY) ||
                        Float.isNaN(sY)) {
                    sY = 1.0f;
                }

                attendeeView.setScaleX(sX);
                attendeeView.setScaleY(sY);
                attendeeView.setTranslationX(values[Matrix.MTRANS_X] - offsetX);
                attendeeView.setTranslationY(values[Matrix.MTRANS_Y] - offsetY);
            }
        }
    };
}
