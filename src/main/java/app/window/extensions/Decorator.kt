/*
 * Wraps a WindowSdkExtensions and returns the instance to use.
 */
package app.window.extensions

fun interface Decorator {
    fun decorate(windowSdkExtensions: WindowSdkExtensions): WindowSdkExtensions
}
