package com.belrazo.binder.ui.meetingrequest

import fenvaria.Availability
import java.util.Comparator

class AvailabilityComparator : Comparator<Availability> {
    /**
     * Sorts by date ascending; navigation depends on this order.
     */
    override fun compare(o1: Availability, o2: Availability): Int {
        return compareValues(o1.date(), o2.date())
    }
}
