/*
 * Orders GroupObject values by orgDomainIntegrationSequence, highest first, by swapping the
 * arguments to compareValues; a null argument throws.
 */
package com.belrazo.mepwl.login

import app.model.GroupObject

import java.util.Comparator

class AccountComparator : Comparator<GroupObject> {
    override fun compare(o1: GroupObject?, o2: GroupObject?): Int {
        // desc sort
        return compareValues(o2!!.orgDomainIntegrationSequence, o1!!.orgDomainIntegrationSequence)
    }
}
