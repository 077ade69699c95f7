// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): a point in
// chart space.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
