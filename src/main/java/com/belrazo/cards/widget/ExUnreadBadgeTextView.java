/*
 * Shows an unread count as a badge. The unread background is drawn once at construction, and each
 * count update switches the text color and activated state depending on whether the count is
 * positive.
 */
package com.belrazo.cards.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.belrazo.cards.R;

public class ExUnreadBadgeTextView extends AppCompatTextView {

  public ExUnreadBadgeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyUnreadBackground();
  }

  public void applyUnreadBackground() {
    setBackgroundDrawable(
        ResourcesCompat.getDrawable(getResources(), R.drawable.ex_item_unread_bg, null));
  }

  public void setUnreadCount(int unreadCount) {
    // Zero and negative counts both take the grey, non-activated branch, but the number itself is
    // still shown as text.
    if (unreadCount > 0) {
      setTextColor(getResources().getColor(R.color.mxGreen));
      setActivated(true);
    } else {
      setActivated(false);
      setTextColor(getResources().getColor(R.color.mxGrey40));
    }

    setText(String.valueOf(unreadCount));
  }
}
