// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart; no registry serves it): the easing
// curves of the chart animations.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        Linear,
        EaseInOutQuad;

        /** The eased progress for a linear progress t in 0..1. */
        public float getInterpolation(float t) {
            if (this == EaseInOutQuad) {
                return t < 0.5f ? 2f * t * t : -1f + (4f - 2f * t) * t;
            }
            return t;
        }
    }
}
