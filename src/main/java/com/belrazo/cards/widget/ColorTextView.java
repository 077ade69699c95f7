/*
 * Adds nothing to the AppCompat text view; it only forwards the constructor used when inflating
 * from XML.
 */
package com.belrazo.cards.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ColorTextView extends AppCompatTextView {
    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
