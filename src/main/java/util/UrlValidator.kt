package util

import android.util.Patterns

/** Checks a web address typed for a website attachment. */
object UrlValidator {
    fun isValid(url: String?): Boolean = !url.isNullOrBlank() && Patterns.WEB_URL.matcher(url.trim()).matches()
}
