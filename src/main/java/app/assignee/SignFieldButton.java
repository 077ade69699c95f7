/*
 * Draws a signature-field chip with a drag indicator, an icon and a title. configure stores the
 * colors and then calls setEnabled. setEnabled rebuilds the look: when enabled it fills a rounded
 * shape with signColor and tints everything white, and when disabled it uses an outline background
 * with a grey tint.
 */
package app.assignee;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

public class SignFieldButton extends FrameLayout {

    private LayoutInflater inflater;

    private View root;

    private ImageView dragIndicator;
    private ImageView itemIcon;
    private TextView titleView;

    /**
     * Used as both the fill and the stroke of the enabled background, so set it through configure
     * before enabling.
     */
    private int signColor;
    /**
     * Only the drag indicator's tint reads this field. setEnabled declares a local variable with
     * the same name for the item icon.
     */
    private int iconColor;

    public SignFieldButton(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.inflater = LayoutInflater.from(context);
        // Because the layout is attached to this view, inflate returns the button itself as root.
        this.root = inflater.inflate(R.layout.sign_filed_button_layout, this);

        dragIndicator = root.findViewById(R.id.drag_indicator);
        itemIcon = root.findViewById(R.id.filed_item_icon);
        titleView = root.findViewById(R.id.sign_filed_title);
    }

    /**
     * The title color argument becomes the background color, not the text color.
     */
    public void configure(String signFieldName, int anchorIcon, int title_color, int icon_color, boolean enabled) {
        if (titleView != null) {
            titleView.setText(signFieldName);
        }
        if (itemIcon != null) {
            itemIcon.setImageResource(anchorIcon);
        }
        signColor = title_color;
        iconColor = icon_color;
        setEnabled(enabled);
    }

    public int getSignColor() {
        return signColor;
    }

    public String getSignFieldName() {
        return titleView.getText().toString();
    }

    /**
     * The null checks let this run before the views are inflated.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Text and item icon get the same color, white when enabled and the disabled step color
        // otherwise.
        int textColor = ApplicationDelegate.getColor2(enabled ? R.color.white : R.color.transaction_step_disabled);
        int iconColor = ApplicationDelegate.getColor2(enabled ? R.color.white : R.color.transaction_step_disabled);
        if (root != null) {
            if (enabled) {
                // A new drawable is built on each call, with a 1px stroke in the fill color.
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(signColor);
                bg.setCornerRadius(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_3));
                bg.setStroke(1, signColor);
                root.setBackgroundDrawable(bg);
            } else {
                root.setBackgroundResource(R.drawable.outline);
            }
        }
        if (dragIndicator != null) {
            // INVISIBLE keeps the indicator's space, so the layout does not shift.
            dragIndicator.setVisibility(enabled ? VISIBLE : INVISIBLE);
            dragIndicator.setColorFilter(this.iconColor);
        }

        if (itemIcon != null) {
            itemIcon.setColorFilter(iconColor);
        }
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
    }
}
