/*
 * An image view with no added behaviour, created from layout XML through the attribute
 * constructor.
 */
package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackgroundLayer extends ImageView {

    public BackgroundLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
