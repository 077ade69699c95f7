// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): a data set
// that a line chart draws.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
}
