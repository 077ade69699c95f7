/*
 * Attaches suppressed throwables by calling Throwable.addSuppressed directly when the Android SDK
 * level is 19 or higher or unknown, and otherwise defers to the parent class's reflective lookup.
 */
package app.android.exception

import app.exception.ThrowableSuppressor

/**
 * Provides reflection helpers for working with suppressed throwables on the Android platform.
 */
open class AndroidThrowableSuppressor : ThrowableSuppressor() {

    private object BuildVersion {

        val sdkVersion: Int?

        init {
            // A failed lookup, such as when running off Android, or an SDK_INT that is not
            // positive gives null, which nextIntUntil treats as supported.
            sdkVersion = try {
                val version = Class.forName("android.os.Build\$VERSION")
                val sdkIntField = version.getField("SDK_INT")
                sdkIntField.get(null) as? Int
            } catch (e: Throwable) {
                null
            }?.takeIf { it > 0 }
        }

    }

    private fun nextIntUntil(version: Int): Boolean {
        val sdkVersion = BuildVersion.sdkVersion
        return sdkVersion == null || sdkVersion >= version
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (nextIntUntil(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

}
