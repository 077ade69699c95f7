// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): a data set
// that a pie chart draws.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

public interface IPieDataSet extends IDataSet<PieEntry> {
}
