// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): turns the value
// of an entry into the text drawn beside it.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class ValueFormatter {
    private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.#");

    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }
}
