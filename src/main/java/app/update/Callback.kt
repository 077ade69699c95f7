package app.update

/**
 * Marker interface; it declares no methods.
 */
interface Callback<T>
