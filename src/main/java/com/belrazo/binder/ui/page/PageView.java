/*
 * Base frame layout for one page, holding the touch handling that every page type shares.
 * onTouchEvent either drives the laser pointer, when the annotation tool is LaserPointer, or feeds
 * the scale, rotation and general gesture detectors, whose callbacks reach protected hooks that
 * subclasses override. The many empty lifecycle and editing methods are hooks; their base versions
 * do nothing, return null or false, or complete a callback at once. Touch mode changes go through
 * the shared AppConfig instance, and laser positions and taps leave the view through pageControl
 * and the event bus.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.annotation.SvgElement;
import app.binder.ResultCallback2;
import app.events2.Notice;
import app.model.BinderPage;
import app.model.File2;
import app.events2.EventBus;
import fileimport.view.FileImportView;
import app.annotation.Annotation;
import app.config.AppConfig;
import app.config.ElementType2;
import app.config.TextTagData;

import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Base view of a page.
 */
public abstract class PageView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.RotationListener {

    /**
     * Current page; it may be null, which is checked before its id is used.
     */
    protected BinderPage page;
    protected boolean scaleEnabled = true;
    protected boolean dragEnabled = true;
    /**
     * Product of all scale factors seen by onScale, starting at 1.0.
     */
    protected float zoomScale = 1.0f;

    /**
     * Position of the last confirmed single tap, in view pixels truncated to int.
     */
    protected int lastTouchX;
    protected int lastTouchY;

    private ImageView laserPointerView;
    private ScaleGestureDetector scaleDetector;
    protected FileImportView pageControl;

    /**
     * Rotation detector, fed only while dragEnabled is true; its callbacks go to onRotate.
     */
    private RotationGestureDetector dragDetector;
    protected ElementType2 annotationTool;
    private FrameLayout.LayoutParams laserParams;
    /**
     * Half the pointer's pixel size, computed once when the pointer view is created and used to
     * centre it on the touch point.
     */
    private float halfWidth;
    private float halfHeight;
    protected GestureDetector gestureDetector;

    protected abstract int getLayoutRes();

    private void initGestures() {
        // Long-clickable by default, so GestureListener's onLongPress passes its isLongClickable
        // check; a subclass can turn long presses off with setLongClickable(false).
        super.setLongClickable(true);

        // This runs from the constructor, before subclass fields are initialised, so getLayoutRes
        // overrides must not depend on instance state; returning 0 skips inflation.
        if (getLayoutRes() != 0) {
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        }

        scaleDetector = new ScaleGestureDetector(getContext(), this);
        dragDetector = new RotationGestureDetector(this);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public PageView(Context context) {
        super(context);
        initGestures();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Requests a new layout once the size change has been applied.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::requestLayoutSafely);
    }

    private void requestLayoutSafely() {
        requestLayout();
    }

    /**
     * Shows the laser pointer in laser mode, otherwise feeds the gesture detectors.
     *
     * @param event ev
     * @return true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In laser mode no detector sees the event, so pinch, rotation and taps are all ignored
        // while the laser is active.
        if(annotationTool == ElementType2.LaserPointer) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // The pointer is drawn at the raw view coordinates, while the point that is
                    // sent goes through mapTouchPoints first.
                    showLaserPointer(event.getX(), event.getY());
                    if(page != null) {
                        sendLaserPoint(page.getId(), event.getX(), event.getY());
                    }
                    break;
                // Lifting the finger leaves the pointer visible; only hideLaserPointer,
                // onLaserReleased, onAnnotationCancelled or a tool change hides it.
                case MotionEvent.ACTION_UP:
                    break;
            }
        } else {
            if (scaleEnabled) {
                scaleDetector.onTouchEvent(event);
            }

            if (dragEnabled) {
                dragDetector.onTouchEvent(event);
            }

            detectGesture(event);
        }

        // Always consuming the event keeps this view receiving the rest of each touch sequence.
        return true;
    }

    /**
     * Subclasses transform the points in place; the base version leaves them unchanged, so laser
     * coordinates pass through as view pixels.
     */
    protected void mapTouchPoints(float[] srcPoints, boolean rotate) {

    }

    public void onPageTouchReleased() {
        // nothing to do
    }

    public void onPageTouched() {
        // nothing to do
    }

    public void onPageLoaded() {
        // nothing to do
    }

    public void onPageRecycled() {
        // nothing to do
    }

    public void onPageDestroyed() {
        // nothing to do
    }

    public void onPageUnloaded() {
        // nothing to do
    }

    public void onPageScrolled() {
        // nothing to do
    }

    public void onPageVisible() {
        // nothing to do
    }

    public void onPageHidden() {
        // nothing to do
    }

    public void onPageReady() {
        // nothing to do
    }

    public void onToolCleared() {
        // Both clearing and resetting the tool store touch mode 0 in the shared AppConfig.
        AppConfig.getInstance().setTouchMode(0);
    }

    public void onToolReset() {
        AppConfig.getInstance().setTouchMode(0);
    }

    public void onPageEdited() {
        // nothing to do
    }

    public void reload(ResultCallback2<Void> callback) {
        // nothing to do
    }

    public void setValidatingPassword(File2 file) {
        // nothing to do
    }

    public void onFileLoaded(File2 file) {
        // nothing to do
    }

    public void setUserVisibleHint(boolean selected) {
        // nothing to do
    }

    public void onPageChanged(BinderPage page, int index, long timestamp) {
        // nothing to do
    }

    /**
     * Clears the tool whatever res says, reports the page id through pageControl and hides the
     * pointer.
     */
    public void onAnnotationCancelled(boolean res) {
        annotationTool = ElementType2.None;
        if(this.page != null) {
            selectElement(page.getId());
        }
        hideLaserPointer();
    }

    public void onPageDrawn() {
        // nothing to do
    }

    public ElementType2 getAnnotationTool() {
        return annotationTool;
    }

    public void onElementSelected(String elementId) {
        // nothing to do
    }

    public List<SvgElement> getGroupElements() {
        // Base pages return null here, not an empty list, so callers must check.
        return null;
    }

    /**
     * Switching to the laser puts the pointer at the view's centre. The pointer's margins are in
     * this view's own coordinates, so the position is not shifted by its offset in the parent.
     */
    public void setAnnotationTool(ElementType2 tool) {
        this.annotationTool = tool;

        if(tool != ElementType2.LaserPointer) {
            hideLaserPointer();
        } else {
            showLaserPointer(this.getWidth() / 2.0f, this.getHeight() / 2.0f);
        }
    }

    public void setPageControl(FileImportView pageControl) {
        this.pageControl = pageControl;
    }

    public void onToolSettingsChanged(Annotation annotation) {
        // nothing to do
    }

    public void onShapeDrawn(int annotationTool, float startX, float startY, float endX, float endY) {

    }

    public void setStrokeWidth(float width) {
        // nothing to do
    }

    public void setColor(int color) {
        // nothing to do
    }

    public boolean isZoomable() {
        return false;
    }

    public boolean isRotatable() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public void onPageRendered() {
        // nothing to do
    }

    public void setPrimary(boolean primary) {
        // nothing to do
    }

    public void setPositionCommentEnable(boolean hidden) {
        // nothing to do
    }

    public void setExtras(Bundle params) {

    }

    public void setTextTagData(TextTagData textTagData) {
    }

    public void onPageSelected() {
        // nothing to do
    }

    public void onPageDeselected() {
        // nothing to do
    }

    public void onTextChanged(String text) {
        // do in implement class
    }

    public void onTextTagSelected(String tagReplaceString) {
        // do in implement class
    }

    public void onLaserMoved(float x, float y) {
        // The rotate flag is true here, unlike sendLaserPoint, which maps with false; the mapped
        // point is where the pointer is drawn.
        float[] srcPoints = new float[] {x, y};
        mapTouchPoints(srcPoints, true);
        showLaserPointer(srcPoints[0], srcPoints[1]);
    }

    /**
     * Passes the event to the general gesture detector unless a scale gesture is in progress.
     *
     * @param event
     */
    protected void detectGesture(@NonNull MotionEvent event) {
        // Skipped while a pinch is in progress, so scaling fingers do not also produce taps, long
        // presses or double taps.
        if (!scaleDetector.isInProgress()) {
            Log.d("PageView", "detectGeneralGesture: " + event);
            gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors multiply: two steps of 1.1 from 1.0 give 1.21. zoomScale is not clamped or reset
        // in this class.
        zoomScale *= detector.getScaleFactor();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public void onRotate(RotationGestureDetector detector) {
    }

    private void showLaserPointer(float x, float y) {

        // The pointer is 15 dp square. At density 2.0 that is 30 px with a half size of 15, so a
        // touch at (100, 200) gives margins of 85 and 185, which centres it on the touch.
        final float scale = getResources().getDisplayMetrics().density;
        final int px = (int) (scale * 15.0f);

        // The pointer view is created once and then reused; later calls only move it and show it.
        if(laserPointerView == null) {
            laserPointerView = new ImageView(this.getContext());
            laserPointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            laserPointerView.setImageResource(R.drawable.annotation_laserpointer);
            laserParams = new LayoutParams(px, px);
            halfWidth = (float) px / 2;
            halfHeight = (float) px / 2;

            laserParams.leftMargin = laserParams.topMargin = (int) (x - halfWidth);

            this.addView(laserPointerView, laserParams);
        }
        laserPointerView.setVisibility(View.VISIBLE);

        ((FrameLayout.LayoutParams) laserPointerView.getLayoutParams()).leftMargin = (int) (x - halfWidth);
        ((FrameLayout.LayoutParams) laserPointerView.getLayoutParams()).topMargin = (int) (y - halfHeight);
        // Reassigning the params requests a layout so the new margins take effect.
        laserPointerView.setLayoutParams(laserPointerView.getLayoutParams());

        // Keeps the pointer above any page content added after it.
        laserPointerView.bringToFront();
        laserPointerView.invalidate();
    }

    public void hideLaserPointer() {
        if(laserPointerView != null){
            laserPointerView.setVisibility(View.GONE);
            laserPointerView.invalidate();
        }
    }

    protected void onLongPressed(MotionEvent event) {
        // nothing to do
    }

    private void onSingleTap(MotionEvent event) {
        lastTouchX = (int) event.getX();
        lastTouchY = (int) event.getY();

        // The tap is published on the default event bus with this view as source and the motion
        // event as extra.
        Notice notice = Notice.createWithExtra(this, 501, event);
        EventBus.getDefault().post(notice);
    }

    protected void onDoubleTapped() {
        // nothing to do
    }

    public void activatePanTool() {
        AppConfig.getInstance().setTouchMode(1);
    }

    private void selectElement(String elementId) {
        if(this.pageControl != null) {
            this.pageControl.showMessage(elementId);
        }
    }

    private void sendLaserPoint(String elementId, float x, float y) {

        float[] srcPoints = new float[] {x, y};
        // Mapped with rotate false before sending, and the sent coordinates are truncated to int.
        mapTouchPoints(srcPoints, false);

        if(this.pageControl != null) {
            this.pageControl.showProgress(elementId, (int) srcPoints[0], (int) srcPoints[1]);
        }
    }

    public void onLaserReleased() {
        hideLaserPointer();
    }

    public void setDrawMode(boolean value) {
        // true stores touch mode 4 and false stores 2.
        if(value) {
            AppConfig.getInstance().setTouchMode(4);
        } else {
            AppConfig.getInstance().setTouchMode(2);
        }
    }

    public String getCurrentElementId() {
        return null;
    }

    /**
     * Turns raw gestures into calls to the protected hooks.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            onDoubleTapped();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Long presses are dropped once the view has been made non-long-clickable.
            if (isLongClickable()) {

                onLongPressed(event);

            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // onSingleTapConfirmed fires only after a double tap has been ruled out, so a double
            // tap never also records a single tap.
            onSingleTap(event);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls are reported as handled but do nothing here.
            return true;
        }
    }

    /**
     * The page's edits are to be saved now; a page without annotations has none to save.
     */
    public void onLoadCompleted(ResultCallback2<Void> callback) {
        // A null callback is allowed; otherwise it completes at once with null.
        if (callback != null) {
            callback.onResult(null);
        }
    }

    public void onPageShown() {
        // nothing to do
    }

    public void restoreState(Bundle savedState) {
        // nothing to do
    }

    public void clearSignature() {
        // nothing to do
    }

    /**
     * Text entered for the field being edited.
     */
    public void value(String content) {
        // nothing to do
    }

    /**
     * Adds the image at the path as a new element.
     */
    public void addElement(String imagePath) {
        // nothing to do
    }

    public void showProgress() {
        // nothing to do
    }

    public void hideProgress() {
        // nothing to do
    }
}
