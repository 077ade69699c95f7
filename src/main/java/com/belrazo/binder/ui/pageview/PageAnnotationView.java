/*
 * Runs the page annotation controls: a column of tool buttons, a row of preset colors, a
 * stroke-size popup, undo/redo and several secondary panels, showing and hiding them as the user
 * moves between browsing and annotating. onFinishInflate finds the child views, wires click and
 * check listeners, maps tool button ids to ElementType2 values and schedules an auto-hide 2000 ms
 * later through a main-looper handler. Button taps go through onToolChecked, onToolSelected and
 * onColorButtonClicked into openToolPanel, which redraws the selected tool and color buttons and
 * reports to the CommentText listener. The tool list comes from an AnnotationToolProvider through
 * setActiveTools, and a bit mask filters it before it decides which buttons show. Pen, highlight
 * and arrow colors are static and so shared by all instances, while sizes are per instance; a zero
 * color or size means the matching default is used.
 */
package com.belrazo.binder.ui.pageview;

import app.core2.ApplicationDelegate;

import annotation.tools.AnnotationTool;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.widget.ColorButton;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import app.image.ViewAnimUtil;

import app.config.AppConfig;
import app.config.ElementType2;

/**
 * Abstract; subclasses can change panel behavior by overriding shouldShowMainToolbar,
 * isSecondaryHidden, isAutoHideEnabled and onPanelVisibilityChanged, whose bodies here are
 * defaults.
 */
public abstract class PageAnnotationView extends RelativeLayout
        implements
            View.OnClickListener,
            RadioGroup.OnCheckedChangeListener,
            CompoundButton.OnCheckedChangeListener,
            AnnotationToolView {
    /**
     * Seven colors, given in order to color buttons 1 to 7; the last one also seeds the
     * selected-color button before the user picks anything.
     */
    private static final int[] presetColors = new int[] {0xff202020, 0xff333366, 0xffff0000,
            0xff0066de, 0xffff9900, 0xff00cc00, 0xffffff00};
    /**
     * Bound to the main looper so its work runs on the UI thread. Message code 1 is the auto-hide
     * timer: onFinishInflate sends it delayed, and removeMessages(1) cancels it when panels are
     * reset or hidden or recording starts. Runnables that should run on a later turn of the main
     * thread are posted here too.
     */
    protected Handler autoHideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                autoHidePanels();
            }
        }
    };
    /**
     * Static, so a color picked in one instance carries over to every other instance in the
     * process; zero means none chosen, and openToolPanel falls back to defaultPenColor.
     */
    private static int penColor;
    private static int highlightColor;
    private static int arrowColor;
    protected ImageView toolIconView;
    protected CheckBox laserPointCheckBox;
    /**
     * Told through onPanelsCollapsed when panels collapse or expand, but only while notifyEnabled
     * (annotation mode) is true.
     */
    protected PageStateListener callback;
    /**
     * Receives tool, color, stroke, undo/redo, record and panel events; callers null-check it, and
     * onLaserPointChanged relies on its caller's check.
     */
    protected CommentText actionListener;
    protected View mainToolbarView;
    protected View secondaryPanel1;
    /**
     * Pushes each stroke size change to the color buttons registered in onFinishInflate;
     * onDetachedFromWindow drops all observers.
     */
    private StrokeObservable strokeObservable = new StrokeObservable();
    private View primaryPanel;
    private View secondaryPanel2;
    private View secondaryPanel3;
    private View secondaryPanel4;
    private Button doneButton;
    private Button cancelButton;
    private Toolbar toolbar;
    /**
     * Set by the first openToolPanel pass and cleared by closeAnnotation; while true, Done is
     * shown and a non-forced hidePanels changes nothing.
     */
    private boolean toolsActive;
    /**
     * Set by updateToolbarVisibility; when true, openToolPanel and closeAnnotation leave the
     * toolbar hidden.
     */
    private boolean toolbarHidden = false;
    private boolean viewOnly;
    private View thumbnailsView;

    private LinearLayout annotationButtonGroup;
    private MaterialButton indicatorButton;
    private MaterialButton drawButton;
    private MaterialButton highlightButton;
    private MaterialButton bubbleButton;
    private MaterialButton pictureButton;
    private MaterialButton textButton;
    private MaterialButton eraserButton;
    private MaterialButton arrowButton;
    private MaterialButton selectToolButton;
    private MaterialButton lineButton;
    private MaterialButton ovalButton;
    private MaterialButton rectangleButton;
    private MaterialButton moreButton;
    /**
     * Shows the icon and label of the current tool in the compact layout; tapping it opens the
     * full tool list.
     */
    private MaterialButton selectedToolButton;
    /**
     * Shows the current color and stroke size; tapping it opens the color row and the stroke
     * popup.
     */
    private ColorButton selectedColorButton;
    /**
     * The single tool button treated as checked; onToolChecked keeps it unique so the tool buttons
     * behave like a radio group.
     */
    private MaterialButton checkedToolButton;
    private ImageButton closeThumbnailsButton;
    /**
     * Assigned only in resetThumbnails, to false; while true, expandToMain keeps the main toolbar
     * hidden and shows the thumbnails instead.
     */
    private boolean thumbnailsShown;
    private LinearLayout fontMenuLayout;
    private ImageButton fontOptionButton1;
    private ImageButton fontOptionButton2;
    private ImageButton fontOptionButton3;
    private ImageButton fontOptionButton4;
    private ImageButton fontOptionButton5;
    private Button fontDoneButton;
    private ScrollView annotationButtonsScroll;

    private View undoRedoPanel;
    private ImageButton undoButton;
    private ImageButton redoButton;

    private RadioGroup colorButtonGroup;
    private ColorButton colorButton1;
    private ColorButton colorButton2;
    private ColorButton colorButton3;
    private ColorButton colorButton4;
    private ColorButton colorButton5;
    private ColorButton colorButton6;
    private ColorButton colorButton7;
    private int defaultPenColor;
    private int defaultHighlightColor;
    /**
     * Default sizes stand in while the matching size field is still zero.
     */
    private int defaultPenSize;
    private int defaultHighlightSize;
    private int defaultArrowColor;
    private int defaultArrowSize;
    private int penSize;
    private int highlightSize;
    private int arrowSize;
    /**
     * Set by enterAnnotation and cleared by exitAnnotation; isAnnotationMode returns it, and
     * callback is only notified while it is true.
     */
    private boolean notifyEnabled;
    private View recordAlertCloseView;
    private TextView recordAlertText;
    /**
     * Cleared when the user closes the record alert, so showRecordAlert does nothing until
     * exitAnnotation sets it again.
     */
    private boolean recordAlertAllowed = true;

    /**
     * Built on the first selected-color tap and reused; it is set to null on an outside touch, so
     * the next tap builds a new one for the tool selected then.
     */
    private PopupWindow strokePopup;
    private boolean laserPointerOn;

    private boolean moreButtonVisible = false;
    private AnnotationToolProvider presenter;

    /**
     * Tools left after filtering; selectFirstActiveTool shows a button only when its matching tool
     * here is selected.
     */
    private List<AnnotationTool> activeTools;
    /**
     * The unfiltered list from the last setActiveTools call, kept so setToolFilter can filter it
     * again with a new mask.
     */
    private List<AnnotationTool> allTools;
    /**
     * Maps tool button view ids to ElementType2; setShapeDrawTool searches it by value to find
     * which button to check.
     */
    public SparseArray<ElementType2> toolMap = new SparseArray<>();
    /**
     * -1 means no filtering and 0 hides all tools; any other value is a bit mask read by
     * filterTools.
     */
    private int toolFilter = -1;
    /**
     * Set only when selectFirstActiveTool lands on the picture button; each check routed through
     * onToolChecked clears it.
     */
    private boolean pictureToolSelected;
    /**
     * One listener shared by all tool buttons, so every check change goes through onToolChecked.
     */
    private final MaterialButton.OnCheckedChangeListener toolCheckListener =
            (button, isChecked) -> onToolChecked(button, isChecked);

    /**
     * The presenter is created here, before inflation finishes, so it already exists when
     * onFinishInflate attaches this view to it.
     */
    public PageAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter();
    }

    /**
     * The tool-family checks compare drawable ids as returned by getSelectedToolResId, not view
     * ids.
     */
    private static boolean isHighlightTool(int toolResId) {
        return toolResId == R.drawable.annotation_highlight;
    }

    /**
     * Line, oval and rectangle count as pen tools, so they share the pen's color and size fields.
     */
    private static boolean isPenTool(int toolResId) {
        return toolResId == R.drawable.annotation_pen
                || toolResId == R.drawable.annotation_line
                || toolResId == R.drawable.annotation_oval
                || toolResId == R.drawable.annotation_rect;
    }

    private boolean isArrowTool(int toolResId) {
        return toolResId == R.drawable.annotation_arrow;
    }

    /**
     * Defers showToolPanel to a later turn of the main thread, so it runs after the popup's
     * dismiss callback has returned.
     */
    private void restoreToolPanel() {

        autoHideHandler.post(new Runnable() {
            @Override
            public void run() {
                showToolPanel();
            }
        });
    }

    /**
     * Places the popup to the right of the color row: x is the row's left edge plus the anchor
     * width plus one button margin, and y centers the popup on the anchor. For example, a row at x
     * 40, a 48 px anchor at y 600, an 8 px margin and a 120 px popup give x = 40 + 48 + 8 = 96 and
     * y = 600 + 24 - 60 = 564. secondaryPanel3 stays hidden until restoreToolPanel runs on
     * dismiss.
     */
    private void showStrokePopup(final View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        int[] tmp = new int[2];
        colorButtonGroup.getLocationOnScreen(tmp);

        int popupHeight = getResources().getDimensionPixelSize(R.dimen.page_detail_stroke_slider_height);
        int marginEnd = getResources().getDimensionPixelSize(R.dimen.page_detail_button_margin);
        int x = tmp[0] + anchor.getWidth() + marginEnd;
        int y = location[1] + anchor.getHeight() / 2 - popupHeight/ 2;

        strokePopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(GONE);
        }
    }

    /**
     * Dismisses and drops the popup when a touch lands outside it; returning false lets the popup
     * handle every touch as usual, including ones inside it.
     */
    private boolean onStrokePopupTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (strokePopup != null) {
                strokePopup.dismiss();
                strokePopup = null;
            }
        }
        return false;
    }

    /**
     * Brings the last tool button into view; onToolSelected moves the chosen button to the end, so
     * this is where the current tool sits.
     */
    private void scrollToBottom() {
        annotationButtonsScroll.fullScroll(View.FOCUS_DOWN);
    }

    private void onUndoClicked(View view) {
        if (actionListener != null) {
            actionListener.onUndoClicked(view);
        }
    }

    private void onRedoClicked(View view) {
        if (actionListener != null) {
            actionListener.onRedoClicked(view);
        }
    }

    private void notifyMoreClicked(View view) {
        if (actionListener != null) {
            actionListener.onMoreClicked(view);
        }
    }

    /**
     * Reorders by removing and re-adding the view, which appends it as the last child; nothing
     * happens when it is already last. With four children and the view at index 1, it ends at
     * index 3 and the two after it shift down by one.
     */
    private void moveViewToEnd(LinearLayout annotationButtonGroup, View view) {
        int count = annotationButtonGroup.getChildCount();
        int maxIndex = count - 1;
        int viewIndex = annotationButtonGroup.indexOfChild(view);
        if (view == null || viewIndex == maxIndex) {
            return;
        }
        annotationButtonGroup.removeView(view);
        annotationButtonGroup.addView(view);
    }

    /**
     * Works as a toggle: if the tool list is showing, openToolPanel collapses it back to the
     * compact layout; otherwise the selected tool and color buttons and two secondary panels are
     * hidden and the tool list is shown.
     */
    private void onSelectedToolClicked(View view) {
        if (annotationButtonsScroll.getVisibility() == VISIBLE) {
            openToolPanel();
        } else {
            if (secondaryPanel1 != null) {
                secondaryPanel1.setVisibility(GONE);
                onPanelVisibilityChanged();
            }
            if (secondaryPanel2 != null) {
                secondaryPanel2.setVisibility(GONE);
            }

            if (actionListener != null) {
                actionListener.onToolPanelOpened(view);
            }

            if ( selectedToolButton != null )
                selectedToolButton.setVisibility(GONE);
            if (selectedColorButton != null) {
                selectedColorButton.setVisibility(GONE);
            }
            showSecondaryPanel();
        }
    }

    /**
     * Opens the color row, moves the preset that matches the current color to the end of the row,
     * then shows the stroke-size popup for the current tool.
     */
    private void onSelectedColorClicked(View view) {
        if (actionListener != null) {
            actionListener.onColorPickerOpened(view);
        }

        // Passing true shows the color row and hides secondaryPanel1, the main toolbar and the
        // tool list.
        setPanelsVisible(true);

        int filledColor = 0;
        int maxIndex;
        int selectedIndex = -1;
        if (view instanceof ColorButton) {
            ColorButton button = (ColorButton) view;
            filledColor = button.getFilledColor();

            // move selected to the last
            maxIndex = (int) colorButtonGroup.getChildCount();
            ColorButton child = null;
            // Looks for the first preset whose color equals the selected button's color; if none
            // matches, selectedIndex stays -1 and the row order is left alone.
            for (int index = 0; index < maxIndex; index++) {
                child = (ColorButton) colorButtonGroup.getChildAt(index);
                if (filledColor == child.getFilledColor()) {
                    selectedIndex = index;
                    break;
                }
            }
            if (selectedIndex >= 0 && selectedIndex < colorButtonGroup.getChildCount() && child != null) {
                moveViewToEnd(colorButtonGroup, child);
            }
        }

        // toolResId is read once here and captured by the slider listener, so each popup changes
        // the size of the tool that was selected when the popup was built.
        if (strokePopup == null) {
            View layout = View.inflate(getContext(), R.layout.page_detail_set_stroke_size, null);
            TextView valText = layout.findViewById(R.id.stroke_value);

            final int toolResId = getSelectedToolResId();
            SeekBar slider = layout.findViewById(R.id.seek_stroke_size);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The slider counts from zero and sizes start at 1, so progress 4 stores size
                    // 5; the size goes to the field for the tool's family, which also notifies
                    // strokeObservable, then to the label and the listener.
                    if (isPenTool(toolResId)) {
                        setPenSize(progress + 1);
                    } else if (isHighlightTool(toolResId)) {
                        setHighlightSize(progress + 1);
                    } else if (isArrowTool(toolResId)) {
                        setArrowSize(progress + 1);
                    }

                    valText.setText(String.valueOf(progress + 1));
                    if (actionListener != null) {
                        actionListener.onStrokeSizeChanged(toolResId, progress + 1);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The starting size is the family's size field, or its default while that field is
            // zero; tools outside the three families leave strokeSize null, so the slider and
            // label keep their layout values.
            Integer strokeSize = null;
            if (isPenTool(toolResId)) {
                if (penSize == 0) {
                    strokeSize = defaultPenSize;
                } else {
                    strokeSize = penSize;
                }
            } else if (isHighlightTool(toolResId)) {
                if (highlightSize == 0) {
                    strokeSize = defaultHighlightSize;
                } else {
                    strokeSize = highlightSize;
                }
            } else if (isArrowTool(toolResId)) {
                if (arrowSize == 0) {
                    strokeSize = defaultArrowSize;
                } else {
                    strokeSize = arrowSize;
                }
            }
            if (strokeSize != null) {
                slider.setProgress(strokeSize - 1); // the slider shows progress + 1
                valText.setText(String.valueOf(strokeSize));
            }

            // The touch interceptor lets an outside touch dismiss and drop the popup, and the
            // dismiss listener brings the tool panel back.
            strokePopup = createStrokePopup(layout, new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return onStrokePopupTouch(view, event);
                }
            });
            strokePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    restoreToolPanel();
                }
            });
        }

        // Shown on a later turn of the main thread instead of inside the click handler, after the
        // visibility changes above have been made.
        autoHideHandler.post(new Runnable() {
            @Override
            public void run() {
                showStrokePopup(view);
            }
        });
    }

    /**
     * Cancels any pending auto-hide before passing the click to the listener.
     */
    private void onRecordClicked(View view) {
        autoHideHandler.removeMessages(1);
        if (actionListener != null) {
            actionListener.onRecordClicked(view);
        }
    }

    /**
     * Moves the button to the end of its row, reports its view id to the listener, then collapses
     * the tool list into the compact layout through openToolPanel.
     */
    private void onToolSelected(View view) {
        int checkedId = view.getId();
        moveViewToEnd(annotationButtonGroup, view);
        if (actionListener != null) {
            actionListener.onToolSelected(checkedId);
        }

        openToolPanel();
    }

    /**
     * Keeps a single checked tool: a newly checked button is recorded before the old one is
     * unchecked, so the old button's uncheck callback finds it is no longer current and is
     * ignored. Unchecking the current button re-checks it, so the current tool stays selected;
     * both paths clear pictureToolSelected and end in onToolSelected.
     */
    private void onToolChecked(MaterialButton materialButton, boolean isChecked) {
        if (isChecked) {
            if (checkedToolButton != materialButton) {
                MaterialButton currentButton = checkedToolButton;
                checkedToolButton = materialButton;
                if (currentButton != null) {
                    currentButton.setChecked(false);
                }
            }
            pictureToolSelected = false;
            onToolSelected(materialButton);
        } else {
            // setChecked(true) re-enters this method with isChecked true, which already runs
            // onToolSelected, so this path selects the tool twice.
            if (checkedToolButton == materialButton) {
                materialButton.setChecked(true);
                pictureToolSelected = false;
                onToolSelected(materialButton);
            }
        }
    }

    /**
     * Undoes what the stroke popup changed: secondaryPanel3 shows again and
     * setPanelsVisible(false) hides the color row and shows secondaryPanel1.
     */
    private void showToolPanel() {
        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(VISIBLE);
        }

        setPanelsVisible(false);

        if (actionListener != null) {
            actionListener.onToolPanelShown();
        }
    }

    /**
     * Not focusable but touchable, with outside touches delivered, so the interceptor receives
     * ACTION_OUTSIDE and can dismiss the popup; subclasses may override this to supply another
     * popup.
     */
    protected PopupWindow createStrokePopup(View contentView, OnTouchListener onTouchListener) {
        PopupWindow dlg = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlg.setBackgroundDrawable(new ColorDrawable(0xeeeeee));
        dlg.setFocusable(false);
        dlg.setTouchable(true);
        dlg.setOutsideTouchable(true);
        dlg.setTouchInterceptor(onTouchListener);
        return dlg;
    }

    public boolean isToolsActive() {
        return toolsActive;
    }

    /**
     * Restores the browsing layout. The main toolbar shows only when the subclass allows it,
     * thumbnails are not shown and the app config is not locked. The primary panel and
     * secondaryPanel3 show, secondaryPanel1 follows isSecondaryHidden, and secondaryPanel2 shows
     * only while tools are active.
     */
    protected void expandToMain() {
        if ( mainToolbarView != null && shouldShowMainToolbar() && !thumbnailsShown && !AppConfig.get().isLocked()) {
            mainToolbarView.setVisibility(View.VISIBLE);
            onPanelVisibilityChanged();
        } else if (mainToolbarView != null) {
            mainToolbarView.setVisibility(GONE);
            onPanelVisibilityChanged();
        }

        if (primaryPanel != null) {
            primaryPanel.setVisibility(VISIBLE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(isSecondaryHidden() ? GONE : VISIBLE);
            onPanelVisibilityChanged();
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(toolsActive ? VISIBLE : GONE);
        }
        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(VISIBLE);
        }
        if (thumbnailsView != null && thumbnailsShown) {
            thumbnailsView.setVisibility(VISIBLE);
        }
        if (callback != null && notifyEnabled) {
            callback.onPanelsCollapsed(false);
        }
        if (actionListener != null) {
            actionListener.setAnnotationPanelsVisible(true);
        }
    }

    /**
     * Subclass hook; returning false keeps the main toolbar hidden in onFinishInflate,
     * expandToMain and restoreMainToolbar.
     */
    protected boolean shouldShowMainToolbar() {
        return true;
    }

    /**
     * Called after each change to the main toolbar or secondaryPanel1 visibility; empty here, so
     * subclasses can react to layout changes.
     */
    protected void onPanelVisibilityChanged() {
    }

    /**
     * Subclass hook read by expandToMain; returning true keeps secondaryPanel1 hidden there.
     */
    protected boolean isSecondaryHidden() {
        return false;
    }

    /**
     * Collapses the main toolbar, thumbnails, primary panel and the first three secondary panels,
     * cancels the auto-hide timer and tells both listeners the panels are hidden.
     */
    protected void hideSecondaryPanels() {
        autoHideHandler.removeMessages(1);
        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(View.GONE);
            onPanelVisibilityChanged();
        }
        if (thumbnailsView != null && thumbnailsShown) {
            thumbnailsView.setVisibility(View.GONE);
        }
        if (primaryPanel != null) {
            primaryPanel.setVisibility(View.GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.GONE);
            onPanelVisibilityChanged();
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(View.GONE);
        }
        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(View.GONE);
        }
        if (callback != null && notifyEnabled) {
            callback.onPanelsCollapsed(true);
        }
        if (actionListener != null) {
            actionListener.setAnnotationPanelsVisible(false);
        }
    }

    protected void resetThumbnails() {
        thumbnailsShown = false;
        animateThumbnails(false);
    }

    /**
     * Cancels the pending auto-hide first so the timer cannot collapse the panels right after they
     * are expanded.
     */
    protected void resetPanelsState() {
        autoHideHandler.removeMessages(1);
        expandToMain();
    }

    /**
     * Subclass hook; returning false stops onFinishInflate from scheduling the auto-hide.
     */
    protected boolean isAutoHideEnabled() {
        return true;
    }

    /**
     * The flag picks which strip shows: true shows the color row and hides secondaryPanel1, false
     * does the reverse. The main toolbar and the tool list are hidden either way, and the callback
     * hears collapsed when the color row ends up hidden.
     */
    private void setPanelsVisible(boolean toolbarVisible) {
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(toolbarVisible ? GONE : VISIBLE);
            onPanelVisibilityChanged();
        }

        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(View.GONE);
            onPanelVisibilityChanged();
        }

        if (annotationButtonsScroll != null && annotationButtonsScroll.getVisibility() != GONE) {
            annotationButtonsScroll.setVisibility(GONE);

            if (actionListener != null) {
                actionListener.onSecondaryPanelVisibilityChanged(false);
            }
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(toolbarVisible ? VISIBLE : GONE);
        }

        if (callback != null && notifyEnabled) {
            callback.onPanelsCollapsed(!toolbarVisible);
        }
    }

    /**
     * Binds only when the font menu exists in the layout; the menu starts hidden and its buttons
     * send clicks to onClick.
     */
    private void bindFontMenuButtons() {
        if (fontMenuLayout == null) {
            return;
        }
        fontMenuLayout.setVisibility(GONE);
        fontOptionButton1 = findViewById(R.id.btn_font_bold);
        if (fontOptionButton1 != null) {
            fontOptionButton1.setOnClickListener(this);
        }
        fontOptionButton2 = findViewById(R.id.btn_font_bold);
        if (fontOptionButton2 != null) {
            fontOptionButton2.setOnClickListener(this);
        }
        fontOptionButton3 = findViewById(R.id.btn_font_bold);
        if (fontOptionButton3 != null) {
            fontOptionButton3.setOnClickListener(this);
        }
        fontOptionButton4 = findViewById(R.id.btn_font_bold);
        if (fontOptionButton4 != null) {
            fontOptionButton4.setOnClickListener(this);
        }
        fontOptionButton5 = findViewById(R.id.btn_font_bold);
        if (fontOptionButton5 != null) {
            fontOptionButton5.setOnClickListener(this);
        }
        fontDoneButton = findViewById(R.id.btn_font_done);
        if (fontDoneButton != null) {
            fontDoneButton.setOnClickListener(this);
        }
    }

    /**
     * The color setters write static fields, so the new color reaches every instance.
     */
    private void setHighlightColor(int color) {
        highlightColor = color;
    }

    private void setPenColor(int color) {
        penColor = color;
    }

    /**
     * The size setters also notify strokeObservable, so each registered color button gets the new
     * size.
     */
    private void setPenSize(int size) {
        penSize = size;
        strokeObservable.notifyStrokeChanged(size);
    }

    private void setHighlightSize(int size) {
        highlightSize = size;
        strokeObservable.notifyStrokeChanged(size);
    }

    private void setArrowSize(int size) {
        arrowSize = size;
        strokeObservable.notifyStrokeChanged(size);
    }

    /**
     * True when the checked tool draws strokes; for text, eraser, select, bubble or picture,
     * openToolPanel hides the color button with INVISIBLE, which keeps its layout space.
     */
    private boolean isDrawingToolSelected() {

        if (annotationButtonGroup != null && checkedToolButton != null) {

            int id = checkedToolButton.getId();
            return (id == R.id.annotation_draw
                    || id == R.id.annotation_highlight
                    || id == R.id.annotation_arrow
                    || id == R.id.annotation_line
                    || id == R.id.annotation_oval
                    || id == R.id.annotation_rectangle
                    || id == R.id.annotation_indicator);
        } else {
            return false;
        }
    }

    /**
     * Matches the button's view id against each tool's badge, set in setViewIdForTools. A button
     * with no matching tool counts as hidden, and a matching one counts as visible only if that
     * tool is selected.
     */
    private boolean isVisibleTool(View view, List<AnnotationTool> tools) {
        boolean visible = false;
        for (AnnotationTool tool : tools) {
            if (view.getId() == tool.getBadge()) {
                visible = tool.isSelected();
                break;
            }
        }
        return visible;
    }

    /**
     * The icon changes only when a listener exists. The laser checkbox shows only while the main
     * panel is up and the pointer is off, and it is unchecked whenever the main panel is hidden.
     */
    public void updateToolIcon(boolean visible, boolean isMainPanelVisible) {
        if (toolIconView != null) {
            if (actionListener != null) {
                if (actionListener.isAnnotating()) {
                    toolIconView.setImageResource(R.drawable.note_edit);
                } else {
                    toolIconView.setImageResource(R.drawable.page_annotation);
                }
            }

            toolIconView.setVisibility(View.VISIBLE);
            toolIconView.setEnabled(visible);
        }

        if (laserPointCheckBox != null) {
            laserPointCheckBox.setVisibility(isMainPanelVisible && !isLaserPointerOn() ? View.VISIBLE : View.GONE);
            if (!isMainPanelVisible) {
                laserPointCheckBox.setChecked(false);
            }
        }
    }

    void hideToolIcon() {
        if ( toolIconView != null ) {
            toolIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses through openToolPanel when forced or when the tool list is showing, and returns
     * whether it did; hidePanels uses a false result to fall through to its own toggle.
     */
    private boolean hideColorPanelIfNeeded(boolean isForce) {
        if (isForce || isAnnotationButtonsVisible()) {
            openToolPanel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves tool mode: clears toolsActive, hides Done and the selected tool and color buttons,
     * shows the toolbar again unless annotation mode is on or it is kept hidden, then restores the
     * main toolbar and reports the end to the listener.
     */
    public void closeAnnotation() {
        toolsActive = false;
        doneButton.setVisibility(GONE);
        if (toolbar != null) {
            if (!isAnnotationMode() && !toolbarHidden) {
                toolbar.setVisibility(VISIBLE);
            }
        }
        if (laserPointCheckBox != null) {
            laserPointCheckBox.setChecked(false);
        }
        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(GONE);
        }
        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(GONE);
        }
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(VISIBLE);
            onPanelVisibilityChanged();
        }
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(View.GONE);
        }
        restoreMainToolbar();

        if (actionListener != null) {
            actionListener.onAnnotationEnded();
        }
    }

    /**
     * Switches from the tool list to the compact editing layout for the checked tool. It returns
     * at once when no tool is checked or no tool button is visible, because getSelectedToolResId
     * then gives zero.
     */
    public void openToolPanel() {

        int toolResId = getSelectedToolResId();
        if (toolResId == 0) {
            return;
        }

        // Done only on the first entry into tool mode: Done is shown, the toolbar hidden unless it
        // is kept hidden, and the laser pointer unchecked.
        if (!toolsActive) {
            toolsActive = true;

            doneButton.setVisibility(VISIBLE);
            if (toolbar != null) {
                if (toolbarHidden) {
                    // keep hidden
                } else {
                    toolbar.setVisibility(GONE);
                }
            }
            if (laserPointCheckBox != null) {
                laserPointCheckBox.setChecked(false);
            }
        }

        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(View.GONE);
            onPanelVisibilityChanged();
        }
        if ( annotationButtonsScroll != null && annotationButtonsScroll.getVisibility() != View.GONE) {
            annotationButtonsScroll.setVisibility(View.GONE);
            if (actionListener != null) {
                actionListener.onSecondaryPanelVisibilityChanged(false);
            }
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(View.GONE);
        }
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(VISIBLE);
        }
        if (callback != null && notifyEnabled) {
            callback.onPanelsCollapsed(true);
        }

        if (primaryPanel != null) {
            primaryPanel.setVisibility(VISIBLE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(VISIBLE);
            onPanelVisibilityChanged();
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(VISIBLE);
        }
        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(VISIBLE);
        }

        // checkedToolButton is non-null here, because a non-zero toolResId requires a checked
        // button.
        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(VISIBLE);
            selectedToolButton.setIconResource(toolResId);
            selectedToolButton.setText(checkedToolButton.getText());
            selectedToolButton.setChecked(true);
        }

        // Color and size come from the tool family's fields, or from its defaults while a field is
        // zero. For the line tool with penColor 0 and penSize 6, the button shows defaultPenColor
        // at size 6. Tools outside the three families keep whatever the button last showed.
        if (selectedColorButton != null) {
            if (isPenTool(toolResId)) {
                if (penColor == 0) {
                    selectedColorButton.setFilledColor(defaultPenColor);
                } else {
                    selectedColorButton.setFilledColor(penColor);
                }
                if (penSize == 0) {
                    selectedColorButton.setStrokeSize(defaultPenSize);
                } else {
                    selectedColorButton.setStrokeSize(penSize);
                }
            } else if (isHighlightTool(toolResId)) {
                if (highlightColor == 0) {
                    selectedColorButton.setFilledColor(defaultHighlightColor);
                } else {
                    selectedColorButton.setFilledColor(highlightColor);
                }
                if (highlightSize == 0) {
                    selectedColorButton.setStrokeSize(defaultHighlightSize);
                } else {
                    selectedColorButton.setStrokeSize(highlightSize);
                }
            } else if (isArrowTool(toolResId)) {
                if (arrowColor == 0) {
                    selectedColorButton.setFilledColor(defaultArrowColor);
                } else {
                    selectedColorButton.setFilledColor(arrowColor);
                }
                if (arrowSize == 0) {
                    selectedColorButton.setStrokeSize(defaultArrowSize);
                } else {
                    selectedColorButton.setStrokeSize(arrowSize);
                }
            }
            selectedColorButton.setVisibility(isDrawingToolSelected() ? VISIBLE : View.INVISIBLE);

            // Sends the displayed color and size to the listener so its drawing state matches what
            // the button shows.
            if (actionListener != null) {
                actionListener.onColorChanged(selectedColorButton.getFilledColor());
                actionListener.onStrokeSizeChanged(toolResId, selectedColorButton.getStrokeSize());
            }
        }

        if (callback != null && notifyEnabled) {
            callback.onPanelsCollapsed(true);
        }
    }

    /**
     * Empty here; subclasses may override it to react to annotation mode changes.
     */
    public void onAnnotationModeChanged(boolean annotationMode) {
    }

    /**
     * Runs when delayed message 1 fires; it is not forced, so while tools are active the panels
     * stay as they are.
     */
    private void autoHidePanels() {
        hidePanels(false);
        autoHideHandler.removeMessages(1);
    }

    /**
     * Shows the tool list in place of the main toolbar. Only when the list was not visible already
     * does it scroll to the last button, notify the listener and hide the three secondary panels;
     * the color row is hidden in every case.
     */
    protected void showSecondaryPanel() {
        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(View.GONE);
            onPanelVisibilityChanged();
        }
        if ( annotationButtonsScroll != null && annotationButtonsScroll.getVisibility() != View.VISIBLE) {
            annotationButtonsScroll.setVisibility(View.VISIBLE);
            // Posted to the scroll view so the scroll runs after the visibility change has been
            // processed.
            annotationButtonsScroll.post(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            });
            if (actionListener != null) {
                actionListener.onSecondaryPanelVisibilityChanged(true);
            }

            if (secondaryPanel1 != null) {
                secondaryPanel1.setVisibility(View.GONE);
                onPanelVisibilityChanged();
            }
            if (secondaryPanel2 != null) {
                secondaryPanel2.setVisibility(View.GONE);
            }
            if (secondaryPanel3 != null) {
                secondaryPanel3.setVisibility(View.GONE);
            }
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(View.GONE);
        }

    }

    public void enableLaserPointer() {
        laserPointerOn = true;
    }

    public void disableLaserPointer() {
        laserPointerOn = false;
    }

    public boolean isLaserPointerOn() {
        return laserPointerOn;
    }

    /**
     * Annotation mode is tracked by notifyEnabled, which enterAnnotation and exitAnnotation set.
     */
    public boolean isAnnotationMode() {
        return notifyEnabled;
    }

    /**
     * Zero names no button: selectToolInternal then checks the first active tool if tools are not
     * already active.
     */
    protected void openDefaultTool() {
        selectTool(0);
    }

    public void selectTool(int resourceId) {
        selectToolInternal(resourceId, true);
    }

    /**
     * A non-zero id unchecks the current button and checks the one with that view id, which runs
     * onToolChecked. If the listener is mid-annotation it is only told to stop; otherwise the tool
     * list is shown, and with notifyListener the listener learns the checked tool's id.
     */
    public void selectToolInternal(int resourceId, boolean notifyListener) {
        if (resourceId != 0) {
            if (checkedToolButton != null) {
                checkedToolButton.setChecked(false);
            }
            View currentToolButton = findViewById(resourceId);
            if ( currentToolButton instanceof MaterialButton) {
                ((MaterialButton)currentToolButton).setChecked(true);
            }
        }
        if (actionListener != null && actionListener.isAnnotating()) {
            actionListener.stopAnnotating();
        } else {
            if (secondaryPanel1 != null) {
                secondaryPanel1.setVisibility(View.GONE);
                onPanelVisibilityChanged();
            }
            if (actionListener != null) {
                actionListener.clearToolState();
            }
            // With id 0 outside tool mode, the first active tool becomes the checked one before
            // the list is shown.
            if (!toolsActive && resourceId == 0) {
                selectFirstActiveTool();
            }
            showSecondaryPanel();

            if (notifyListener && actionListener != null) {
                if (annotationButtonGroup != null && checkedToolButton != null) {
                    actionListener.onToolChanged(checkedToolButton.getId());
                }
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Sets the toolbar's visibility now and records whether later mode changes must keep it
     * hidden.
     */
    protected void updateToolbarVisibility(boolean keepHidden, boolean visible) {
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        toolbarHidden = keepHidden;
    }

    /**
     * Does nothing when the app config mode is 2. Otherwise a non-forced hidePanels runs first; if
     * the tool list is still showing, More is clicked when no tool button is visible, or the list
     * collapses into the selected tool.
     */
    public void handleBackPressed() {
        if(AppConfig.get().getMode() == 2){
            return;
        }

        // Try hiding all panels
        hidePanels(false);
        if (annotationButtonsScroll != null && annotationButtonsScroll.getVisibility() == View.VISIBLE) {
            if (!hasVisibleTool()) {
                if ( moreButton != null ) {
                    moreButton.performClick();
                }
            } else {
                hideColorPanelIfNeeded(true);
            }
        }
    }

    public boolean isMainPanelVisible() {
        return primaryPanel.getVisibility() == View.VISIBLE;
    }

    public boolean isAnnotationButtonsVisible() {
        if (annotationButtonsScroll == null) {
            return false;
        } else {
            return annotationButtonsScroll.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * A locked panel or a forced call expands the panels; in tool mode nothing changes. Otherwise
     * an open tool list is collapsed first, and only if none was open does the main panel toggle:
     * visible panels are hidden, hidden ones expanded.
     */
    protected void hidePanels(boolean force) {
        if (actionListener != null && actionListener.isPanelLocked()) {
            expandToMain();
            return;
        }

        if (force) {
            expandToMain();
        } else if (toolsActive) {
            // in edit mode, do nothing
        } else {
            boolean mainPanelVisible = isMainPanelVisible();
            if ( !hideColorPanelIfNeeded(false) ) {
                if (mainPanelVisible) {
                    hideSecondaryPanels();
                } else {
                    expandToMain();
                }
            }
        }
    }

    /**
     * Pulls the current tool list from the presenter and applies it; onDetachedFromWindow sets the
     * presenter to null, so this needs the view to still be attached.
     */
    public void refreshActiveTools() {
        setActiveTools(presenter.getTools());
    }

    /**
     * Empty AnnotationToolView callbacks; subclasses may override them.
     */
    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void showMessage(String message) {
    }

    /**
     * Binds child views after inflation. Optional views are null-checked so a layout may leave
     * them out; toolIconView is used without a check, so the layout has to contain it. Each tool
     * id goes into toolMap whether or not its button was found.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        primaryPanel = findViewById(R.id.MX_PageDetail_Primary);
        secondaryPanel1 = findViewById(R.id.MX_PageDetail_Secondary1);

        // hide secondary2 by default
        secondaryPanel2 = findViewById(R.id.MX_PageDetail_Secondary2);
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(GONE);
        }

        // hide secondary3 by default
        secondaryPanel3 = findViewById(R.id.MX_PageDetail_Secondary3);
        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(GONE);
        }

        // hide secondary4 by default
        secondaryPanel4 = findViewById(R.id.MX_PageDetail_Secondary4);
        if (secondaryPanel4 != null) {
            secondaryPanel4.setVisibility(GONE);
        }

        fontMenuLayout = findViewById(R.id.ll_text_font_menu);
        bindFontMenuButtons();

        closeThumbnailsButton = findViewById(R.id.btn_close_thumbnails);
        if (closeThumbnailsButton != null) {
            closeThumbnailsButton.setOnClickListener(this);
        }
        thumbnailsView = findViewById(R.id.page_detail_thumbnails);
        if (thumbnailsView != null) {
            thumbnailsView.setVisibility(GONE);
        }
        mainToolbarView = findViewById(R.id.page_detail_main_toolbar);
        if ( mainToolbarView != null && shouldShowMainToolbar()) {
            mainToolbarView.setVisibility(View.VISIBLE);
        }
        toolIconView = findViewById(R.id.page_annotation);
        toolIconView.setVisibility(View.VISIBLE);
        toolIconView.setOnClickListener(this);
        laserPointCheckBox = findViewById(R.id.page_detail_laser_point);
        if (laserPointCheckBox != null) {
            // The laser pointer is mapped only when its checkbox exists, since its checks are
            // handled through onCheckedChanged.
            toolMap.put(R.id.page_detail_laser_point, ElementType2.LaserPointer);
            laserPointCheckBox.setOnCheckedChangeListener(this);
        }
        doneButton = (Button) findViewById(R.id.page_annotation_done);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }
        cancelButton = (Button) findViewById(R.id.page_annotation_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }

        annotationButtonGroup = findViewById(R.id.annotation_button_group);
        annotationButtonsScroll = findViewById(R.id.annotation_buttons);
        if (annotationButtonsScroll != null) {
            annotationButtonsScroll.setVisibility(View.GONE);
        }
        colorButtonGroup = (RadioGroup) findViewById(R.id.color_button_group);
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        indicatorButton = findViewById(R.id.annotation_indicator);
        toolMap.put(R.id.annotation_indicator, ElementType2.UserPointer);
        if(indicatorButton != null)
            indicatorButton.addOnCheckedChangeListener(toolCheckListener);
        drawButton = findViewById(R.id.annotation_draw);
        toolMap.put(R.id.annotation_draw, ElementType2.Points);
        if(drawButton != null)
            drawButton.addOnCheckedChangeListener(toolCheckListener);
        highlightButton = findViewById(R.id.annotation_highlight);
        toolMap.put(R.id.annotation_highlight, ElementType2.Highlight);
        if ( highlightButton != null) {
            highlightButton.addOnCheckedChangeListener(toolCheckListener);
        }
        bubbleButton = findViewById(R.id.annotation_bubble);
        toolMap.put(R.id.annotation_bubble, ElementType2.AudioBubble);
        if ( bubbleButton != null) {
            bubbleButton.addOnCheckedChangeListener(toolCheckListener);
        }
        pictureButton = findViewById(R.id.annotation_picture);
        toolMap.put(R.id.annotation_picture, ElementType2.Image);
        if ( pictureButton != null) {
            pictureButton.addOnCheckedChangeListener(toolCheckListener);
        }
        arrowButton = findViewById(R.id.annotation_arrow);
        toolMap.put(R.id.annotation_arrow, ElementType2.ArrowLine);
        if(arrowButton != null)
            arrowButton.addOnCheckedChangeListener(toolCheckListener);
        selectToolButton = findViewById(R.id.annotation_selecttool);
        toolMap.put(R.id.annotation_selecttool, ElementType2.Select);
        if ( selectToolButton != null) {
            selectToolButton.addOnCheckedChangeListener(toolCheckListener);
        }
        eraserButton = findViewById(R.id.annotation_eraser);
        toolMap.put(R.id.annotation_eraser, ElementType2.Eraser);
        if(eraserButton != null)
            eraserButton.addOnCheckedChangeListener(toolCheckListener);
        textButton = findViewById(R.id.annotation_text);
        toolMap.put(R.id.annotation_text, ElementType2.Text);
        if ( textButton != null) {
            textButton.addOnCheckedChangeListener(toolCheckListener);
        }
        lineButton = findViewById(R.id.annotation_line);
        toolMap.put(R.id.annotation_line, ElementType2.Line);
        if ( lineButton != null) {
            lineButton.addOnCheckedChangeListener(toolCheckListener);
        }
        ovalButton = findViewById(R.id.annotation_oval);
        toolMap.put(R.id.annotation_oval, ElementType2.Ellipse);
        if(ovalButton != null)
            ovalButton.addOnCheckedChangeListener(toolCheckListener);
        rectangleButton = findViewById(R.id.annotation_rectangle);
        toolMap.put(R.id.annotation_rectangle, ElementType2.Rect);
        if(rectangleButton != null)
            rectangleButton.addOnCheckedChangeListener(toolCheckListener);
        moreButton = findViewById(R.id.annotation_more);
        if ( moreButton != null ) {
            moreButton.setOnClickListener(this);
            moreButton.setVisibility(moreButtonVisible ? View.VISIBLE : View.GONE);
        }
        selectedToolButton = findViewById(R.id.page_detail_selected_tool);
        if ( selectedToolButton != null ) {
            selectedToolButton.setVisibility(GONE);
            selectedToolButton.setOnClickListener(this);
        }
        selectedColorButton = findViewById(R.id.page_detail_selected_color);
        if ( selectedColorButton != null ) {
            selectedColorButton.setFilledColor(presetColors[6]);
            selectedColorButton.setVisibility(GONE);
            selectedColorButton.setOnClickListener(this);
            // The selected-color button observes strokeObservable so it receives each new stroke
            // size.
            strokeObservable.addObserver(selectedColorButton);
        }

        undoRedoPanel = findViewById(R.id.undo_redo_panel);
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(GONE);
        }
        undoButton = findViewById(R.id.page_detail_undo);
        if ( undoButton != null ) {
            undoButton.setOnClickListener(this);
            undoButton.setEnabled(false);
            // The redo button is looked up only when an undo button exists; both start disabled
            // until setUndoEnabled or setRedoEnabled turns them on.
            redoButton = (ImageButton) findViewById(R.id.page_detail_redo);
            redoButton.setOnClickListener(this);
            redoButton.setEnabled(false);
        }
        // Each preset button takes its color by position from presetColors and observes stroke
        // sizes, so it can show the current size.
        colorButton1 = findViewById(R.id.page_detail_color_1);
        if ( colorButton1 != null) {
            colorButton1.setOnClickListener(this);
            colorButton1.setFilledColor(presetColors[0]);
            strokeObservable.addObserver(colorButton1);
        }
        colorButton2 = findViewById(R.id.page_detail_color_2);
        if ( colorButton2 != null) {
            colorButton2.setOnClickListener(this);
            colorButton2.setFilledColor(presetColors[1]);
            strokeObservable.addObserver(colorButton2);
        }
        colorButton3 = findViewById(R.id.page_detail_color_3);
        if ( colorButton3 != null) {
            colorButton3.setOnClickListener(this);
            colorButton3.setFilledColor(presetColors[2]);
            strokeObservable.addObserver(colorButton3);
        }
        colorButton4 = findViewById(R.id.page_detail_color_4);
        if ( colorButton4 != null) {
            colorButton4.setOnClickListener(this);
            colorButton4.setFilledColor(presetColors[3]);
            strokeObservable.addObserver(colorButton4);
        }
        colorButton5 = findViewById(R.id.page_detail_color_5);
        if ( colorButton5 != null) {
            colorButton5.setOnClickListener(this);
            colorButton5.setFilledColor(presetColors[4]);
            strokeObservable.addObserver(colorButton5);
        }
        colorButton6 = findViewById(R.id.page_detail_color_6);
        if ( colorButton6 != null) {
            colorButton6.setOnClickListener(this);
            colorButton6.setFilledColor(presetColors[5]);
            strokeObservable.addObserver(colorButton6);
        }
        colorButton7 = findViewById(R.id.page_detail_color_7);
        if ( colorButton7 != null) {
            colorButton7.setOnClickListener(this);
            colorButton7.setFilledColor(presetColors[6]);
            strokeObservable.addObserver(colorButton7);
        }

        recordAlertText = findViewById(R.id.txt_record_alert);
        recordAlertCloseView = findViewById(R.id.btn_close_record_alert);
        if (recordAlertCloseView != null) {
            recordAlertCloseView.setOnClickListener(this);
        }
        toolbar = findViewById(R.id.toolbar_page_detail);
        // Schedules the auto-hide message 2000 ms after inflation unless a subclass turns
        // auto-hide off.
        if (isAutoHideEnabled()) {
            if (!thumbnailsShown) {
                // schedule auto-hide of the panels
                autoHideHandler.sendEmptyMessageDelayed(1, 2000);
            }
        }
        // Attached last, so tools the presenter pushes through setActiveTools find the buttons
        // already bound.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Drops stroke observers, destroys and detaches the presenter and clears it, then turns user
     * interaction off through ApplicationDelegate, as exitAnnotation does.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        strokeObservable.deleteObservers();
        if (presenter != null) {
            presenter.destroy();
            presenter.detachView();
            presenter = null;
        }

        ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
    }

    /**
     * Dispatches by view id. Done reports to the listener and then runs closeAnnotation, while
     * Cancel only reports; the tool icon opens the default tool, and the seven presets share one
     * handler.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.page_annotation) {
            openDefaultTool();
        } else if (id == R.id.page_annotation_done) {
            if (actionListener != null) {
                actionListener.onDoneClicked(view);
            }
            closeAnnotation();
        } else if (id == R.id.page_annotation_cancel) {
            if (actionListener != null) {
                actionListener.onCancelClicked(view);
            }
        } else if (id == R.id.page_record) {
            onRecordClicked(view);
        } else if (id == R.id.page_detail_selected_tool) {
            onSelectedToolClicked(view);
        } else if (id == R.id.page_detail_selected_color) {
            onSelectedColorClicked(view);
        } else if (id == R.id.page_detail_color_1 ||
                id == R.id.page_detail_color_2 ||
                id == R.id.page_detail_color_3 ||
                id == R.id.page_detail_color_4 ||
                id == R.id.page_detail_color_5 ||
                id == R.id.page_detail_color_6 ||
                id == R.id.page_detail_color_7) {
            onColorButtonClicked(view);
        } else if (id == R.id.page_detail_undo) {
            onUndoClicked(view);
        } else if (id == R.id.page_detail_redo) {
            onRedoClicked(view);
        } else if ( id == R.id.annotation_more) {
            notifyMoreClicked(view);
        } else if (id == R.id.btn_close_record_alert) {
            hideRecordAlert();
        }
    }

    /**
     * Hides the record alert and blocks it for the rest of the annotation session.
     */
    private void hideRecordAlert() {
        recordAlertAllowed = false;
        if (secondaryPanel4 != null) {
            secondaryPanel4.setVisibility(GONE);
        }
    }

    /**
     * Shows the alert panel only if the user has not closed it this session and the panel exists;
     * the text updates even when the panel is already visible.
     */
    public void showRecordAlert(CharSequence alert) {
        if (recordAlertAllowed == false) {
            return;
        }
        if (secondaryPanel4 == null) {
            return;
        }
        if (secondaryPanel4.getVisibility() == GONE) {
            secondaryPanel4.setVisibility(VISIBLE);
        }
        if (recordAlertText != null) {
            recordAlertText.setText(alert);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
    }

    private void onLaserPointChanged(CompoundButton compoundButton, boolean isChecked) {
        actionListener.onLaserPointChanged(compoundButton, isChecked);
    }

    /**
     * Only the laser checkbox is handled; the listener call is posted to a later turn of the
     * current thread's looper instead of running inside the check callback.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.page_detail_laser_point) {
            if (actionListener != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLaserPointChanged(compoundButton, isChecked);
                    }
                });
            }
        }
    }

    public void showCancelButton(){
        if(cancelButton != null){
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the buttons whose tool is selected and hides the rest. firstActionButton holds
     * the last visible child, since each visible one overwrites it: with children draw, text and
     * eraser and only draw and eraser selected, eraser is checked. setChecked runs onToolChecked,
     * which clears pictureToolSelected, so the picture flag is set afterwards.
     */
    public void selectFirstActiveTool() {
        if (activeTools == null || activeTools.isEmpty()) {
            return;
        }
        if (annotationButtonGroup == null) {
            return;
        }
        View firstActionButton = null;
        int childCount = annotationButtonGroup.getChildCount();
        for(int i = 0; i < childCount; i++) {
            View childButton = annotationButtonGroup.getChildAt(i);
            boolean visible = isVisibleTool(childButton, activeTools);
            childButton.setVisibility(visible ? VISIBLE : GONE);
            if (visible) {
                firstActionButton = childButton;
            }
        }

        if (firstActionButton instanceof Checkable) {
            ((Checkable) firstActionButton).setChecked(true);
            if (firstActionButton.getId() == R.id.annotation_picture) {
                pictureToolSelected = true;
            }
            onToolSelected(firstActionButton);
        }
    }

    public boolean isPictureToolSelected() {
        return pictureToolSelected;
    }

    /**
     * True as soon as one tool button is visible; without the button group it reports none.
     */
    private boolean hasVisibleTool() {
        if ( annotationButtonGroup == null ) {
            return false;
        }

        int childCount = annotationButtonGroup.getChildCount();
        View child = null;
        for (int i = 0; i < childCount; i++) {
            child = annotationButtonGroup.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the checked button's view id into its icon drawable id, which the tool-family checks
     * and selectedToolButton use; zero means no usable selection, and openToolPanel stops on it.
     */
    private int getSelectedToolResId() {
        if (annotationButtonGroup == null || !hasVisibleTool()) {
            return 0;
        }

        if (checkedToolButton == null) {
            return 0;
        }

        int id = checkedToolButton.getId();
        if (id == R.id.annotation_highlight) {
            return R.drawable.annotation_highlight;
        } else if (id == R.id.annotation_picture) {
            return R.drawable.annotation_image;
        } else if (id == R.id.annotation_arrow) {
            return R.drawable.annotation_arrow;
        } else if (id == R.id.annotation_selecttool) {
            return R.drawable.annotation_selecttool;
        } else if (id == R.id.annotation_eraser) {
            return R.drawable.annotation_eraser;
        } else if (id == R.id.annotation_text) {
            return R.drawable.annotation_text;
        } else if (id == R.id.annotation_bubble) {
            return R.drawable.annotation_text_speech_bubble;
        } else if (id == R.id.annotation_line) {
            return R.drawable.annotation_line;
        } else if (id == R.id.annotation_oval) {
            return R.drawable.annotation_oval;
        } else if (id == R.id.annotation_rectangle) {
            return R.drawable.annotation_rect;
        } else if (id == R.id.annotation_draw) {
            return R.drawable.annotation_pen;
        } else if (id == R.id.annotation_indicator) {
            return R.drawable.annotation_ds_indicator;
        } else {
            return 0;
        }
    }

    public void showSecondaryPanel2() {
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(VISIBLE);
        }
    }

    public void hideSecondaryPanel2() {
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(GONE);
        }
    }

    /**
     * Delegates to ViewAnimUtil.hideView: to show, an offset of 0 with VISIBLE; to hide, the
     * view's height (negated twice, so positive) with GONE.
     */
    public void animateThumbnails(boolean showComments) {
        if (thumbnailsView != null) {
            int height = -thumbnailsView.getHeight();

            if (showComments) {
                ViewAnimUtil.hideView(thumbnailsView, 0, View.VISIBLE);
            } else {
                ViewAnimUtil.hideView(thumbnailsView, -height, View.GONE);
            }
        }
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    /**
     * The presenter gets the context here; attachView follows later in onFinishInflate.
     */
    private void initPresenter() {
        presenter = new AnnotationToolPresenter();
        presenter.setData(getContext());
    }

    public void setCallback(PageStateListener callback) {
        this.callback = callback;
    }

    /**
     * Default colors and sizes stand in while the chosen value is zero.
     */
    public void setDefaultPenColor(int color) {
        defaultPenColor = color;
    }

    public void setDefaultHighlightColor(int color) {
        defaultHighlightColor = color;
    }

    public void setDefaultArrowColor(int color) {
        defaultArrowColor = color;
    }

    public void setDefaultPenSize(int size) {
        defaultPenSize = size;
    }

    public void setDefaultHighlightSize(int size) {
        defaultHighlightSize = size;
    }

    public void setDefaultArrowSize(int size) {
        defaultArrowSize = size;
    }

    /**
     * Keeps the full list for later refiltering, then filters it and applies the result.
     */
    @Override
    public void setActiveTools(List<AnnotationTool> tools) {
        allTools = tools;
        List<AnnotationTool> activeTools = filterTools(tools);
        applyActiveTools(activeTools);
    }

    /**
     * Changing the filter before any setActiveTools call applies a null list, which hides every
     * tool button and clicks Done.
     */
    public void setToolFilter(int toolFilter) {
        this.toolFilter = toolFilter;
        // Refilters the full list last given to setActiveTools, so setting bits back restores
        // tools that a narrower filter had hidden.
        applyActiveTools(filterTools(allTools));
    }

    /**
     * A null or empty list, or a filter of -1, passes through unchanged, and a filter of 0 yields
     * null; otherwise a copy is filtered, so the caller's list is not changed.
     */
    private List<AnnotationTool> filterTools(List<AnnotationTool> tools) {
        if (tools == null || tools.isEmpty() || toolFilter == -1) {
            return tools;
        }
        if (toolFilter == 0) {
            return null;
        }
        // toolFilter is a bit mask; bit (toolId + 1) keeps the tool
        tools = new ArrayList<>(tools);
        for (Iterator<AnnotationTool> iterator = tools.iterator(); iterator.hasNext();) {
            AnnotationTool tool = iterator.next();
            for (int i = 1; i < 12; i++) {
                // Example: toolFilter 10 (bits 1 and 3) keeps tool ids 0 and 2, because 1 << 1 is
                // 2 and 1 << 3 is 8, and drops id 1, whose bit 1 << 2 is 4.
                if (((1 << (tool.getToolId() + 1)) & toolFilter) == 0) {
                    iterator.remove();
                    break;
                }
            }
        }
        return tools;
    }

    /**
     * Badges are assigned before the list is stored, since isVisibleTool matches buttons to tools
     * by badge.
     */
    private void applyActiveTools(List<AnnotationTool> tools) {
        setViewIdForTools(tools);
        activeTools = tools;
        updateToolVisibility(tools);
    }

    /**
     * Links tool ids 0 to 11 to their buttons by storing each button's view id as the tool's
     * badge; any other id gets -1, which no bound button id equals.
     */
    private void setViewIdForTools(List<AnnotationTool> tools) {
        if (tools != null) {
            for (AnnotationTool tool : tools) {
                switch (tool.getToolId()) {
                case 0:
                    tool.setBadge(R.id.annotation_draw);
                    break;
                case 1:
                    tool.setBadge(R.id.annotation_text);
                    break;
                case 2:
                    tool.setBadge(R.id.annotation_rectangle);
                    break;
                case 3:
                    tool.setBadge(R.id.annotation_arrow);
                    break;
                case 4:
                    tool.setBadge(R.id.annotation_eraser);
                    break;
                case 5:
                    tool.setBadge(R.id.annotation_highlight);
                    break;
                case 6:
                    tool.setBadge(R.id.annotation_bubble);
                    break;
                case 7:
                    tool.setBadge(R.id.annotation_picture);
                    break;
                case 8:
                    tool.setBadge(R.id.annotation_oval);
                    break;
                case 9:
                    tool.setBadge(R.id.annotation_line);
                    break;
                case 10:
                    tool.setBadge(R.id.annotation_selecttool);
                    break;
                case 11:
                    tool.setBadge(R.id.annotation_indicator);
                    break;
                default:
                    tool.setBadge(-1);
                    break;
                }
            }
        }
    }

    /**
     * A null or empty list hides every tool button and clicks Done, which ends tool mode through
     * onClick. Otherwise, and only while the tool list is showing, the first active tool is
     * selected again and the list refreshed.
     */
    private void updateToolVisibility(List<AnnotationTool> tools) {
        if (annotationButtonGroup == null) {
            return;
        }

        boolean annotationButtonsVisible = annotationButtonsScroll != null && annotationButtonsScroll.getVisibility() == View.VISIBLE;
        if (tools == null || tools.isEmpty()) {
            int childCount = annotationButtonGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                annotationButtonGroup.getChildAt(i).setVisibility(View.GONE);
            }

            if (doneButton != null) {
                doneButton.performClick();
            }
        } else {
            if (annotationButtonsVisible) {
                selectFirstActiveTool();
                showSecondaryPanel();
            }
        }
    }

    /**
     * setChanged must come before notifyObservers, which sends nothing unless the changed flag is
     * set; each size is delivered to observers boxed as an Integer.
     */
    private static class StrokeObservable extends Observable {
        public void notifyStrokeChanged(int size) {
            super.setChanged();
            super.notifyObservers(size);
        }
    }

    /**
     * Turns annotation mode on, which also lets callback hear panel changes, and resets the laser
     * flag.
     */
    public void enterAnnotation() {
        ApplicationDelegate.getInstance().setUserInteractionEnabled(true);

        notifyEnabled = true;
        laserPointerOn = false;
    }

    /**
     * Also hides the record alert and lets it show again in the next annotation session.
     */
    public void exitAnnotation() {
        ApplicationDelegate.getInstance().setUserInteractionEnabled(false);

        notifyEnabled = false;
        laserPointerOn = false;
        if (secondaryPanel4 != null) {
            secondaryPanel4.setVisibility(GONE);
        }
        recordAlertAllowed = true;
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    /**
     * Closes the color row, brings back secondaryPanel1 and moves the tapped preset to the end of
     * the row. The color is stored for the checked tool's family (pen, highlight or arrow) and
     * shown on the selected-color button with the preset's stroke size; for other tools only the
     * display and the listener change.
     */
    private void onColorButtonClicked(View view) {
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.VISIBLE);
            onPanelVisibilityChanged();
        }

        // move selected to the end
        if (colorButtonGroup != null) {
            moveViewToEnd(colorButtonGroup, view);
        }

        int filledColor = ((ColorButton) view).getFilledColor();
        int toolResId = getSelectedToolResId();
        if (isPenTool(toolResId)) {
            setPenColor(filledColor);
        } else if (isHighlightTool(toolResId)) {
            setHighlightColor(filledColor);
        } else if (isArrowTool(toolResId)) {
            arrowColor = filledColor;
        }

        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(VISIBLE);
            selectedColorButton.setFilledColor(filledColor);
            if (view instanceof ColorButton) {
                selectedColorButton.setStrokeSize(((ColorButton)view).getStrokeSize());
            }
            selectedColorButton.invalidate();
        }

        if (actionListener != null) {
            actionListener.onColorChanged(filledColor);
        }
    }

    /**
     * Brings back the main toolbar when the subclass allows it, hides the tool list and the color
     * row, and tells the callback the panels are not collapsed.
     */
    private void restoreMainToolbar() {
        if(mainToolbarView != null && shouldShowMainToolbar()) {
            mainToolbarView.setVisibility(View.VISIBLE);
            onPanelVisibilityChanged();
        }
        if (annotationButtonsScroll != null && annotationButtonsScroll.getVisibility() != GONE) {
            annotationButtonsScroll.setVisibility(GONE);

            if (actionListener != null) {
                actionListener.onSecondaryPanelVisibilityChanged(false);
            }
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }

        if (callback != null && notifyEnabled) {
            callback.onPanelsCollapsed(false);
        }
    }

    public void setOnActionPanelEventListener(CommentText listener) {
        actionListener = listener;
    }

    /**
     * Selects the first button id mapped to the type without notifying the listener; an unmapped
     * type does nothing. SparseArray.indexOfValue compares values with ==.
     */
    public void setShapeDrawTool(ElementType2 type) {
        int index = toolMap.indexOfValue(type);
        int toolResId;
        if (index != -1) {
            toolResId = toolMap.keyAt(index);
            selectToolInternal(toolResId, false);
        }
    }

    /**
     * Applies fitsSystemWindows to secondaryPanel2 when it exists.
     */
    protected void setAnnotationMenuFitSystemWindows(boolean fitSystemWindows) {
        if (secondaryPanel2 != null) {
            secondaryPanel2.setFitsSystemWindows(fitSystemWindows);
        }
    }

    /**
     * Empty here; the More button's visibility is fixed in onFinishInflate from moreButtonVisible.
     */
    public void setAnnotationMoreButtonVisibility(boolean visible) {
    }

    /**
     * The undo and redo setters do nothing when the buttons are missing from the layout.
     */
    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }
}
