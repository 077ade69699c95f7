/*
 * Three-parameter generic interface extending c_2<R> that declares method k over those parameters.
 */
package functions

import fc.c_2

interface Function3<P1, P2, P3, R> : c_2<R> {
    fun k(first: P1, second: P2, third: P3): R
}
