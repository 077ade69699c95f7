/*
 * Orders availabilities by their toLocalDate values, earliest first; equal dates compare as 0.
 */
package com.belrazo.binder.ui.meetingrequest

import app.fenvaria.MrAvailability as Availability
import java.util.Comparator

class AvailabilityComparator : Comparator<Availability> {
    override fun compare(o1: Availability, o2: Availability): Int {
        return compareValues(o1.toLocalDate, o2.toLocalDate)
    }
}
