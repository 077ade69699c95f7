/*
 * Inflates a pagination layout into this LinearLayout and offers two setters: one writes the page
 * label, and the other shows or hides the pages icon together with its separator.
 */
package com.belrazo.binder.ui.pageview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

public class PaginationView extends LinearLayout {

    private TextView pageText;
    private ImageView pagesIcon;
    private View separator;

    public PaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        // Inflating with this as parent attaches the layout's views as children, so the lookups
        // below search the inflated content.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.page_detail_pagination, this);
        pageText = rootView.findViewById(R.id.tv_page_text);
        pagesIcon = rootView.findViewById(R.id.iv_pages);
        separator = rootView.findViewById(R.id.separator);
    }

    /**
     * Icon and separator always share one visibility, and GONE also frees their layout space.
     */
    public void setPagesVisible(boolean visible) {
        if (pagesIcon != null) {
            pagesIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (separator != null) {
            separator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setText(String text) {
        if (pageText != null) {
            pageText.setText(text);
        }
    }
}
