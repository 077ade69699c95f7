/*
 * Renders one media component, chosen by the entity's media type, and keeps a fixed aspect ratio
 * when the subclass asks for one. The constructor stores the entity and listener and builds the
 * content at once. Images and videos inflate a layout whose image view Glide fills from the entity
 * URL, files inflate the image layout with a tap handler, and graphs add a chart view from
 * ChartFactory. Taps go to the CardActionListener, which may be null. onMeasure then sizes the
 * view from getRatio.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import app.chart.ChartFactory;
import board.cards.CardViewFactory;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.google.android.material.color.MaterialColors;

public abstract class MediaComponentView extends RelativeLayout {

    private ComponentEntity entity;
    private CardViewFactory.CardActionListener listener;

    public MediaComponentView(Context context, ComponentEntity entity, CardViewFactory.CardActionListener listener) {
        super(context);
        this.entity = entity;
        this.listener = listener;
        inflateContent(context);
    }

    private void inflateContent(Context context) {
        setBackgroundColor(MaterialColors.getColor(context,R.attr.colorPrimary,0));
        ImageView iv;
        // The image and video branches assign iv and fall through to the Glide load at the end;
        // every other branch returns early.
        if (entity.getType() == CardsDef.MediaType.img_url) {
            LayoutInflater.from(context).inflate(R.layout.layout_media_image, this, true);
            iv = findViewById(R.id.image_view);
        } else if (entity.getType() == CardsDef.MediaType.video_url) {
            LayoutInflater.from(context).inflate(R.layout.layout_media_video, this, true);
            iv = findViewById(R.id.image_view);
            // A tap on the play icon passes the entity URL to onCardClick; the same URL also fills
            // the preview image once the branch falls through.
            findViewById(R.id.iv_video_play).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCardClick(v, entity.getUrl());
                    }
                }
            });

        } else if (entity.getType() == CardsDef.MediaType.file) {
            LayoutInflater.from(context).inflate(R.layout.layout_media_image, this, true);
            iv = findViewById(R.id.image_view);
            // The listener is called on a tap, and the file branch never loads an image.
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageClick((ImageView) v, entity.getFile_id());
                    }
                }
            });
            return;
        } else if (entity.getType() == CardsDef.MediaType.map) {
            return;

        } else if (entity.getType() == CardsDef.MediaType.graph) {
            // The chart is built from the whole entity, not just its graph part, and is stretched
            // to fill this view.
            ChartFactory factory = new ChartFactory();
            View graphView = factory.createChart(context, entity);
            graphView.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.addView(graphView);
            return;
        } else {
            return;
        }
        // Reached only for the image and video types, which are the only paths that assign iv.
        Glide.with(this)
                .load(entity.getUrl())
                .into(iv);
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        double ratio = getRatio();

        if (ratio > 0.0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int width = widthSize - getPaddingLeft() - getPaddingRight();
            int height = heightSize - getPaddingBottom() - getPaddingTop();

            // Width wins when both specs are exact. Example: ratio 1.5, an exact width of 300 with
            // 10 px padding on the left and right and none vertically gives a content width of
            // 280. The height is then 280 / 1.5 + 0.5 = 187.17, cast down to 187, so the view
            // measures 300 by 187.
            if (widthMode == MeasureSpec.EXACTLY) {
                height = (int) ((double) width / ratio + 0.5);
            } else if (heightMode == MeasureSpec.EXACTLY) {
                // Only the height is exact here: width = height * ratio, rounded the same way by
                // adding 0.5 before the cast.
                width = (int) ((double) height * ratio + 0.5);
            }
            width += getPaddingLeft() + getPaddingRight();
            height += getPaddingTop() + getPaddingBottom();

            // Both sizes are forced to EXACTLY. When neither incoming spec was exact, the spec
            // sizes themselves pass through unchanged as exact sizes.
            int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns the aspect ratio to use for the width and height of the view. If the return value
     * is not greater than 0, the raw width and height will be used.
     */
    public abstract double getRatio();
}
