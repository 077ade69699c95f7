/*
 * Six-parameter generic interface extending c_2<R>; it declares no members of its own.
 */
package functions

import fc.c_2

interface Function6<P1, P2, P3, P4, P5, P6, R> : c_2<R>
