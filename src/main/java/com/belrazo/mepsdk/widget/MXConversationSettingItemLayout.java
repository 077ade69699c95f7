/*
 * A settings row that extends the bordered item layout with an icon, a title and an optional
 * subtitle, all set from XML attributes. The parent constructor first inflates the borders and
 * divider, and this class then inflates its own content into the same parent. The subtitle is
 * hidden when its attribute is absent. Each child is measured once before the ConstraintLayout
 * pass.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepsdk.R;

public class MXConversationSettingItemLayout extends MXCommonItemLayout {

    public MXConversationSettingItemLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // This initLayout is a separate private method, not an override, so the parent's own
        // initLayout has already run inside super and both layouts end up inflated into this view.
        initLayout(context, attrs, 0);
    }

    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_mx_conversation_setting_item_layout,
                this);

        ImageView iconView = findViewById(R.id.mxsetting_icon);
        TextView tiitleView = findViewById(R.id.mxsetting_title);
        TextView subtitleView = findViewById(R.id.mxsetting_subtitle);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.MXConversationSettingItemLayout, defStyleAttr, 0);

        if (typedArray.hasValue(R.styleable.MXConversationSettingItemLayout_mx_icon)) {
            iconView.setImageDrawable(typedArray.getDrawable(R.styleable.MXConversationSettingItemLayout_mx_icon));
        }

        if (typedArray.hasValue(R.styleable.MXConversationSettingItemLayout_mx_title)) {
            // The title is read with getResourceId, so the attribute must reference a string
            // resource; when it is absent the existing text is left as is.
            tiitleView.setText(typedArray.getResourceId(R.styleable.MXConversationSettingItemLayout_mx_title, 0));
        }

        // The subtitle's visibility follows whether the attribute is present at all, so rows
        // without one take up no space for it.
        if (typedArray.hasValue(R.styleable.MXConversationSettingItemLayout_mx_subtitle)) {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(typedArray.getResourceId(R.styleable.MXConversationSettingItemLayout_mx_subtitle, 0));
        } else {
            subtitleView.setVisibility(GONE);
        }
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is first measured against the full parent specs, and then ConstraintLayout
        // runs its own measurement over the children.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
