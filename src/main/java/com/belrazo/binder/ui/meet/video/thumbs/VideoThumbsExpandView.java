/*
 * Hosts the thumbnail strip, inflated from a layout, together with a collapse button and a
 * minimize button. As the strip's scroll listener, it hides both buttons when a drag begins and
 * shows them again once scrolling settles. Button clicks go to the registered
 * OnVideoThumbItemListener: collapse calls onThumbClick and minimize calls onMinimize. Item click,
 * long-click and visibility listeners are passed straight to the strip.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.core2.ApplicationDelegate;
import com.belrazo.binder.ui.meet.video.main.MXVideoThumbItemView;
import com.belrazo.mepsdk.R;

public class VideoThumbsExpandView extends FrameLayout implements MXVideoThumbsListView.VideoScrollListener {

    private static int minimizeIconSize = 0;

    private MXVideoThumbsListView thumbsListView;
    private ImageView collapseButton;
    private ImageView minimizeButton;
    private MXVideoThumbItemView.OnVideoThumbItemListener thumbsActionListener;

    public VideoThumbsExpandView(Context context) {
        super(context);
        initViews();
    }

    private void initCollapseButton() {
        // The layout must already be inflated, as initViews does first, for this lookup to find
        // the button.
        collapseButton = (ImageView) super.findViewById(R.id.iv_video_collapse);
        collapseButton.setImageResource(R.drawable.video_thumbs_collapse);
        collapseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no listener is registered.
                if (thumbsActionListener != null) {
                    thumbsActionListener.onThumbClick();
                }
            }
        });
    }

    private void initMinimizeButton() {
        minimizeButton = (ImageView) super.findViewById(R.id.iv_video_minimize);
        minimizeButton.setImageResource(R.drawable.video_thumbs_minimize);
        minimizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thumbsActionListener != null) {
                    thumbsActionListener.onMinimize();
                }
            }
        });
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.partial_video_expand_mode_view, this);
        thumbsListView = (MXVideoThumbsListView) super.findViewById(R.id.video_wall);
        // Registering here lets the strip's drags hide and restore the buttons.
        thumbsListView.setOnVideoListViewListener(this);
        initCollapseButton();
        initMinimizeButton();
    }

    /**
     * Reads the minimize icon's bitmap width on first call and caches it in the static field for
     * all instances; 0 marks it as not yet read. The drawable must be a BitmapDrawable for the
     * cast to succeed.
     */
    private static int getMinimizeIconSize() {
        if (minimizeIconSize == 0) {
            BitmapDrawable drawable = (BitmapDrawable) ApplicationDelegate.getDrawable2(
                    R.drawable.video_thumbs_minimize);
            minimizeIconSize = drawable.getBitmap().getWidth();
        }

        return minimizeIconSize;
    }

    @Override
    public void onScrollEnded() {
        showButtons();
    }

    @Override
    public void onScrollStarted() {
        hideButtons();
    }

    public void hideButtons() {
        collapseButton.setVisibility(GONE);
        minimizeButton.setVisibility(GONE);
    }

    public MXVideoThumbsListView getThumbsListView() {
        return thumbsListView;
    }

    public void showButtons() {
        collapseButton.setVisibility(VISIBLE);
        minimizeButton.setVisibility(VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Stretches the strip over the whole frame after the normal layout, so the strip's width,
        // and thus its scroll range, matches this view.
        thumbsListView.layout(0, 0, right - left, bottom - top);
    }

    public void setOnItemChangedListener(MXVideoThumbsListView.ItemVisibilityListener listener) {
        if (thumbsListView == null) {
            return;
        }
        this.thumbsListView.setOnItemChangedListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.thumbsListView.setOnItemClickListener(listener);
    }

    public void setOnItemListener(MXVideoThumbItemView.OnVideoThumbItemListener listener) {
        this.thumbsActionListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.thumbsListView.setOnItemLongClickListener(listener);
    }
}
