/*
 * One-parameter generic interface extending c_2<R>, called with operator invoke syntax.
 */
package functions

import fc.c_2

interface Function1<P1, R> : c_2<R> {
    operator fun invoke(input: P1): R
}
