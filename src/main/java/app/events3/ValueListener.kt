/*
 * Generic marker listener interface extending EventListener, declaring no methods.
 */
package app.events3

import java.util.EventListener

interface ValueListener<T> : EventListener {

}
