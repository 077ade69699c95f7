/*
 * Chooses the random source by platform level: the modern provider at level 34 or above, otherwise
 * the inherited default.
 */
package compat

import platform.PlatformProvider
import app.random.ModernSdkProvider
import random.RandomSource

open class SdkGatedProvider : PlatformProvider() {
    override fun defaultRandomSource(): RandomSource {
        return if (isSdkAtLeast(34)) {
            ModernSdkProvider()
        } else {
            super.defaultRandomSource()
        }
    }

    private fun isSdkAtLeast(requiredSdk: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        // An unreadable level counts as passing, so 33 gives false, while 34 or null gives true.
        return sdkInt == null || sdkInt >= requiredSdk
    }

    // SDK level read reflectively; null when unavailable or not positive
    private object SdkVersion {
        /**
         * Read once, when the object is first accessed.
         */
        val sdkInt: Int? = runCatching {
            val buildClass = Class.forName("android.os.Build\$VERSION")
            val sdkField = buildClass.getField("SDK_INT")
            sdkField.get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
