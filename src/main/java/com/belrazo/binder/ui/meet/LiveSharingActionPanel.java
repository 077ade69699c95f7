package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import theme.ThemeColors;

import com.belrazo.binder.ui.pageview.CommentText;
import com.belrazo.binder.ui.pageview.PageAnnotationView;
import com.belrazo.meetsdk.CameraSource.CameraFacing;
import com.belrazo.mepsdk.R;

/**
 * Annotation panel in live meet page
 */

public class LiveSharingActionPanel extends PageAnnotationView {
    /**
     * Receives the forwarded panel events; a separate field from the inherited actionListener,
     * which only the page-snap and detail-delete buttons use.
     */
    private LiveSharingActionListener actionListener2;

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ImageView pageSnapButton;
    private ImageView detailDeleteButton;

    /**
     * The page-snap button reports through the inherited listener's pen callback, not through
     * actionListener2.
     */
    private void onPageSnapClicked(View v) {
        if (actionListener != null) {
            actionListener.onPenClick(v);
        }
    }

    /**
     * Unlike onPageSnapClicked there is no null check here, so this relies on the inherited
     * listener having been set before the button can be clicked.
     */
    private void onDetailDeleteClicked(View v) {
        actionListener.onDetailClick(v);
    }

    /**
     * The panel stays on screen during live sharing instead of hiding itself.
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
     * Sharing counts as on only when the laser-pointer box is both shown and checked; a hidden box
     * that is still checked returns false.
     */
    boolean isSharingChecked() {
        return laserPointCheckBox.getVisibility() == View.VISIBLE && laserPointCheckBox.isChecked();
    }

    /**
     * The visible flag shows or removes the button; the enable flag only changes its tint, theme
     * surface colour when enabled and grey when not. Nothing happens before inflation.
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

    /**
     * Has no effect until onFinishInflate has found the button.
     */
    public void setPageSnapVisible(boolean visible) {
        if (pageSnapButton != null) {
            pageSnapButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Closes any open annotation tools before the icon is hidden or shown. The laser-pointer box
     * is shown only when tools are enabled and the pointer is off, and it is unchecked whenever
     * tools are disabled.
     */
    @Override
    public void updateToolIcon(boolean annModeEnabled, boolean enabled) {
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
            laserPointCheckBox.setVisibility(enabled && !isLaserPointerOn() ? View.VISIBLE : View.GONE);
            if (!enabled) {
                laserPointCheckBox.setChecked(false);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // The listener is registered before super.onFinishInflate so that the base panel already
        // has it while it wires up its own views.
        setOnActionPanelEventListener(panelEventListener);
        super.onFinishInflate();
        // Both buttons must exist in the inflated layout; a missing id makes the following
        // setOnClickListener throw.
        pageSnapButton = findViewById(R.id.page_snap);
        pageSnapButton.setOnClickListener(this::onPageSnapClicked);
        detailDeleteButton = findViewById(R.id.detail_page_delete);
        detailDeleteButton.setOnClickListener(this::onDetailDeleteClicked);
    }

    /**
     * Forwards the base panel's events to actionListener2 when one is set. Callbacks with empty
     * bodies are dropped on purpose, and the queries answer false when no listener is present.
     */
    private CommentText panelEventListener = new CommentText() {

        @Override
        public void onScrollChanged(int x, int y) {
            if (actionListener2 != null) {
                actionListener2.onScrollChanged(x, y);
            }
        }

        @Override
        public void onStateToggled(boolean on) {
            if (actionListener2 != null) {
                actionListener2.onStateToggled(on);
            }
        }

        @Override
        public void onCheckedChange(View view, boolean isChecked) {
            if (actionListener2 != null) {
                actionListener2.onCheckedChange(view, isChecked);
            }
        }

        @Override
        public void onItemSelected(View view, int position) {
        }

        @Override
        public void onColorClick(View view) {
            if (actionListener2 != null) {
                actionListener2.onColorClick(view);
            }
        }

        @Override
        public void onSizeSelected(int size) {
            if (actionListener2 != null) {
                actionListener2.onSizeSelected(size);
            }
        }

        @Override
        public void onClearAll() {
            if (actionListener2 != null) {
                actionListener2.onClearAll();
            }
        }

        @Override
        public void onUndoClick(View view) {
            if (actionListener2 != null) {
                actionListener2.onUndoClick(view);
            }
        }

        @Override
        public void onRedoClick(View view) {
            if (actionListener2 != null) {
                actionListener2.onRedoClick(view);
            }
        }

        @Override
        public void onSnapClick(View view) {
            if (actionListener2 != null) {
                actionListener2.onSnapClick(view);
            }
        }

        @Override
        public void onRefreshNeeded() {
        }

        @Override
        public void onPenClick(View view) {
            if (actionListener2 != null) {
                actionListener2.onPenClick(view);
            }
        }

        @Override
        public void onPaletteClick(View view) {
        }

        @Override
        public void onMoreClick(View view) {
        }

        @Override
        public void onToolSelected(int tool) {
            if (actionListener2 != null) {
                actionListener2.onToolSelected(tool);
            }
        }

        @Override
        public void onThumbnailClick(View view) {
            if (actionListener2 != null) {
                actionListener2.onThumbnailClick(view);
            }
        }

        @Override
        public void onSpinnerReady() {
        }

        @Override
        public void onModeChanged(int mode) {
            if (actionListener2 != null) {
                actionListener2.onModeChanged(mode);
            }
        }

        @Override
        public void onHandToolChanged(boolean enabled) {
        }

        @Override
        public void onAnnotationClosed() {
            if (actionListener2 != null) {
                actionListener2.onAnnotationClosed();
            }
        }

        @Override
        public void onDismiss() {
            if (actionListener2 != null) {
                actionListener2.onDismiss();
            }
        }

        @Override
        public void onShareClick() {
        }

        @Override
        public void onFileSelected() {
        }

        @Override
        public void onSaveClick() {
        }

        @Override
        public void onTabChanged() {
        }

        @Override
        public void onPanelReady() {
        }

        @Override
        public void onToolbarClick(View view) {
        }

        @Override
        public void onPanelClick(View v) {
        }

        @Override
        public void onDetailClick(View v) {
            if (actionListener2 != null) {
                actionListener2.onDetailClick(v);
            }
        }

        @Override
        public void onReset() {
            if (actionListener2 != null) {
                actionListener2.onReset();
            }
        }

        @Override
        public void onPreviewClick(View view) {
            if (actionListener2 != null) {
                actionListener2.onPreviewClick(view);
            }
        }

        @Override
        public void onLongClick(View v) {

        }

        @Override
        public void onFontClick(View view) {

        }

        @Override
        public boolean isMuteEnabled() {
            return false;
        }

        @Override
        public void onUpdateRequested() {

        }

        @Override
        public boolean isSecondaryHidden() {
            return actionListener2 != null && actionListener2.isSecondaryHidden();
        }

        // Answers from the same listener query as isSecondaryHidden.
        @Override
        public boolean isSecondaryToolbarHidden() {
            return actionListener2 != null && actionListener2.isSecondaryHidden();
        }

        @Override
        public boolean isRecording() {
            return false;
        }

        @Override
        public void onCameraError(CameraFacing facing) {
        }

        @Override
        public void onCameraChanged(CameraFacing facing) {
        }

        @Override
        public void onFacingChanged(CameraFacing facing) {
        }

        @Override
        public void onVideoStopped() {
        }

        @Override
        public void onSharingStopped() {
        }

        @Override
        public void onMuteChanged() {
        }
    };

    /**
     * Replaces any earlier listener; passing null turns off all forwarding.
     */
    public void setOnActionEventListener(LiveSharingActionListener listener) {
        actionListener2 = listener;
    }

    public interface LiveSharingActionListener {
        void onToolSelected(int tool);

        void onSizeSelected(int size);

        void onColorClick(View v);

        void onClearAll();

        void onUndoClick(View v);

        void onRedoClick(View v);

        void onSnapClick(View v);

        void onScrollChanged(int dx, int dy);

        void onStateToggled(boolean on);

        void onCheckedChange(View view, boolean isChecked);

        void onModeChanged(int mode);

        void onAnnotationClosed();

        void onDismiss();

        void onDetailClick(View v);

        void onReset();

        void onPenClick(View view);

        void onThumbnailClick(View view);

        void onPreviewClick(View view);

        boolean isSecondaryHidden();
    }
}
