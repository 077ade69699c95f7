package com.belrazo.util

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import java.util.Locale
import java.util.Objects

/**
 * Lowercase the string and capitalize its first character.
 */
fun String.capitalizeSentence(): String {
    return lowercase(Locale.getDefault()).let {
        if (it.isNotEmpty()) it[0].titlecase(Locale.getDefault()) + it.substring(1) else it
    }
}

/**
 * Capitalize the first character of each space-separated word.
 */
fun String.capitalizeWords(): String {
    return sequence {
        var start = 0
        while (start < length) {
            // A leading space yields an empty first chunk. Consecutive spaces yield empty chunks,
            // which join back to the same spaces.
            val end = indexOf(' ', start).takeIf { it >= 0 } ?: length
            yield(substring(start, end))
            start = end + 1
        }
    }.joinToString(separator = " ") { if (it.isNotEmpty()) it[0].uppercaseChar() + it.substring(1) else it }
}

/**
 * Create a file chooser intent that opens documents matching the accept types.
 *
 * @return Intent - the file chooser intent
 */
fun WebChromeClient.FileChooserParams.createFileChooserIntent(): Intent {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    val validTypes = extractValidMimeTypes(acceptTypes)
    // With no valid types, the wildcard type is set so any openable document can be picked.
    if (validTypes.size == 1) {
        // if only one valid type is specified, set that type for file chooser.
        intent.type = validTypes[0]
    } else if (validTypes.size > 1) {
        // A wildcard type together with EXTRA_MIME_TYPES lets the picker offer several types at
        // once.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, validTypes.toTypedArray())
    } else {
        intent.type = "*/*"
    }
    return intent
}

/**
 * Extract the valid mimeTypes
 *
 */
private fun extractValidMimeTypes(mimeTypes: Array<String>): List<String> {
    val validTypes = ArrayList<String>()
    // A single comma-joined entry such as ".png,.jpg" is split into separate types, and each part
    // is trimmed before the extension check.
    val unqualifiedTypes = if (mimeTypes.size == 1 && mimeTypes[0].contains(","))
        listOf(*mimeTypes[0].split(",".toRegex()).toTypedArray()) else listOf(*mimeTypes)
    val mimeTypeMap = MimeTypeMap.getSingleton()

    unqualifiedTypes.forEach {
        // Entries starting with a dot are file extensions and are mapped to a MIME type. Others
        // are kept only if the platform maps them to an extension.
        if (it.trim().startsWith(".")) {
            val extension = it.trim().substring(1)
            val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension)
            // Duplicates are dropped, so ".jpg" and "image/jpeg" together count as one type.
            if (mimeType != null && !validTypes.contains(mimeType)) {
                // is valid mimetype; add to the list
                validTypes.add(mimeType)
            }
        } else if (null != mimeTypeMap.getExtensionFromMimeType(it.trim())) {
            if (!validTypes.contains(it.trim())) {
                // is valid mimetype; add to the list
                validTypes.add(it.trim())
            }
        }
    }
    return validTypes
}

inline fun <T1 : Any, T2 : Any> neitherNull(p1: T1?, p2: T2?, block: (T1, T2) -> Unit) {
    if (p1 != null && p2 != null) block(p1, p2)
}

inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? {
    // Android 13 (API 33) adds the type-safe getter. Older releases fall back to the deprecated
    // untyped overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(key)
    }
}

inline fun <reified T : Parcelable> Intent.parcelableArrayList(key: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayListExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableArrayListExtra(key)
    }
}

/**
 * Remove matching element in the collection which matched the criterion specified by the predicate.
 *
 * This function will remove all matching elements in the collection.
 *
 * @return true if any items were removed
 */
fun <E: Any?> MutableCollection<E>.removeIfCompatible(filter: (E) -> Boolean): Boolean {
   Objects.requireNonNull(filter)
   // removeIf exists only on API 24 and up. Older devices remove through the iterator instead.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
       return removeIf { filter(it) }
   } else {
       val each = this.iterator()
       var removed = false
       while (each.hasNext()) {
           if (filter(each.next())) {
               each.remove()
               removed = true
           }
       }
       return removed
   }
}

inline fun <reified T : Parcelable> Bundle.parcelable(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }
}

inline fun <reified T : Parcelable> Bundle.parcelableArrayList(key: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayList(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableArrayList<T>(key)
    }
}

/**
 * [capitalizeWords] for callers that pass the text as an argument.
 */
@JvmName("capitalizeWordsOf")
fun capitalizeWords(text: String): String = text.capitalizeWords()
