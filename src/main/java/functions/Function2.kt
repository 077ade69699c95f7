/*
 * Two-parameter generic interface extending c_2<R>, called with operator invoke syntax.
 */
package functions

import fc.c_2

interface Function2<P1, P2, R> : c_2<R> {
    operator fun invoke(first: P1, second: P2): R
}
