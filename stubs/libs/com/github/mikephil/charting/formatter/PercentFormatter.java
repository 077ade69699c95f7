// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): shows a value
// as a percentage (the pie hands it percentages when it uses percent values).
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class PercentFormatter extends ValueFormatter {
    private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.0");

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value) + " %";
    }
}
