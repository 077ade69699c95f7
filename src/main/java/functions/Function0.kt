/*
 * Generic interface extending c_2<R> that declares one parameterless method c of type R.
 */
package functions

import fc.c_2

interface Function0<R> : c_2<R> {
    fun c(): R
}
