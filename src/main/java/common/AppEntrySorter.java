package common;

import java.util.Comparator;
import java.util.List;

import app.actionitem.AppEntry;

/**
 * Order and visibility of the quick links (AppEntry) the dashboard shows.
 */
public final class AppEntrySorter {

    /**
     * By order number, then the most recent first.
     */
    private static final Comparator<AppEntry> COMPARATOR = (left, right) -> {
        int byOrder = Integer.compare(left.getOrderNumber(), right.getOrderNumber());
        return byOrder != 0 ? byOrder : Long.compare(right.getSortTime(), left.getSortTime());
    };

    private AppEntrySorter() {
    }

    public static Comparator<AppEntry> comparator() {
        return COMPARATOR;
    }

    /**
     * A link is shown on this device when it names no platform, or names "android".
     */
    public static boolean isVisible(AppEntry entry) {
        List<String> platforms = entry.getPlatforms();
        return platforms == null || platforms.isEmpty() || platforms.contains("android");
    }
}
