/*
 * Hosts an in-place text editor for one text-area annotation drawn over the page view. setComment
 * builds an AutoFitEditText for the element and sizes it by two checks: whether
 * MediaUtils.isSupportedSize accepts the element's value kind, and whether isTextSmall holds at
 * the current zoom. It then adds an optional resize handle, positions everything with
 * layoutEditor, and focuses the editor with the keyboard after 300ms. onMatrixChanged keeps the
 * latest page matrix and passes its x scale to the editor; the Done action writes the text back
 * into the element and commits through the draw callback, and hideAndRemove tears the editor down.
 * pageControl and drawCallback are called without null checks in setComment, hideAndRemove and the
 * Done action, so they should be set first.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.core.R;

import java.util.List;

import app.annotation.SignatureFieldElement;
import app.annotation.SvgElement;
import app.annotation.SvgTextArea;
import app.config.AppConfig;
import app.media.MediaUtils;
import app.span.AutoFitEditText;
import app.ui.callback.PresenterView;
import app.ui.callback.ViewGestureHandler;
import app.undo.UndoLayer;
import app.util.StringUtils;
import fileimport.view.FileImportView;

public class TextEditLayer extends android.widget.FrameLayout implements TouchLayer, UndoLayer, TouchLayer.MatrixListener {
    private SvgTextArea comment;
    private ViewGestureHandler selectCallback;
    private FileImportView pageControl;
    private PresenterView drawCallback;
    private AutoFitEditText editText;
    private boolean keyboardPending;
    private ImageView resizeHandle;
    /**
     * The latest page-to-view matrix. isTextSmall reads its x scale, so it must have arrived
     * before a small-text check runs for a non-top-layer element while the tool type is 4 or 1.
     */
    private Matrix matrix;

    public TextEditLayer(Context context) {
        super(context);
    }

    @Override
    public boolean isTouchable(float x, float y) {
        return false;
    }

    public void setDrawCallback(PresenterView drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void setPageControl(FileImportView pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean onScale(float scaleFactor, float scale, float focusX, float focusY) {
        return false;
    }

    @Override
    public void onGestureStart() {

    }

    @Override
    public void onGestureEnd() {

    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {

    }

    public void setSelectCallback(ViewGestureHandler selectCallback) {
        this.selectCallback = selectCallback;
    }

    @Override
    public void applyElement(int index, final SvgElement element) {

    }

    @Override
    public void applyElementList(int index, final List<SvgElement> elementList) {

    }

    /**
     * True only for a non-top-layer element while the tool type is 4 or 1 and the element's height
     * divided by the x scale is at most 14. Example: height 42 at scale 3 gives 14, which counts
     * as small; at scale 2 it gives 21, which does not. It also pushes the current scale into the
     * editor.
     */
    private boolean isTextSmall() {
        if (comment != null && !comment.isTopLayer()
                && (AppConfig.getInstance().getToolType() == 4
                || AppConfig.getInstance().getToolType() == 1)) {
            float[] values = getMatrixValues(matrix);
            float scale = values[Matrix.MSCALE_X];
            editText.setScale(scale);

            if (comment.getHeight2() / scale <= 14) {
                return true;
            }
        }

        return false;
    }

    /**
     * The keyboard is hidden before the editor is removed, since the window token comes from the
     * editor. editText is not cleared, so later calls still find it non-null.
     */
    public void hideAndRemove() {
        if (editText != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            removeView(editText);
            pageControl.notifyDataChanged();
        }

        setVisibility(GONE);
    }

    public void hideKeyboard() {
        if (editText != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * The params object is the editor's own, so margin and size changes take effect at its next
     * layout. With fling set to false, setLayoutParams also requests a layout, and the width,
     * height and line limits are set again. With fling set to true, only the editor's refresh
     * runs.
     */
    public void layoutEditor(boolean fling) {
        if (editText != null) {
            hideKeyboard();

            FrameLayout.LayoutParams params = (LayoutParams) editText.getLayoutParams();
            params.leftMargin = (int) comment.getX();
            params.topMargin = (int) comment.getY();

            // Sizes only supported kinds that are not small. Rich text gets a fixed height and is
            // centred vertically, while other text gets a fixed width and grows downward.
            if (MediaUtils.isSupportedSize(comment.getValueKind()) && !isTextSmall()) {
                if (comment.isRichText()) {
                    editText.setGravity(Gravity.CENTER_VERTICAL);
                    params.height = (int) comment.getHeight2();
                } else {
                    editText.setGravity(Gravity.LEFT | Gravity.TOP);
                    params.width = (int) comment.getWidth();
                }
            }

            if (fling) {
                editText.refresh();
            } else {
                editText.setLayoutParams(params);
                // Multi-line text may grow down to the bottom of the view bounds, and single-line
                // or small text may grow right up to their right edge. Example: bounds right 1080
                // and element x 300 give maxWidth 780.
                if (!comment.isRichText() && !isTextSmall()) {
                    editText.setWidth((int) comment.getWidth());
                    editText.setSingleLine(false);
                    editText.setMinHeight((int) comment.getHeight2());
                    int maxHeight = (int) (AppConfig.getInstance().getViewBounds().bottom - comment.getY());
                    editText.setMaxHeight(maxHeight);
                } else {
                    editText.setHeight((int) comment.getHeight2());
                    editText.setSingleLine(true);
                    editText.setMinWidth((int) comment.getWidth());
                    int maxWidth = (int) (AppConfig.getInstance().getViewBounds().right - comment.getX());
                    editText.setMaxWidth(maxWidth);
                }
            }

            if (resizeHandle != null) {
                FrameLayout.LayoutParams resizeParams =
                        (LayoutParams) resizeHandle.getLayoutParams();
                // Places the handle 16px left of and above the element's top-right corner, whereas
                // updateResizeHandle uses 26px for the same corner.
                resizeParams.leftMargin = (int) (comment.getX() + comment.getWidth()) - 16;
                resizeParams.topMargin = (int) (comment.getY() - 16f);
            }

            if ((comment.getFlags() & 0x1000) == 0
                    && !StringUtils.isNullOrEmpty(comment.getId()) || comment.isRichText()) {
                // elements with an id but without flag 0x1000, and rich text, stay single-line
                editText.setSingleLine(true);
            }
        }
    }

    public void selectAtTouch(MotionEvent event) {
        if (editText != null) {
            float x = event.getX();
            float y = event.getY();
            // The touch point is converted into the editor's own coordinates. A negative offset is
            // ignored, which leaves the current selection in place.
            int pos = editText.getOffsetForPosition(x - editText.getX(), y - editText.getY());
            if (pos >= 0) {
                editText.setSelection(pos);
            }
        }
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        this.matrix = matrix;

        if (editText != null) {
            float[] values = getMatrixValues(matrix);
            float scale = values[Matrix.MSCALE_X];
            editText.setScale(scale);
        }
    }

    public void reshowKeyboard() {
        if (editText != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, 0);

            keyboardPending = false;
        }
    }

    /**
     * Handles only the Done action. With tool type 1 the text is stored as content, and with other
     * tools as text; the drawing is then committed and the keyboard hidden. Other actions return
     * false so the default handling applies.
     */
    private boolean onEditorAction(TextView view, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if(AppConfig.getInstance().getToolType() == 1){
                comment.setContent(editText.getText().toString());
            } else {
                comment.setText(editText.getText().toString());
            }
            drawCallback.commitDrawing();

            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            return true;
        }

        return false;
    }

    /**
     * Returns the nine matrix entries in row-major order, from which Matrix.MSCALE_X picks the
     * horizontal scale.
     */
    private float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);

        return values;
    }


    /**
     * Only changes the margins in place, so the new position shows at the handle's next layout.
     */
    private void updateResizeHandle() {
        if (resizeHandle != null) {
            FrameLayout.LayoutParams resizeParams =
                    (LayoutParams) resizeHandle.getLayoutParams();
            resizeParams.leftMargin = (int) (comment.getX() + comment.getWidth() - 26f);
            resizeParams.topMargin = (int) (comment.getY() - 26f);
        }
    }

    public void setComment(final SvgTextArea comment) {
        // The layer takes focus first. The editor and the layer then clear it further down, and
        // the delayed focusAndShowKeyboard focuses the editor and asks for the keyboard.
        setFocusableInTouchMode(true);
        setFocusable(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        requestFocus();

        this.comment = comment;

        // Any earlier editor and handle are removed, so the layer holds at most one of each.
        if (editText != null) {
            removeView(editText);
            editText = null;
        }

        if (resizeHandle != null) {
            removeView(resizeHandle);
            resizeHandle = null;
        }

        editText = new AutoFitEditText(getContext(), comment, drawCallback);
        editText.setBackgroundResource(android.R.color.transparent);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setMinWidth(10);

        // Supported kinds are cast to SignatureFieldElement and drawn with a stroked background
        // and white text.
        if (MediaUtils.isSupportedSize(this.comment.getValueKind())) {
            // The drawable is mutated first, so setStroke does not affect other views that use
            // the same drawable state.
            GradientDrawable background = (GradientDrawable) AppConfig.getInstance().getContext().getDrawable(R.drawable.sign_localsigned_focus).mutate();
            SignatureFieldElement signatureField = (SignatureFieldElement) comment;
            background.setStroke(3, SignatureFieldElement.defaultColor);
            editText.setBackground(background);
            editText.setTextColor(Color.WHITE);

            if (!comment.isRichText() && !isTextSmall()) {
                editText.setWidth((int) this.comment.getWidth());
                editText.setMinHeight((int) this.comment.getHeight2());
                int maxHeight = (int) (AppConfig.getInstance().getViewBounds().bottom - this.comment.getY());
                editText.setMaxHeight(maxHeight);
            } else {
                editText.setMinWidth((int) this.comment.getWidth());
                editText.setHeight((int) this.comment.getHeight2());
                editText.setSingleLine(true);
                int maxWidth = (int) (AppConfig.getInstance().getViewBounds().right - this.comment.getX());
                editText.setMaxWidth(maxWidth);

                // For small text, the editor's action listener moves the resize handle along with
                // the editor; nothing happens if no handle exists.
                if (isTextSmall()) {
                    editText.setActionListener(() -> updateResizeHandle());
                }
            }
        } else {
            // Other kinds take the full remaining width up to the right edge of the view bounds,
            // and that width is also written back into the element. Example: bounds right 1080 and
            // x 200 give 880.
            int maxWidth = (int) (AppConfig.getInstance().getViewBounds().right - this.comment.getX());
            this.comment.setWidthValue(maxWidth);
            editText.setWidth(maxWidth);

            int maxHeight = (int) (AppConfig.getInstance().getViewBounds().bottom - this.comment.getY());
            editText.setMaxHeight(maxHeight);
        }

        FrameLayout.LayoutParams params;

        if (comment.isTopLayer()) {
            // fixed size for top-layer elements
            params = new LayoutParams((int) comment.getWidth(), (int) comment.getHeight2());
        } else {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        editText.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));
        addView(editText, params);

        // The resize handle is created only for non-top-layer elements while the tool type is 4.
        if (!comment.isTopLayer() && AppConfig.getInstance().getToolType() == 4) {
            resizeHandle = new ImageView(getContext());
            resizeHandle.setImageResource(R.drawable.resize_handler);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(resizeHandle, params);
        }

        // With fling set to true, layoutEditor adjusts margins and sizes on the editor's params in
        // place and skips the line-limit setup that this method did above.
        layoutEditor(true);

        editText.clearFocus();
        this.clearFocus();

        postDelayed(() -> focusAndShowKeyboard(), 300);

        // For any tool type other than 2, 4 and 1, the page control is asked to move the
        // annotation to the element's x with a y of 0.
        if (AppConfig.getInstance().getToolType() != 2
                && AppConfig.getInstance().getToolType() != 4
                && AppConfig.getInstance().getToolType() != 1) {
            pageControl.moveAnnotation(this.comment.toStyle(), this.comment.getX(), 0f);
        }
    }

    /**
     * Runs from the delayed post and acts on whichever editor is current at that moment.
     */
    private void focusAndShowKeyboard() {
        editText.requestFocus();
        editText.setCursorVisible(true);
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void restoreElement(int actionType, SvgElement element) {

    }

    @Override
    public void restoreElementList(int actionType, List<SvgElement> elementList) {

    }
}
