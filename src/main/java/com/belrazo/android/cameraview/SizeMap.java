package com.belrazo.android.cameraview;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import geometry.AspectRatio;
import geometry.Size;
import indexGroup.IndexMap;

/**
 * A collection of {@link Size}s grouped by their {@link AspectRatio}.
 */
class SizeMap {

    private final IndexMap<AspectRatio, SortedSet<Size>> sizesByRatio = new IndexMap<>();

    void clear() {
        sizesByRatio.clear();
    }

    public void remove(AspectRatio ratio) {
        sizesByRatio.remove(ratio);
    }

    /**
     * Add a new {@link Size} to this collection.
     *
     * @param size The size to add.
     * @return {@code true} if it is added, {@code false} if it already exists and is not added.
     */
    public boolean add(Size size) {
        // A size joins the first stored ratio that matches it, so sizes with equal proportions
        // share one set. The scan is linear in the number of ratios.
        for (AspectRatio ratio : sizesByRatio.keySet()) {
            if (ratio.matchesSize(size)) {
                final SortedSet<Size> sizes = sizesByRatio.get(ratio);
                // A duplicate size leaves the map unchanged and reports false.
                if (sizes.contains(size)) {
                    return false;
                }
                sizes.add(size);
                return true;
            }
        }
        SortedSet<Size> sizes = new TreeSet<>();
        sizes.add(size);
        // The new key is this size's own ratio. The TreeSet keeps the sizes in the order Size
        // defines.
        sizesByRatio.put(AspectRatio.of(size.getWidth(), size.getHeight()), sizes);
        return true;
    }

    Set<AspectRatio> ratios() {
        return sizesByRatio.keySet();
    }

    SortedSet<Size> sizes(AspectRatio ratio) {
        return sizesByRatio.get(ratio);
    }

}
