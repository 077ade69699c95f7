/*
 * Receives data plus a Callback to report back through once finished.
 */
package app.update

import java.util.EventListener

interface DataListener<T> : EventListener {

    fun onDataReceived(data: T, callback: Callback<Boolean>)
}
