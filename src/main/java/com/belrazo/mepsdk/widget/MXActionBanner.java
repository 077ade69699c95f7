/*
 * Lays out a horizontal row in code: a text that stretches across the width, then a fixed 32 dp
 * close icon. The count reaches the text only through setActionItemsNum, and nothing is shown
 * until that is called. The close icon's click handler does the hiding itself and only then
 * forwards the click, so a caller needs no hiding code of its own.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * The chat's banner over the message list that counts the workspace's pending actions; a tap
 * opens them (the view's own click listener), the close button hides the banner and tells the
 * close listener.
 */
public class MXActionBanner extends LinearLayout {

    private final TextView messageView;
    private final ImageView closeView;
    private OnClickListener closeListener;

    public MXActionBanner(Context context) {
        this(context, null);
    }

    public MXActionBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding / 2, padding / 2);
        setBackgroundColor(ThemeColors.getColor(context, R.attr.colorSurfaceVariant, 0xFFE8EAF6));

        messageView = new TextView(context);
        messageView.setTextColor(ThemeColors.getColor(context, R.attr.colorOnSurfaceVariant, 0xFF37474F));
        // Width 0 with weight 1 gives the text all the space the close icon leaves, so long text
        // wraps instead of pushing the icon out of the row.
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeView.setContentDescription(context.getString(R.string.Close));
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        addView(closeView, new LayoutParams(size, size));
        closeView.setOnClickListener(v -> {
            // The banner hides before the listener runs, so it closes even when no listener is
            // set; the view passed on is the close icon, not the banner.
            setVisibility(View.GONE);
            if (closeListener != null) {
                closeListener.onClick(v);
            }
        });
    }

    /** Shows how many actions are pending. */
    public void setActionItemsNum(int count) {
        // count both picks the plural form and fills the format argument, so 1 and 3 can use
        // different wording with the number filled in.
        messageView.setText(getResources().getQuantityString(R.plurals.x_pending_actions_count, count, count));
    }

    public void setCloseListener(OnClickListener listener) {
        this.closeListener = listener;
    }
}
