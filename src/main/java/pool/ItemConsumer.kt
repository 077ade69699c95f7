/*
 * Callback interface receiving one value of type T through accept.
 */
package pool

interface ItemConsumer<T> {
    fun accept(value : T)
}
