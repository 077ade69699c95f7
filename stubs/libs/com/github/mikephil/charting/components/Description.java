// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): the text drawn in
// the bottom right corner of a chart.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String mText = "Description Label";

    public Description() {
        mTextSize = 8f;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
