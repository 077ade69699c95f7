/*
 * Shows one support category as a name plus a selection icon, and keeps its own selected flag
 * instead of the view's built-in selected state. setSelected and isSelected write and read that
 * flag, and the icon's visibility follows it. init starts every item unselected, and it must find
 * both child views before setSelected runs, since setSelected touches the icon.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.mepsdk.R;

public class MXSupportCategoryItemView extends ConstraintLayout {
    private boolean selectedState = false;
    private TextView categoryNameView;
    private ImageView selectedIconView;

    public MXSupportCategoryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXSupportCategoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_support_category, this);
        categoryNameView = view.findViewById(R.id.tv_support_category_name);
        selectedIconView = view.findViewById(R.id.iv_support_category_selected_icon);
        setSelected(false);
    }

    @Override
    public boolean isSelected() {
        return selectedState;
    }

    public void setCategoryName(String name) {
        // The name view is looked up in init, so this is usable right after construction.
        categoryNameView.setText(name);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Both children receive the enabled state so their state-dependent styling follows the
        // container.
        categoryNameView.setEnabled(enabled);
        selectedIconView.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so the view's drawable state never gains
        // state_selected. INVISIBLE keeps the icon's space, so the name does not shift when
        // selection changes.
        this.selectedState = selected;
        selectedIconView.setVisibility(selected ? VISIBLE : INVISIBLE);
    }
}
