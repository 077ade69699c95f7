/*
 * Marks whether a load is still pending, has succeeded or has failed.
 */
package app.flow

internal enum class LoadState {
    INIT,
    SUCCESS,
    FAILURE
}
