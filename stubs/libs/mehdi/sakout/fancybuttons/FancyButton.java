// Stand-in for FancyButtons (com.github.medyo:fancybuttons; no registry serves it): a button with
// an optional icon beside its text on a rounded background that darkens while pressed. It reads
// the fb_* attributes (res/values/libstubs.xml) from its layout.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepwl.R;

public class FancyButton extends LinearLayout {

    private final ImageView mIconView;
    private final TextView mTextView;

    /**
     * This stub has only the layout constructor, unlike FancyButtons, which can also be built in
     * code from a Context alone.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        float density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FancyButton);
        CharSequence text = a.getText(R.styleable.FancyButton_fb_text);
        int textColor = a.getColor(R.styleable.FancyButton_fb_textColor, Color.WHITE);
        float textSize = a.getDimension(R.styleable.FancyButton_fb_textSize, 15 * density);
        Drawable icon = a.getDrawable(R.styleable.FancyButton_fb_iconResource);
        int defaultColor = a.getColor(R.styleable.FancyButton_fb_defaultColor, Color.BLACK);
        int focusColor = a.getColor(R.styleable.FancyButton_fb_focusColor, darker(defaultColor));
        float radius = a.getDimension(R.styleable.FancyButton_fb_radius, 0f);
        a.recycle();

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, rounded(focusColor, radius));
        background.addState(new int[]{android.R.attr.state_focused}, rounded(focusColor, radius));
        background.addState(new int[]{}, rounded(defaultColor, radius));
        setBackground(background);

        mIconView = new ImageView(context);
        mIconView.setImageDrawable(icon);
        mIconView.setVisibility(icon == null ? GONE : VISIBLE);
        addView(mIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTextView = new TextView(context);
        mTextView.setText(text);
        mTextView.setTextColor(textColor);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (icon != null) {
            lp.leftMargin = Math.round(10 * density);
        }
        addView(mTextView, lp);
    }

    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    private static int darker(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4,
                Color.blue(color) * 3 / 4);
    }
}
