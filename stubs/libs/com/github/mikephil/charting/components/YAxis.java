// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): a y axis (the
// left or the right one).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private final AxisDependency mDependency;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private float mSpaceTop = 10f;
    private float mSpaceBottom = 10f;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
        mXOffset = 0f;
        mYOffset = 0f;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return mPosition;
    }

    /** Room above the highest value, in percent of the range. */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }

    public float getSpaceBottom() {
        return mSpaceBottom;
    }
}
