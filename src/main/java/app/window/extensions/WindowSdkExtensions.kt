package app.window.extensions

import validation.ExtensionVersion

abstract class WindowSdkExtensions {
    /**
     * This is read once, at construction. Subclasses can override getApiVersion to report another
     * value.
     */
    private val version: Int = ExtensionVersion.version()

    /**
     * Returns the API version of the [WindowSdkExtensions] on the device.
     */
    open fun getApiVersion(): Int = version

    /**
     * Ensures the device has at least extensions version [version]
     * @throws [UnsupportedOperationException] if [WindowSdkExtensions.getApiVersion] < [version]
     */
    fun requireVersion(version: Int) {
        // This calls getApiVersion rather than reading the field, so an override is honoured.
        if (getApiVersion() < version) {
            throw UnsupportedOperationException(
                "This API requires extension version $version, but the device is on ${getApiVersion()}"
            )
        }
    }

    /**
     * Ensures the device version is within [range]
     * @throws [UnsupportedOperationException] if [WindowSdkExtensions.getApiVersion] is not within [range]
     */
    fun requireVersionRange(range: IntRange) {
        // IntRange is inclusive: 1..3 accepts versions 1, 2 and 3.
        if (getApiVersion() !in range) {
            throw UnsupportedOperationException(
                "This API requires extension version $range, but the device is on ${getApiVersion()}"
            )
        }
    }

    companion object {
        /**
         * Defaults to NoOpDecorator, so create returns the plain instance unless this is replaced.
         */
        private var decorator: Decorator = NoOpDecorator

        /**
         * Returns the [WindowSdkExtensions] that represents the extensions version on the device.
         */
        fun create(): WindowSdkExtensions = decorator.decorate(object : WindowSdkExtensions() {})
    }
}
