/*
 * Read-only delegate contract whose getValue operator backs Kotlin property delegation.
 */
package delegate

import kotlin.reflect.KProperty

interface PropertyDelegate<T, V> {
    operator fun getValue(thisRef: T, property: KProperty<*>): V
}
