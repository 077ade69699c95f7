package com.belrazo.cards.entity;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener that opens links in a TextView's text; a single shared instance is used, so the
 * listener and long-click flag are global.
 */
public class CLocalLinkMovementMethod implements View.OnTouchListener {

    private static CLocalLinkMovementMethod instance;
    /**
     * Whether for the long click status.
     */
    private boolean longClick = false;

    /**
     * The callback when user click url link.
     */
    UrlLinkListener urlLinkListener;

    /**
     * To get the CLocalLinkMovementMethod instance
     *
     * @return The instance
     */
    public static CLocalLinkMovementMethod getInstance() {
        // Lazy creation without locking, so it expects calls from one thread.
        if (instance == null) {
            instance = new CLocalLinkMovementMethod();
        }
        return instance;
    }

    /**
     * Whether if for long click status
     *
     * @return true if for long click
     */
    public boolean isLongClick() {
        return longClick;
    }

    /**
     * Navigate to web browser to open the url link.
     *
     * @param url The url string
     */
    public void navigateToWebBrowser(String url) {
        // With no listener set, URL clicks are silently dropped.
        if (urlLinkListener != null)
            urlLinkListener.onUrlLinkClick(url);
    }

    @Override
    public boolean onTouch(View widget, MotionEvent event) {
        int action = event.getAction();

        TextView textView = (TextView) widget;

        // Selection is applied to the TextView's own text when it is spannable, else to a copy.
        Spannable spannString = textView.getText() instanceof Spannable
                ? (Spannable) textView.getText()
                : new SpannableString(textView.getText());
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves the touch point into text-layout coordinates by removing padding and adding
            // scroll.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            // getLayout may be null before the view has been laid out.
            Layout textLayout = textView.getLayout();
            int line = textLayout.getLineForVertical(y);
            int offset = textLayout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = spannString.getSpans(offset, offset, ClickableSpan.class);

            // Only the first span at the offset is used when spans overlap.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // An UP that ends a long click clears the flag and does not open the link.
                    if (!isLongClick()) {
                        if (link[0] instanceof URLSpan) {
                            URLSpan span = (URLSpan) link[0];
                            navigateToWebBrowser(span.getURL());
                        } else {
                            link[0].onClick(widget);
                        }
                        return true;
                    } else {
                        setLongClick(false);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(spannString,
                            spannString.getSpanStart(link[0]),
                            spannString.getSpanEnd(link[0]));
                }
                // DOWN returns false so the view still gets the gesture and can detect a long
                // click.
                return false;
            } else {
                Selection.removeSelection(spannString);
            }
        }
        return false;
    }

    /**
     * Set whether for long click status
     *
     * @param longClick true if for long click
     */
    public void setLongClick(boolean longClick) {
        this.longClick = longClick;
    }

    public void setUrlLinkListener(UrlLinkListener urlLinkListener) {
        this.urlLinkListener = urlLinkListener;
    }

    public interface UrlLinkListener {
        void onUrlLinkClick(String url);
    }

}
