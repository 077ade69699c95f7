// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): what the
// renderers read from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The colour of the entry at this index (the colours repeat). */
    int getColor(int index);

    int getHighLightColor();

    YAxis.AxisDependency getAxisDependency();

    void setValueTextSize(float size);

    float getValueTextSize();

    void setValueTextColor(int color);

    int getValueTextColor();

    void setValueFormatter(ValueFormatter formatter);

    ValueFormatter getValueFormatter();
}
