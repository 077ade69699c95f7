// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): hears of
// taps that select an entry or nothing.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
