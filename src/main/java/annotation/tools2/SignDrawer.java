/*
 * Places, fills and edits form fields on a page according to the app mode. Modes 1 and 4 go to
 * handleTouch, which handles selection, dragging past a 10-pixel threshold, handle resizing and
 * tap-to-fill. Mode 2 goes to handleTap, which commits a tapped field through commitField(true).
 * commitField fills a field from the host's stored data by its value kind, or opens a picker or
 * creation screen when that data is empty. addSignField builds a new element for tvIndex, sizes
 * and clamps it, and reports it to signHost, while downPoint, dragging, pressing, moved and
 * downTime carry state across the events of one gesture.
 */
package annotation.tools2;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.annotation.CenteredTextAnnotation;
import app.annotation.DateField;
import app.annotation.ExtraLongTextAnnotation;
import app.annotation.ImageElement;
import app.annotation.LongTextAnnotation;
import app.annotation.MediumTextAnnotation;
import app.annotation.PlainField;
import app.annotation.ShortTextAnnotation;
import app.annotation.SignCheckboxField;
import app.annotation.SignatureFieldElement;
import app.annotation.SvgSignatureElement;
import app.annotation.SvgSignatureScaledElement;
import app.annotation.SvgTextArea;
import app.media.MediaUtils;
import com.belrazo.util.Log;
import fileimport.view.StringCallback;
import java.util.HashMap;
import java.util.Map;
import app.image.BitmapUtil;
import app.config.AppConfig;

public class SignDrawer extends BaseDrawTool {


    private static final String TAG = "SignDrawer";
    public static float defaultWidth = 16.6f;
    public static float defaultHeight = 7.18f;

    /**
     * Handles a whole gesture in mode 1 or edit mode. active is cleared on every event and set
     * again only where the event concerns a field, so the returned state tells whether this tool
     * took it.
     */
    private TouchState handleTouch(MotionEvent e) {
        touchState.active = false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下时间
                downTime = System.currentTimeMillis();
                // Cleared on each down so the move threshold applies afresh to the new gesture.
                moved = false;
                if (currentElement != null) {
                    PointF testPoint = new PointF(e.getX(), e.getY());
                    // A hit on a resize handle takes priority over a hit on the body. It starts
                    // pressing, which ACTION_MOVE turns into resizeByHandle calls, and leaves
                    // dragging off.
                    if (currentElement.selectHandle(testPoint)) {
                        pressing = true;
                        dragging = false;
                        touchState.active = true;
                    } else {
                        // A hit inside the body starts a drag. The element is disabled while it is
                        // handled, and downPoint records the start point for the move threshold.
                        if (currentElement.containsPoint(e.getX(), e.getY())) {
                            currentElement.setDisabled(true);
                            dragging = true;
                            pressing = false;

                            touchState.needsRedraw = true;
                            refreshState();
                            copyPoint(downPoint, e);
                            touchState.active = true;
                        } else {
                            touchState.active = true;
                            boolean b;
                            // The touch is outside the current element. In edit mode a kind 90
                            // field keeps the selection. A kind 100 field selects through
                            // selectGroupElementAt when the lock bit is set. Every other case
                            // re-selects whatever lies under the finger.
                            if (isInEditMode() && currentElement.getValueKind() == 90) {
                                b = false;
                            } else if (isInEditMode() && currentElement.getValueKind() == 100) {
                                b = isLocked() ? touchHelper.selectGroupElementAt(e.getX(), e.getY())
                                        : touchHelper.selectElementAt(e.getX(), e.getY());
                            } else {
                                b = touchHelper.selectElementAt(e.getX(), e.getY());
                            }
                            if (b) {
                                touchState.active = true;
                                dragging = true;
                                pressing = false;
                                touchState.needsRedraw = true;
                                copyPoint(downPoint, e);
                                refreshState();
                            } else {
                                // Nothing new was hit, but dragging still starts from downPoint,
                                // since ACTION_MOVE moves only when the finger is inside the
                                // element or has already moved. A kind 90 field being text-edited
                                // gets no drag.
                                dragging = true;
                                if (currentElement.getValueKind() == 90 && drawCallback.isTextEditing()) {
                                    dragging = false;
                                    touchState.needsRedraw = false;
                                }
                                copyPoint(downPoint, e);
                            }
                        }
                    }
                } else {
                    dragging = false;
                    pressing = false;

                    touchState.needsRedraw = false;

                    // selectElementAt may set currentElement, so it is checked for null again right
                    // after.
                    touchHelper.selectElementAt(e.getX(), e.getY());
                    if (currentElement != null) {
                        touchState.active = true;
                        dragging = true;
                        pressing = false;

                        touchState.needsRedraw = true;
                        copyPoint(downPoint, e);

                        // In edit mode, a newly selected kind 90 field that is not on the top
                        // layer is committed at once, without the done path.
                        if (isInEditMode() && currentElement.getValueKind() == 90) {
                            if (!currentElement.isTopLayer()) {
                                commitField(false);
                            }
                        }

                        refreshState();
                    } else {
                        touchState.active = false;
                    }
                }
                return touchState;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The element moves only with one pointer, a recorded downPoint and a change
                    // of more than 10 pixels on either axis; e.g. from (100,100) a move to
                    // (108,112) passes on y. Once moved is set, the finger may leave the element
                    // and the drag goes on.
                    if (e.getPointerCount() == 1 && downPoint.x != -1 && currentElement != null &&
                            ((Math.abs(e.getX() - downPoint.x) > 10) || ((Math.abs(e.getY() - downPoint.y) > 10)))
                            &&
                            (currentElement.containsPoint(e.getX(), e.getY()) || moved)) {
                        moved = true;
                        // downPoint is reset after each accepted step, so each step applies only
                        // the delta since the last one and must again exceed 10 pixels.
                        currentElement.moveByClamped(e.getX() - downPoint.x, e.getY() - downPoint.y);

                        copyPoint(downPoint, e);

                        touchState.needsRedraw = false;


                        // Keeps the on-screen text editor aligned with the kind 90 field that was
                        // just moved.
                        if (isInEditMode() && currentElement.getValueKind() == 90) {
                            signActions.layoutTextEditor();
                        }

                        refreshState();
                    } else {
                        touchState.needsRedraw = false;
                    }
                }
                // Resizing runs only while a handle press is active and the event lies on the
                // page.
                if (currentElement == null || !pressing) {
                    break;
                }
                if (isEventInBounds(e)) {
                    currentElement.resizeByHandle(e.getX(), e.getY());

                    touchState.needsRedraw = false;


                    if (isInEditMode()) {
                        signActions.layoutTextEditor();
                    }
                    refreshState();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing a handle press only ends the resize; none of the tap handling below
                // runs.
                if (pressing) {
                    pressing = false;
                    touchState.done = true;
                    touchState.needsRedraw = true;
                } else {
                    float tempx = e.getX();
                    // 记录抬起时间
                    long upTime = System.currentTimeMillis();
                    // A quick tap outside the current element, with no drag, ends editing; e.g. a
                    // down at 1000 ms and an up at 1150 ms is within 200 ms and qualifies.
                    if (currentElement != null && !currentElement.getBounds().contains(tempx, e.getY()) && !moved) {
                        if (upTime - downTime <= 200) {
                            drawCallback.finishEditing();
                        }
                    } else if (isInEditMode()) {
                        // Otherwise, in edit mode, a kind 90 field places the text cursor at the
                        // touch and shows the keyboard again.
                        if (currentElement != null && currentElement.getValueKind() == 90) {
                            signActions.selectAtTouch(e);
                            signActions.reshowKeyboard();
                        }
                    }

                    // In edit mode each value kind is filled from the host's stored data, with the
                    // element cast to the class that addSignField creates for that kind. Empty
                    // host data leaves the field unchanged.
                    if (isInEditMode()) {
                        if (currentElement != null && currentElement.getValueKind() == 60) {
                            String text = signHost.getSignaturePath();
                            if (!TextUtils.isEmpty(text)) {
                                ((SvgSignatureElement) currentElement).setImagePath(text);
                                ((SvgSignatureElement) currentElement).setImage(MediaUtils.ensurePngSuffix(BitmapUtil.convertToImage(text)));
                            }
                        } else if (currentElement != null && currentElement.getValueKind() == 70) {
                            String text = signHost.getInitialsPath();
                            if (!TextUtils.isEmpty(text)) {
                                ((PlainField) currentElement).setImagePath(text);
                                ((PlainField) currentElement).setImage(MediaUtils.ensurePngSuffix(BitmapUtil.convertToImage(text)));
                            }
                        } else if (currentElement != null && currentElement.getValueKind() == 110) {
                            String text = signHost.getFullName();
                            if (!TextUtils.isEmpty(text)) {
                                ((CenteredTextAnnotation) currentElement).setText(text);
                            }
                        } else if (currentElement != null && currentElement.getValueKind() == 140) {
                            String text = signHost.getEmail();
                            if (!TextUtils.isEmpty(text)) {
                                ((MediumTextAnnotation) currentElement).setText(text);
                            }
                        } else if (currentElement != null && currentElement.getValueKind() == 150) {
                            String text = signHost.getPhoneNumber();
                            if (!TextUtils.isEmpty(text)) {
                                ((LongTextAnnotation) currentElement).setText(text);
                            }
                        } else if (currentElement != null && currentElement.getValueKind() == 160) {
                            String text = signHost.getUserTitle();
                            if (!TextUtils.isEmpty(text)) {
                                ((ExtraLongTextAnnotation) currentElement).setText(text);
                            }
                        } else if (currentElement != null && currentElement.getValueKind() == 130) {
                            String text = signHost.getUserDisplayId();
                            if (!TextUtils.isEmpty(text)) {
                                ((ShortTextAnnotation) currentElement).setText(text);
                            }
                        } else if (currentElement != null && currentElement.getValueKind() == 100) {
                            // A kind 100 field on the top layer flips its checked state and is
                            // marked force-checked.
                            if (currentElement.isTopLayer()) {
                                boolean checked = ((SignCheckboxField) currentElement).isChecked();
                                ((SignCheckboxField) currentElement).setChecked(!checked);
                                ((SignCheckboxField) currentElement).setForceChecked(true);
                            }
                        }
                    }
                    // With no drag, a tap on the page re-selects the element under the finger and
                    // stores the point in lastPoint.
                    if (isEventInBounds(e) && !dragging) {
                        lastPoint.x = tempx;
                        lastPoint.y = e.getY();
                        touchHelper.selectElementAt(tempx, e.getY());
                    }

                    // done and a redraw are reported whenever some element is current after the
                    // tap.
                    if (currentElement != null) {
                        touchState.needsRedraw = true;
                        touchState.done = true;
                    }

                    // A quick tap inside a kind 80 field in edit mode goes through commitField,
                    // which opens the date picker.
                    if (currentElement != null && currentElement.getBounds().contains(tempx, e.getY())) {
                        if (isInEditMode()) {
                            if (currentElement != null) {
                                if (currentElement.getValueKind() == 80) {
                                    // 按下与抬起间隔不超过 200 毫秒视为点击
                                    if (upTime - downTime <= 200 ) {
                                        commitField(false);
                                    }
                                }
                            }
                        }
                    }
                }
                // Cleared on every up, so acceptsEvent stops claiming events once the gesture
                // ends.
                moved = false;
                break;
            default:
                break;
        }
        return touchState;
    }

    /**
     * Fills the current element from host data by its value kind, so currentElement must be
     * non-null. With doneButton true, as handleTap passes, most kinds also disable the field, end
     * editing and refresh; with false the field is only filled. Except for kind 120, whose fill
     * waits on the host callback, the host is then told whether the current element is still
     * editable.
     */
    private void commitField(boolean doneButton) {
        switch (currentElement.getValueKind()) {
            case 60: {
                //得到签名图片转化成的文件路径
                String textPath = signHost.getSignaturePath();
                // An empty signature path means none is stored yet, so the host is asked to create
                // one and the field stays blank.
                if (!TextUtils.isEmpty(textPath)) {
                    ((SvgSignatureElement) currentElement).setImagePath(textPath);
                    ((SvgSignatureElement) currentElement).setImage(MediaUtils.ensurePngSuffix(BitmapUtil.convertToImage(textPath)));
                    if (doneButton) {
                        currentElement.setDisabled(true);
                        drawCallback.finishEditing();
                        refreshState();
                    }
                } else {
                    signHost.showCreateSignature();
                }
                break;
            }
            case 70: {
                String textPath = signHost.getInitialsPath();
                if (!TextUtils.isEmpty(textPath)) {
                    ((PlainField) currentElement).setImagePath(textPath);
                    ((PlainField) currentElement).setImage(MediaUtils.ensurePngSuffix(BitmapUtil.convertToImage(textPath)));
                    if (doneButton) {
                        currentElement.setDisabled(true);
                        drawCallback.finishEditing();
                        refreshState();
                    }
                } else {
                    signHost.showCreateInitials();
                }
                break;
            }
            // Kind 100 toggles the checkbox in edit mode. The doneButton path toggles it and ends
            // editing.
            case 100:
                if (isInEditMode()) {
                    ((SignCheckboxField) currentElement).setChecked(!((SignCheckboxField) currentElement).isChecked());
                }
                if (doneButton) {
                    ((SignCheckboxField) currentElement).setChecked(!((SignCheckboxField) currentElement).isChecked());
                    drawCallback.finishEditing();
                    refreshState();
                }
                break;
            // Text kinds 110, 130, 140, 150 and 160 take the host value, and autoSizeField fits
            // the field to it. Empty host data changes nothing, and the done path is skipped as
            // well.
            case 110: {
                String textPath = signHost.getFullName();
                if (!TextUtils.isEmpty(textPath)) {
                    ((CenteredTextAnnotation) currentElement).setText(textPath);
                    ((CenteredTextAnnotation) currentElement).autoSizeField();
                    if (doneButton) {
                        currentElement.setDisabled(true);
                        drawCallback.finishEditing();
                        refreshState();
                    }
                }
                break;
            }
            case 130: {
                String textPath = signHost.getUserDisplayId();
                if (!TextUtils.isEmpty(textPath)) {
                    ((ShortTextAnnotation) currentElement).setText(textPath);
                    ((ShortTextAnnotation) currentElement).autoSizeField();
                    if (doneButton) {
                        currentElement.setDisabled(true);
                        drawCallback.finishEditing();
                        refreshState();
                    }
                }
                break;
            }
            case 140: {
                String textPath = signHost.getEmail();
                if (!TextUtils.isEmpty(textPath)) {
                    ((MediumTextAnnotation) currentElement).setText(textPath);
                    ((MediumTextAnnotation) currentElement).autoSizeField();
                    if (doneButton) {
                        currentElement.setDisabled(true);
                        drawCallback.finishEditing();
                        refreshState();
                    }
                }
                break;
            }
            case 150: {
                String textPath = signHost.getPhoneNumber();
                if (!TextUtils.isEmpty(textPath)) {
                    ((LongTextAnnotation) currentElement).setText(textPath);
                    ((LongTextAnnotation) currentElement).autoSizeField();
                    if (doneButton) {
                        currentElement.setDisabled(true);
                        drawCallback.finishEditing();
                        refreshState();
                    }
                }
                break;
            }
            case 160: {
                String textPath = signHost.getUserTitle();
                if (!TextUtils.isEmpty(textPath)) {
                    ((ExtraLongTextAnnotation) currentElement).setText(textPath);
                    ((ExtraLongTextAnnotation) currentElement).autoSizeField();
                    if (doneButton) {
                        currentElement.setDisabled(true);
                        drawCallback.finishEditing();
                        refreshState();
                    }
                }
                break;
            }
            case 120: {

                // Kind 120 asks the host for an image, and applyPickedText fills the field with
                // the path the callback delivers.
                signHost.requestSignatureImage(text -> applyPickedText(doneButton, text));
            }
            break;
            // Kind 90 hands the element to the text editor.
            case 90:
                drawCallback.editCurrentElement();
                break;
            case 80:
                // Read-only date fields open no picker. The picker starts from the field's current
                // date value and shows its label. The callback checks again that the current
                // element is a DateField, since the selection may have changed by the time it
                // runs.
                if (!currentElement.isReadOnly()) {
                    signHost.showDatePicker(new StringCallback() {
                        @Override
                        public void onResult(String text) {
                            if (currentElement != null && currentElement instanceof DateField) {
                                ((DateField) currentElement).setText(text);
                                ((DateField) currentElement).autoSizeField();
                                // In edit mode the path is rebuilt and a render is requested so
                                // that the new date shows.
                                if (isInEditMode()) {
                                    currentElement.onPrepare();
                                    currentElement.updatePath();
                                    refreshState();
                                    drawCallback.requestRender();
                                }
                            }
                            if (doneButton) {
                                drawCallback.finishEditing();
                                refreshState();
                            }
                        }
                    }, ((DateField) currentElement).getDateValue(), currentElement.getLabel());
                }
                break;
            default:
                break;
        }
        signHost.onFieldsChanged(touchHelper.isCurrentElementEditable());
    }

    /**
     * Applies an image path returned for a kind 120 field. An empty path is ignored, and so is a
     * current element that is not an SvgSignatureScaledElement.
     */
    private void applyPickedText(boolean doneButton, String textPath) {
        if (!TextUtils.isEmpty(textPath) && currentElement instanceof SvgSignatureScaledElement) {
            ((SvgSignatureScaledElement) currentElement).setImagePath(textPath);
            ((SvgSignatureScaledElement) currentElement).setImage(MediaUtils.ensurePngSuffix(BitmapUtil.convertToImage(textPath)));
            if (doneButton) {
                currentElement.setDisabled(true);
                drawCallback.finishEditing();
                refreshState();
            }
        }
    }

    /**
     * True when flag bit 0x8000 is set. 32768 is the same value, so all other bits are ignored.
     */
    private boolean isLocked() {
        return currentElement != null && ((currentElement.getFlags() & 0x8000) == 32768);
    }

    /**
     * Mode 2 handler in which only ACTION_UP acts. A tap inside the current field commits it with
     * doneButton; the listed kinds always commit, and other kinds commit only when they are not
     * containers. A tap elsewhere that selects an unselected element commits that element, and any
     * other tap ends editing.
     */
    private TouchState handleTap(MotionEvent e) {
        touchState.active = true;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (currentElement != null && currentElement.containsPoint(new PointF(e.getX(), e.getY()))) {
                    //直接点到签名注意位置，则拉起相应事件
                    if (currentElement.getValueKind() == 100
                            || currentElement.getValueKind() == 80
                            || currentElement.getValueKind() == 110
                            || currentElement.getValueKind() == 140
                            || currentElement.getValueKind() == 150
                            || currentElement.getValueKind() == 160
                            || currentElement.getValueKind() == 130
                            || currentElement.getValueKind() == 90
                            || currentElement.getValueKind() == 120) {
                        commitField(true);
                    } else {
                        if (!currentElement.isContainer()) {
                            commitField(true);
                        }
                    }
                } else {
                    if (touchHelper.selectElementAt(e.getX(), e.getY())) {
                        if (currentElement != null && !currentElement.isSelected()) {
                            commitField(true);
                        } else {
                            drawCallback.finishEditing();
                        }
                    } else {
                        drawCallback.finishEditing();
                    }
                }
                break;
            default:
                break;
        }
        return touchState;
    }

    /**
     * Holds (-1,-1) until the first down records a point; ACTION_MOVE does not move the element
     * while x is still -1.
     */
    private PointF downPoint = new PointF(-1, -1);
    /**
     * Position of the last tap on the page that re-selected an element.
     */
    private PointF lastPoint = new PointF();
    /**
     * Set by a down that starts a body drag; ACTION_MOVE moves the element only while it holds.
     */
    private boolean dragging = false;
    /**
     * True while a resize handle is held, and cleared on ACTION_UP.
     */
    private boolean pressing = false;
    /**
     * Set once a drag passes the 10-pixel threshold. It lets the drag continue outside the element
     * and marks the gesture as not a tap.
     */
    private boolean moved = false;

    /**
     * Time of the last down in milliseconds, compared with the up time for the 200 ms tap test.
     */
    long downTime = 0;

    /**
     * Mode 4 of AppConfig is what this class treats as edit mode.
     */
    private boolean isInEditMode() {
        return (AppConfig.getInstance().getMode() == 4);
    }

    /**
     * Routes by app mode: modes 1 and 4 go to handleTouch and mode 2 to handleTap. Any other mode
     * returns null instead of a TouchState.
     */
    @Override
    public TouchState onTouch(MotionEvent e) {
        if (AppConfig.getInstance().getMode() == 1
                || isInEditMode()) {
            return handleTouch(e);
        } else if (AppConfig.getInstance().getMode() == 2) {
            return handleTap(e);
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (currentElement != null) {
            currentElement.draw(canvas);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean hasNoField() {
        return currentElement == null;
    }

    /**
     * Claims events only during a handle press or a drag past the threshold, so it returns false
     * for plain taps.
     */
    @Override
    public boolean acceptsEvent(MotionEvent touchEvent) {
        return currentElement != null && (pressing || moved);
    }

    /**
     * Sets the image from a path and disables the field. The casts require the current element to
     * be an SvgSignatureElement.
     */
    public void setTextValue(String text) {
        ((SvgSignatureElement) currentElement).setImagePath(text);
        ((SvgSignatureElement) currentElement).setImage(BitmapUtil.convertToImage(text));
        currentElement.setDisabled(true);
    }

    /**
     * Creates a field of kind tvIndex at (x, y) and ignores points off the page. Image elements
     * take pdfWidth by pdfHeight, and text areas also take the font size and scale and start
     * without a border. In edit mode every kind except 120 is filled from host data at once. The
     * element is then prepared, its path rebuilt and the host notified.
     */
    @Override
    public void addSignField(float x, float y, float pdfWidth, float pdfHeight, int fontSize, float scale) {
        if (!containsPoint(x, y)) {
            Log.i(TAG, "addSignField point is out of page");
            return;
        }
        switch (tvIndex) {
            case 60:
                currentElement = new SvgSignatureElement();
                break;
            case 70:
                currentElement = new PlainField();
                break;
            case 80:
                currentElement = new DateField();
                break;
            // SignatureFieldElement is handled as an SvgTextArea and set to single line.
            case 90:
                currentElement = new SignatureFieldElement();
                ((SvgTextArea) currentElement).setSingleLine("1");
                break;
            case 100:
                currentElement = new SignCheckboxField();
                break;
            case 110:
                currentElement = new CenteredTextAnnotation ();
                break;
            case 120:
                currentElement = new SvgSignatureScaledElement();
                break;
            case 130:
                currentElement = new ShortTextAnnotation();
                break;
            case 140:
                currentElement = new MediumTextAnnotation();
                break;
            case 150:
                currentElement = new LongTextAnnotation();
                break;
            case 160:
                currentElement = new ExtraLongTextAnnotation();
                break;
            default:
                Log.e(TAG, "addSignField: unknown fieldType: {}", tvIndex);
        }

        // Position and size are set before clampToBounds so the clamp sees the final rectangle.
        if (currentElement instanceof ImageElement) {
            ((ImageElement) currentElement).setPosX(x);
            ((ImageElement) currentElement).setPosY(y);
            // 为复选框的情况做处理，保证图片显示是填满区域，不要变形
            if (tvIndex == 100) {
                ((ImageElement) currentElement).setWidth(pdfHeight);
                // For a checkbox, a 40 by 20 area gives width 20, height 20 and an aspect_ratio of
                // 2.0.
                Map<String, String> att = new HashMap<>();
                // 按比例宽和高的比例
                att.put("aspect_ratio", "" + pdfWidth / pdfHeight);
                ((ImageElement) currentElement).setAttributes(att);
            } else {
                ((ImageElement) currentElement).setWidth(pdfWidth);
            }
            ((ImageElement) currentElement).setHeight(pdfHeight);
            ((ImageElement) currentElement).clampToBounds();
        }

        // Text areas set their width through setWidthValue and their font size before clamping;
        // the scale is set after the clamp.
        if (currentElement instanceof SvgTextArea) {
            ((SvgTextArea) currentElement).setX(x);
            ((SvgTextArea) currentElement).setY(y);
            ((SvgTextArea) currentElement).setWidthValue(pdfWidth);
            ((SvgTextArea) currentElement).setHeight(pdfHeight);
            ((SvgTextArea) currentElement).setFontSizeValue(fontSize);
            ((SvgTextArea) currentElement).clampToBounds();
            ((SvgTextArea) currentElement).setScaleValue(scale);
            // 文本类字段初始化为无边框
            currentElement.setStrokeWidth(0);
        }
        // 保证每次初始化是未选择的状态
        if (currentElement.getValueKind() == 100) {
            ((SignCheckboxField) currentElement).setChecked(false);
        }

        // Kind 120 stays empty at creation and is filled only when handleTap commits it.
        if (isInEditMode() && currentElement.getValueKind() != 120) {
            commitField(false);
        }
        if (currentElement != null) {
            currentElement.onPrepare();
            // The filter's text size is 30% of the field height; e.g. a 50-unit field gets 15.
            if (currentElement.getFilter() != null) {
                currentElement.getFilter().setTextSize(pdfHeight * 0.3f);
            }
            currentElement.updatePath();
            refreshState();
            drawCallback.requestRender();
        }

        // In edit mode a kind 90 field is not reported through onFieldAdded; every other case
        // reports its bounds, shape, kind and layer.
        if (!isInEditMode() || currentElement.getValueKind() != 90) {
            signHost.onFieldAdded(currentElement.getBounds(), currentElement.getShapeType(), false, currentElement.getValueKind(), false, currentElement.isTopLayer());
        }
        signHost.onFieldsChanged(touchHelper.isCurrentElementEditable());
    }
}
