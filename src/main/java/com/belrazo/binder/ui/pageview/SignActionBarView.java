/*
 * Branded action bar for the signing page. It inflates a layout with text and image variants of a
 * left and a right button, a signed title, a signing-title container and a bookmark icon, then
 * colors them from ThemeManager. Callers choose which variant of each side is visible. The right
 * side keeps its choice in two flags so that hideActionButtons and showActionButtons toggle only
 * that control. One listener passed to setOnClickListener is shared by the bar and its children,
 * so the handler has to tell the source view apart itself.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Typeface;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.mepsdk.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class SignActionBarView extends LinearLayout {
    private View contentView = null;
    private Button leftTextButton;
    private ImageButton leftImageButton;

    private Button rightTextButton;
    private ImageButton rightImageButton;
    private TextView signedTitleView;
    private TextView signingTitleView;
    private View signTitleContainer;

    /**
     * These record which right-side variant was configured last. Both start false, so
     * hideActionButtons and showActionButtons do nothing until a setRight* method has run.
     */
    private boolean rightTextShown;
    private boolean rightImageShown;

    private BrandingStateImageView bookmarkView;

    public SignActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as root attaches the layout to the bar and returns the bar
        // itself, so each findViewById below searches the bar's own children.
        contentView = LayoutInflater.from(context).inflate(R.layout.sign_action_bar, this);

        leftTextButton = (Button) contentView.findViewById(R.id.btn_left_text);
        rightTextButton = (Button) contentView.findViewById(R.id.btn_right_text);
        leftImageButton = (ImageButton) contentView.findViewById(R.id.btn_left_image);
        rightImageButton = (ImageButton) contentView.findViewById(R.id.btn_right_image);
        signedTitleView = (TextView) contentView.findViewById(R.id.tv_signed_title);
        signingTitleView = (TextView) contentView.findViewById(R.id.tv_signing_title);
        signedTitleView.setEllipsize(TextUtils.TruncateAt.END);
        bookmarkView = (BrandingStateImageView) contentView.findViewById(R.id.iv_flow_book_mark);

        CalligraphyUtils.applyFontToTextView(context, signedTitleView, "fonts/ProximaNova-Bold.otf");
        // Together with the END ellipsize above, this keeps the title on a single line and cuts a
        // long title with a trailing ellipsis instead of wrapping it.
        signedTitleView.setHorizontallyScrolling(true);
        signedTitleView.setLines(1);

        signTitleContainer = contentView.findViewById(R.id.sign_title_container);

        // branding
        contentView.setBackgroundColor(ThemeManager.getInstance().getNavBarBackgroundColor());

        // The nav bar foreground color wins when the theme defines one; otherwise the general
        // foreground color is used. Both branches must color the same six views, or some views
        // would keep their layout colors.
        if (ThemeManager.getInstance().hasNavBarForegroundColor()) {
            leftTextButton.setTextColor(ThemeManager.getInstance().getNavBarForegroundColor());
            leftImageButton.setColorFilter(ThemeManager.getInstance().getNavBarForegroundColorFilter());
            rightTextButton.setTextColor(ThemeManager.getInstance().getNavBarForegroundColor());
            rightImageButton.setColorFilter(ThemeManager.getInstance().getNavBarForegroundColorFilter());
            signedTitleView.setTextColor(ThemeManager.getInstance().getNavBarForegroundColor());
            signingTitleView.setTextColor(ThemeManager.getInstance().getNavBarForegroundColor());
        } else {
            leftTextButton.setTextColor(ThemeManager.getInstance().getForegroundColor());
            rightTextButton.setTextColor(ThemeManager.getInstance().getForegroundColor());
            rightImageButton.setColorFilter(ThemeManager.getInstance().getForegroundColorFilter());
            leftImageButton.setColorFilter(ThemeManager.getInstance().getForegroundColorFilter());
            signedTitleView.setTextColor(ThemeManager.getInstance().getForegroundColor());
            signingTitleView.setTextColor(ThemeManager.getInstance().getForegroundColor());
        }
        // branding end
    }

    /**
     * Sets only the text and the tag; the typeface and visibility are left to the callers.
     */
    private void setRightTextWithTag(int resId, Object tag) {
        rightTextButton.setText(resId);
        rightTextButton.setTag(tag);
    }

    /**
     * Turns the left side into a plain text button: a regular typeface, no compound drawables, the
     * text button shown and the image button removed from layout.
     */
    private void setLeftText(int resId, Object tag) {
        Typeface tf = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        leftTextButton.setTypeface(tf, Typeface.NORMAL);
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        leftTextButton.setText(resId);
        leftTextButton.setTag(tag);
        leftTextButton.setVisibility(View.VISIBLE);
        leftImageButton.setVisibility(View.GONE);
    }

    /**
     * Bold variant of the right text. It marks text as the active right control but leaves
     * visibility to the caller.
     */
    private void showRightTextBold(int resId, Object tag) {
        rightTextShown = true;
        rightImageShown = false;
        Typeface tf = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Bold.otf");
        rightTextButton.setTypeface(tf, Typeface.BOLD);
        setRightTextWithTag(resId, tag);
    }

    private void showRightTextRegular(int resId, Object tag) {
        rightTextShown = true;
        rightImageShown = false;
        Typeface tf = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(tf, Typeface.NORMAL);
        setRightTextWithTag(resId, tag);
    }

    /**
     * A disabled button gets the fixed grey color. Enabling reapplies the same theme color choice
     * made in initViews, so the branding comes back after a disable.
     */
    public void setRightTextEnabled(boolean enabled) {
        rightTextButton.setEnabled(enabled);
        if (!enabled) {
            rightTextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.mxGrey20));
        } else {
            if (ThemeManager.getInstance().hasNavBarForegroundColor()) {
                rightTextButton.setTextColor(ThemeManager.getInstance().getNavBarForegroundColor());
            } else {
                rightTextButton.setTextColor(ThemeManager.getInstance().getForegroundColor());
            }
        }
    }

    /**
     * Hides only the right control that was configured last; the left button, titles and bookmark
     * are not touched. showActionButtons reverses it.
     */
    public void hideActionButtons() {
        if (rightTextShown) {
            rightTextButton.setVisibility(View.GONE);
        }
        if (rightImageShown) {
            rightImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the bookmark view was not found in the layout.
     */
    public void setBookmarkVisible(boolean visible) {
        if (bookmarkView != null) {
            bookmarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setLeftTextResource(int text) {
        setLeftText(text, null);
    }

    public void showActionButtons() {
        if (rightTextShown) {
            rightTextButton.setVisibility(View.VISIBLE);
        }
        if (rightImageShown) {
            rightImageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows bold right text and removes the image button from layout. The flags then point later
     * hide and show calls at the text button.
     */
    public void setRightTextAction(int text) {
        rightTextShown = true;
        rightImageShown = false;
        showRightTextBold(text, null);
        rightTextButton.setVisibility(View.VISIBLE);
        rightImageButton.setVisibility(View.GONE);
    }

    /**
     * Switches the right side to an image. The text button goes GONE, and the flags point hide and
     * show calls at the image button.
     */
    public void setRightImage(int res) {
        rightTextShown = false;
        rightImageShown = true;
        rightImageButton.setImageResource(res);
        rightImageButton.setVisibility(View.VISIBLE);
        rightTextButton.setVisibility(View.GONE);
    }

    public void setRightTextRegular(int text) {
        rightTextShown = true;
        rightImageShown = false;
        showRightTextRegular(text, null);
        rightTextButton.setVisibility(View.VISIBLE);
        rightImageButton.setVisibility(View.GONE);
    }

    public void setSignTitleVisible(boolean visible) {
        signTitleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBookmarkActivated(boolean activated) {
        if (bookmarkView != null) {
            bookmarkView.setActivated(activated);
        }
    }

    /**
     * Hands one listener to the bar and six child views. signTitleContainer is not included and
     * needs setSignTitleOnClickListener. A later setTitleOnClickListener replaces this listener on
     * the signed title.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        leftTextButton.setOnClickListener(listener);
        leftImageButton.setOnClickListener(listener);
        rightTextButton.setOnClickListener(listener);
        rightImageButton.setOnClickListener(listener);
        bookmarkView.setOnClickListener(listener);
        signedTitleView.setOnClickListener(listener);
    }

    /**
     * Switches the bar to the signing state by hiding the signed title and showing the container
     * with the signing title. setTitle shows the signed title again but leaves the container as it
     * is.
     */
    public void setSignTitle(String title) {
        signedTitleView.setVisibility(View.GONE);
        signTitleContainer.setVisibility(View.VISIBLE);
        signingTitleView.setText(title);
    }

    public void setSignTitleOnClickListener(OnClickListener listener) {
        if (signTitleContainer != null)
            signTitleContainer.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        signedTitleView.setText(title);
        signedTitleView.setVisibility(View.VISIBLE);
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        if (signedTitleView != null)
            signedTitleView.setOnClickListener(listener);
    }

    /**
     * Overrides the theme color set in initViews until the next call.
     */
    public void setTitleTextColor(int color) {
        signedTitleView.setTextColor(color);
    }

    public void setTitle(int resId) {
        signedTitleView.setText(resId);
        signedTitleView.setVisibility(View.VISIBLE);
    }
}
