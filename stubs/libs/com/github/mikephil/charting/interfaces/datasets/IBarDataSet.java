// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): a data set
// that a bar chart draws.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
