// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): one slice of a
// pie, with its label.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    private final String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return label;
    }
}
