// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): the slices of a
// pie.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> implements IPieDataSet {
    private float mSliceSpace = 0f;
    private float mSelectionShift = 18f;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    /** The gap between slices in dp. */
    public void setSliceSpace(float space) {
        mSliceSpace = space;
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    /** How far (dp) a highlighted slice moves out. */
    public void setSelectionShift(float shift) {
        mSelectionShift = shift;
    }

    public float getSelectionShift() {
        return mSelectionShift;
    }
}
