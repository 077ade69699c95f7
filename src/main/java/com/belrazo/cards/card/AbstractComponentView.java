/*
 * Base for card components that inflate either a feed or a detail layout into themselves during
 * construction and can be drawn dimmed. The constructor stores its three fields and then calls
 * inflateLayout. That method inflates the layout, lets the subclass look up its views through
 * bindViews, and greys out the finished view tree when the component is disabled.
 */
package com.belrazo.cards.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.cards.widget.ColorTextView;
import com.google.android.material.color.MaterialColors;

public abstract class AbstractComponentView extends RelativeLayout {
    public ComponentEntity entity;
    public String viewType;
    public boolean enabled;

    public AbstractComponentView(Context context, ComponentEntity entity, String viewType, boolean enabled) {
        super(context);
        this.entity = entity;
        this.viewType = viewType;
        this.enabled = enabled;
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // A null entity inflates nothing and skips bindViews, so the view stays empty.
        if (entity == null) return;

        // Only the exact string "feed" selects the feed layout; any other value, null included,
        // gets the detail layout.
        int layoutId = TextUtils.equals(viewType, "feed") ? getFeedLayoutId() :
                getDetailLayoutId();
        LayoutInflater.from(context).inflate(layoutId, this, true);
        // Runs from the super constructor, before the subclass constructor body, so
        // implementations can only rely on the views just inflated and the fields assigned above.
        bindViews();
        if (!enabled) {
            setViewUnable(AbstractComponentView.this);
        }
    }

    abstract void bindViews();

    abstract int getFeedLayoutId();

    abstract int getDetailLayoutId();


    /**
     * Recurses through containers without changing the containers themselves. ImageView and
     * ColorTextView instances drop to a quarter opacity, other TextViews take the theme's
     * colorOnDisabled as text color, and any other view is left as it is.
     */
    private void setViewUnable(View parentView){
        if(parentView instanceof ViewGroup){
            int count = ((ViewGroup) parentView).getChildCount();
            for(int i=0;i<count;i++){
                setViewUnable(((ViewGroup) parentView).getChildAt(i));
            }
        }else if(parentView instanceof  ImageView|| parentView instanceof com.belrazo.cards.widget.ColorTextView){
            parentView.setAlpha(0.25f);
        }else if(parentView instanceof TextView){
            ((TextView)parentView).setTextColor(MaterialColors.getColor(parentView,R.attr.colorOnDisabled));
        }
    }

}
