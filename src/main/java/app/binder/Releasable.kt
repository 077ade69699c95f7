/*
 * Contract with one method, release, which takes no arguments and returns nothing.
 */
package app.binder

interface Releasable {

    fun release()
}
