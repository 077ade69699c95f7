/*
 * Frames the video surface container: onLayout insets the container 2 px on each side, so the
 * view's background shows as a thin border around it. The background is a state list that draws a
 * theme primary color edge around black when the view is selected, and plain gray otherwise.
 * setSelected is what switches between them.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import theme.ThemeColors;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

public class MXVideoFrameView extends ConstraintLayout{

    private MXVideoSurfaceContainerView surfaceContainer;

    public MXVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private Drawable createBackground() {
        // In the selected state, colorPrimary fills the whole rectangle and a black layer inset by
        // 2 dp covers it, leaving a colored edge.
        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setShape(GradientDrawable.RECTANGLE);
        selectedDrawable.setColor(ThemeColors.getThemeColor(this, R.attr.colorPrimary));

        GradientDrawable deselectedDrawable = new GradientDrawable();
        deselectedDrawable.setShape(GradientDrawable.RECTANGLE);
        deselectedDrawable.setColor(Color.BLACK);

        // Create layer drawable using our two separate drawables
        Drawable[] layers = new Drawable[2];
        layers[0] = selectedDrawable;
        layers[1] = deselectedDrawable;
        LayerDrawable outerLayerDrawable = new LayerDrawable(layers);
        int margin = UIDeviceHelper.dpToPx(getContext(), 2);
        outerLayerDrawable.setLayerInset(1, margin, margin, margin, margin);

        ColorDrawable grey = new ColorDrawable(Color.GRAY);

        StateListDrawable states = new StateListDrawable();
        // The empty state set matches every state, so it must come after the selected entry; gray
        // applies whenever the view is not selected.
        states.addState(new int[] {android.R.attr.state_selected}, outerLayerDrawable);
        states.addState(new int[] {}, grey);

        return states;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.partial_video_frame_view, this);
        this.setBackground(createBackground());
        surfaceContainer = (MXVideoSurfaceContainerView) super.findViewById(R.id.video_container);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // The offset is in pixels, while the drawable inset in createBackground is 2 dp.
        final int offset = 2;

        surfaceContainer.layout(offset, offset, width - offset, height - offset);
    }

    public void setOnSurfaceContainerViewListener(MXVideoSurfaceContainerView.OnSurfaceContainerViewListener l) {
        surfaceContainer.setOnSurfaceContainerViewListener(l);
    }

    /**
     * The body is empty, so colors passed in by MXVideoActiveView have no effect, and the border
     * comes from the background selector.
     */
    public void setSurfaceFrameColor(int color) {
        // Do nothing now!
    }

    @Override
    public void setSelected(boolean selected) {
        // Frame color is handled by the background drawable selector!
        super.setSelected(selected);
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return surfaceContainer;
    }
}
