/*
 * Data holder with a single count, unattachedFilesCount; equality compares that count.
 */
package com.belrazo.binder.ui.action

data class FileLimitReachedError(
    val unattachedFilesCount: Int
)
