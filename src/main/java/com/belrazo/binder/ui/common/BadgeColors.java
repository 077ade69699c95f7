package com.belrazo.binder.ui.common;

/**
 * The badge colours of service-request channels ("#rrggbb"): a request's type badge takes the colour
 * at its channel's index, cycling; the first is the default.
 */
public final class BadgeColors {

    public static final String[] COLORS = {
            "#2F6FDE", // blue
            "#1E9E6A", // green
            "#E07B16", // orange
            "#8A4FD3", // purple
            "#138C9E", // teal
            "#D6405B", // rose
            "#7A6A12", // olive
            "#5B6B7F", // slate
    };

    private BadgeColors() {
    }
}
