package app.window.extensions

/**
 * A [Decorator] that does not add any changes on top of the existing implementation.
 */
internal object NoOpDecorator : Decorator {
    /**
     * Returns the same instance, so create yields the undecorated base object.
     */
    override fun decorate(windowSdkExtensions: WindowSdkExtensions): WindowSdkExtensions {
        return windowSdkExtensions
    }
}
