/*
 * Extends the page annotation panel for a live meeting: it adds a page-snap button and a
 * detail-delete button, turns off auto-hide, and routes the base panel's events to a
 * LiveSharingActionListener. onFinishInflate registers the internal CommentText adapter with the
 * base class before the base inflation runs, and then binds the two buttons. The adapter turns
 * each event it handles into the matching listener call and skips it while no listener is set; its
 * empty overrides drop the other events. The two added buttons report through the inherited
 * actionListener, not through the LiveSharingActionListener.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import theme.ThemeColors;

import com.belrazo.binder.ui.pageview.CommentText;
import com.belrazo.binder.ui.pageview.PageAnnotationView;
import com.belrazo.meetsdk.CameraInfo.CameraFacing;
import com.belrazo.mepsdk.R;

/**
 * Annotation panel in live meet page
 */

public class LiveSharingActionPanel extends PageAnnotationView {
    /**
     * Receives the translated panel events and is set through setOnActionEventListener. It may
     * stay null, and every adapter method checks for that before calling it.
     */
    private LiveSharingActionListener actionListener2;

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both buttons stay null until onFinishInflate, so the visibility setters below do nothing
     * before inflation.
     */
    private ImageView pageSnapButton;
    private ImageView detailDeleteButton;

    /**
     * Sends page-snap clicks to the inherited listener's onPenClick; nothing happens while that
     * listener is null.
     */
    private void onPageSnapClicked(View v) {
        if (actionListener != null) {
            actionListener.onPenClick(v);
        }
    }

    private void onDetailDeleteClicked(View v) {
        actionListener.onDetailClick(v);
    }

    /**
     * Answers false to the base class's auto-hide query.
     */
    @Override
    protected boolean isAutoHideEnabled() {
        return false;
    }

    @Override
    protected void expandToMain() {
        super.expandToMain();
    }

    /**
     * True only when the laser-pointer checkbox is both visible and checked, so a box that is
     * checked but hidden counts as false.
     */
    boolean isSharingChecked() {
        return laserPointCheckBox.getVisibility() == View.VISIBLE && laserPointCheckBox.isChecked();
    }

    /**
     * visible maps to VISIBLE or GONE, so a hidden button takes no layout space. enable only
     * changes the tint: the themed colorOnSurface when true and a fixed grey when false. It leaves
     * the click handler in place.
     */
    public void setDetailDeleteVisible(boolean visible, boolean enable) {
        if (detailDeleteButton != null) {
            detailDeleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            detailDeleteButton.setColorFilter(
                    enable
                            ? ThemeColors.resolveColor(detailDeleteButton,
                            R.attr.colorOnSurface)
                            : getResources().getColor(R.color.mxGrey20));
        }
    }

    public void setPageSnapVisible(boolean visible) {
        if (pageSnapButton != null) {
            pageSnapButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateToolIcon(boolean annModeEnabled, boolean enabled) {
        // The tool icon image is set only while the inherited listener is present. Any open
        // annotation tools are closed on every call, before the icon's visibility is set from
        // annModeEnabled.
        if (toolIconView != null) {
            if (actionListener != null) {
                toolIconView.setImageResource(R.drawable.meet_annotation);
            }
            if (isToolsActive()) {
                closeAnnotation();
            }
            toolIconView.setVisibility(annModeEnabled ? View.VISIBLE : View.GONE);
        }
        if (laserPointCheckBox != null) {
            // The checkbox shows only when enabled is true and the laser pointer is off. For
            // example, enabled=true with the pointer on hides the box but keeps its checked state,
            // while enabled=false hides it and unchecks it.
            laserPointCheckBox.setVisibility(enabled && !isLaserPointerOn() ? View.VISIBLE : View.GONE);
            if (!enabled) {
                laserPointCheckBox.setChecked(false);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // The adapter is registered before super.onFinishInflate so that it is in place before the
        // base inflation logic runs. panelEventListener is set by an instance field initializer,
        // so it is already non-null here.
        setOnActionPanelEventListener(panelEventListener);
        super.onFinishInflate();
        // The layout must contain page_snap and detail_page_delete; otherwise findViewById returns
        // null and setting the click listener throws.
        pageSnapButton = findViewById(R.id.page_snap);
        pageSnapButton.setOnClickListener(this::onPageSnapClicked);
        detailDeleteButton = findViewById(R.id.detail_page_delete);
        detailDeleteButton.setOnClickListener(this::onDetailDeleteClicked);
    }

    /**
     * Adapts the base panel's CommentText events to LiveSharingActionListener calls. Several event
     * names differ between the two sides, so this mapping is the place to check when wiring up a
     * new event.
     */
    private CommentText panelEventListener = new CommentText() {

        // Passes the two ints on in their original order as the listener's toolId and size.
        @Override
        public void onStrokeSizeChanged(int x, int y) {
            if (actionListener2 != null) {
                actionListener2.onStrokeSizeChanged(x, y);
            }
        }

        // Secondary-panel visibility reaches the listener as an annotation lock change.
        @Override
        public void onSecondaryPanelVisibilityChanged(boolean on) {
            if (actionListener2 != null) {
                actionListener2.onAnnotationLockChanged(on);
            }
        }

        @Override
        public void onLaserPointChanged(View view, boolean isChecked) {
            if (actionListener2 != null) {
                actionListener2.onLaserPointerClicked(view, isChecked);
            }
        }

        // Page item clicks are dropped, as are the events of every other empty override here.
        @Override
        public void onPageItemClick(View view, int position) {
        }

        @Override
        public void onColorPickerOpened(View view) {
            if (actionListener2 != null) {
                actionListener2.onColorSelectButtonClicked(view);
            }
        }

        // The int received here is forwarded unchanged as the picked color.
        @Override
        public void onColorChanged(int size) {
            if (actionListener2 != null) {
                actionListener2.onColorPicked(size);
            }
        }

        @Override
        public void onToolPanelShown() {
            if (actionListener2 != null) {
                actionListener2.onAnnotationClicked();
            }
        }

        @Override
        public void onUndoClicked(View view) {
            if (actionListener2 != null) {
                actionListener2.onUndoButtonClicked(view);
            }
        }

        @Override
        public void onRedoClicked(View view) {
            if (actionListener2 != null) {
                actionListener2.onRedoButtonClicked(view);
            }
        }

        @Override
        public void onToolPanelOpened(View view) {
            if (actionListener2 != null) {
                actionListener2.onToolSelectedClicked(view);
            }
        }

        @Override
        public void stopAnnotating() {
        }

        // Pen clicks from the base panel reach the listener as snap-button clicks.
        @Override
        public void onPenClick(View view) {
            if (actionListener2 != null) {
                actionListener2.onSnapButtonClicked(view);
            }
        }

        @Override
        public void onRecordClicked(View view) {
        }

        @Override
        public void onCancelClicked(View view) {
        }

        @Override
        public void onToolSelected(int tool) {
            if (actionListener2 != null) {
                actionListener2.onAnnotationToolSelected(tool);
            }
        }

        @Override
        public void onMoreClicked(View view) {
            if (actionListener2 != null) {
                actionListener2.onMoreButtonClicked(view);
            }
        }

        @Override
        public void showSavedHint() {
        }

        // A tool change reaches the listener as the start of annotation in that mode.
        @Override
        public void onToolChanged(int mode) {
            if (actionListener2 != null) {
                actionListener2.onAnnotationStarted(mode);
            }
        }

        @Override
        public void setAnnotationPanelsVisible(boolean enabled) {
        }

        @Override
        public void onAnnotationEnded() {
            if (actionListener2 != null) {
                actionListener2.onAnnotationStopped();
            }
        }

        // Clearing the tool state reaches the listener as the stroke-size window closing.
        @Override
        public void clearToolState() {
            if (actionListener2 != null) {
                actionListener2.onStrokeSizeWindowClosed();
            }
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void showNoPages() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void refreshPages() {
        }

        @Override
        public void hideEmptyState() {
        }

        @Override
        public void onClipDone(View view) {
        }

        @Override
        public void onPageMoved(View v) {
        }

        // Detail clicks from the base panel reach the listener as delete-button clicks.
        @Override
        public void onDetailClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onDeleteButtonClicked(v);
            }
        }

        @Override
        public void onPageEdit() {
            if (actionListener2 != null) {
                actionListener2.onWebPageEditStarted();
            }
        }

        @Override
        public void onDoneClicked(View view) {
            if (actionListener2 != null) {
                actionListener2.onDoneButtonClicked(view);
            }
        }

        @Override
        public void onPageSwiped(View v) {

        }

        @Override
        public void onPageHeaderClicked(View view) {

        }

        // The adapter never reports the panel as locked, and isAnnotating below also always
        // answers false.
        @Override
        public boolean isPanelLocked() {
            return false;
        }

        @Override
        public void showEmptyState() {

        }

        // True only when a listener is set and it reports a web note page.
        @Override
        public boolean isEditable() {
            return actionListener2 != null && actionListener2.isWebNotePage();
        }

        // Answers from the same listener query as isEditable.
        @Override
        public boolean hasPendingChanges() {
            return actionListener2 != null && actionListener2.isWebNotePage();
        }

        @Override
        public boolean isAnnotating() {
            return false;
        }

        @Override
        public void onItemAdded(CameraFacing facing) {
        }

        @Override
        public void onAnnotationRemoved(CameraFacing facing) {
        }

        @Override
        public void onItemAction(CameraFacing facing) {
        }

        @Override
        public void onPageSelected() {
        }

        @Override
        public void clearSelection() {
        }

        @Override
        public void showErrorDialog() {
        }
    };

    /**
     * The adapter reads this field on every event, so replacing or clearing the listener takes
     * effect from the next event.
     */
    public void setOnActionEventListener(LiveSharingActionListener listener) {
        actionListener2 = listener;
    }

    /**
     * isWebNotePage is the only method here that returns a value, and the adapter's isEditable
     * depends on it.
     */
    public interface LiveSharingActionListener {
        void onAnnotationToolSelected(int tool);

        void onStrokeSizeChanged(int toolId, int size);

        void onColorSelectButtonClicked(View v);

        void onAnnotationClicked();

        void onUndoButtonClicked(View v);

        void onRedoButtonClicked(View v);

        void onSnapButtonClicked(View v);

        void onToolSelectedClicked(View v);

        void onAnnotationLockChanged(boolean on);

        void onLaserPointerClicked(View view, boolean isChecked);

        void onAnnotationStarted(int mode);

        void onAnnotationStopped();

        void onStrokeSizeWindowClosed();

        void onDeleteButtonClicked(View v);

        void onWebPageEditStarted();

        void onMoreButtonClicked(View view);

        void onColorPicked(int color);

        void onDoneButtonClicked(View view);

        boolean isWebNotePage();
    }
}
