/*
 * Hosts one participant's video tile, built from an inflated avatar and loading spinner plus at
 * most one swappable render view group stretched over the whole container. Adding a render view
 * hides the avatar and removing it shows the avatar again, and the registered listener is told of
 * each change. onLayout places the render view when present, otherwise the avatar, and then
 * centers the spinner.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.meet2.VideoParticipantState;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class MXVideoSurfaceContainerView extends ConstraintLayout {
    private final static String TAG = "MXVideoSurfaceContainerView";

    //video render view: SurfaceView container.
    private RenderViewGroup renderView;

    //MXAvatarImageView
    private MXAvatarImageView avatarView;

    //progressBar to show rendering internal.
    private ProgressBar loadingIndicator;

    private boolean horizontalFlip;

    public MXVideoSurfaceContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating into this container attaches the partial's children before they are looked up,
        // so the layout must hold both ids or the setVisibility calls below fail.
        LayoutInflater.from(context).inflate(R.layout.partial_video_surface_container, this);
        //add AvatarView.
        avatarView = (MXAvatarImageView) super.findViewById(R.id.avatar_view);
        avatarView.setVisibility(GONE);
        loadingIndicator = super.findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(GONE);
    }

    public void setRenderView(@NonNull RenderViewGroup view) {
        // Removing the previous view first keeps at most one render view among the children;
        // passing the same view again removes it and re-adds it.
        if (renderView != null) {
            removeView(renderView);
        }
        //add SurfaceView.
        addView(view);
        renderView = view;
        // Full-size params make the render view fill the tile, matching the explicit full-size
        // layout done in onLayout.
        LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        renderView.setLayoutParams(params);

        //hide AvatarView.
        avatarView.setVisibility(GONE);

        if(listener != null) {
            listener.onRenderViewAdded(view);
        }
    }

    /**
     * Lets callers re-place the render view at the current size without waiting for a layout pass;
     * it does nothing when no render view is set.
     */
    public void layoutRenderView() {
        if (renderView != null) {
            renderView.layout(0, 0, getWidth(), getHeight());
        }
    }

    public void removeRenderView() {
        if(renderView == null) {
            return;
        }
        //remove RenderView.
        removeView(renderView);
        renderView = null;

        //show avatarView.
        avatarView.setVisibility(VISIBLE);

        if(listener != null) {
            listener.onRenderViewRemoved();
        }
    }

    public void showRoster(VideoParticipantState roster, boolean bVisible) {
        avatarView.setRoster(roster);
        // This only ever shows the avatar and never hides it. With bVisible true, a raised hand
        // and local video on or joining, the avatar keeps its current visibility.
        if (!bVisible || !roster.isHandRaised() || (!LiveMeetManager.getInstance().isVideoOn() && !LiveMeetManager.getInstance().isVideoJoining())) {
            avatarView.setVisibility(VISIBLE);
        }
    }

    public void showProgressBar(boolean bShow) {
        Log.d(TAG, "showProgressingBar bShow=" + bShow);
        loadingIndicator.setVisibility(bShow ? VISIBLE : GONE);
    }

    public RenderViewGroup getRenderView() {
        return renderView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int myWidth = right - left;
        int myHeight = bottom - top;

        Log.d(TAG, "onLayout myWidth=" + myWidth);
        if (renderView != null) {
            //render view.
            renderView.layout(0, 0, myWidth, myHeight);
        } else {
            //layout roster avatar view.
            avatarView.layout(0, 0, myWidth, myHeight);
        }

        //layout progressBar.
        int progressbarSize = myHeight / 4;
        // The spinner is a quarter of the height, capped at 120 px. A 300 px tall, 400 px wide
        // tile gives 75, placed at left 162 and top 112 by integer division. A 600 px tall tile
        // gives 150, which is cut to 120.
        if (progressbarSize > 120) {
            progressbarSize = 120;
        }
        int progLeft = (myWidth - progressbarSize) / 2;
        int progTop = (myHeight - progressbarSize) / 2;
        loadingIndicator.layout(progLeft, progTop, progLeft + progressbarSize, progTop + progressbarSize);
    }

    public void setHorizontalFlip(boolean Flip) {
        Log.d(TAG, "Flip={}", Flip);
        horizontalFlip = Flip;
    }

    public interface OnSurfaceContainerViewListener {
        void onRenderViewAdded(ViewGroup view);
        void onRenderViewRemoved();
    }

    public void setOnSurfaceContainerViewListener(OnSurfaceContainerViewListener listener) {
        this.listener = listener;
    }

    /**
     * There is a single listener: setting a new one replaces the old, and null turns the callbacks
     * off.
     */
    private OnSurfaceContainerViewListener listener;

    public void setZOrderOnTop(boolean bTop) {
        Log.d(TAG, "bTop=" + bTop+" childs="+getChildCount());
        if (renderView == null) {
            return;
        }
        // Only direct SurfaceView children of the render view are changed, and the media-overlay
        // flag always follows the on-top flag.
        if (renderView.getChildCount() > 0) {
            for (int z = 0; z < renderView.getChildCount(); z++) {
                View v = renderView.getChildAt(z);
                if (v instanceof SurfaceView) {
                    ((SurfaceView) v).setZOrderOnTop(bTop);
                    ((SurfaceView) v).setZOrderMediaOverlay(bTop);
                }
            }
        }
    }
}
